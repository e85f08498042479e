/*
 * Steers one computer-controlled car as a small state machine that evaluate runs each frame with
 * the elapsed time. A call reads the car's pose from its state array and probes the track ahead. A
 * fresh hit can switch it into a recovery state, and the current state then updates steering.
 * Finally a target speed is picked for the resulting state and compared with the car's forward
 * speed. The returned int packs steering (0, 1 or 2) with the value 4 or 8 as a speed correction.
 * State, steering and timers persist in fields, so each instance serves one car.
 */
import java.util.Random;

public final class CarAi implements Controller {
    private float targetSpeed = 10.0F;
    private int state = -1;
    private int[] nearbyCars = new int[10];
    /**
     * Seconds a chase tolerates losing sight of its target; reset to 2 when a chase starts or the
     * target is seen.
     */
    private float timeout = 2.0F;
    private Vehicle target;
    private static final Random random = new Random();
    private float wanderTimer = 4.0F;
    /**
     * 0 after hit bit 1, 1 after hit bit 2; picks reverse or forward recovery and whether the
     * heading is flipped.
     */
    private int side;
    private float lastX;
    private float lastY;
    /**
     * Kept across calls, so a steering choice stays in effect until a branch overwrites it.
     */
    private int steering = 0;

    public final int evaluate(Node3D node, float delta) {
        ArenaSection track = SceneManager.getArena();
        Vehicle self = (Vehicle)node;
        float[] s = self.state;
        float x = s[3];
        float y = s[4];
        float heading = s[0];
        float forwardDist = track.intersectRayDistance(x, y, heading);

        int hitFlags = self.getHitFlags();
        if (hitFlags != 0) {
            boolean hit = false;
            // Bit 1 is tested first, so when both bits are set side becomes 0.
            if ((hitFlags & 1) != 0) {
                hit = true;
                side = 0;
            } else if ((hitFlags & 2) != 0) {
                hit = true;
                side = 1;
            }
            if (hit) {
                // Only a nearly stopped car (absolute speed under 3) records its position and
                // enters recovery; a faster hit returns to state 0.
                if (Math.abs(self.getForwardSpeed()) < 3.0F) {
                    lastX = x;
                    lastY = y;
                    float h = heading;
                    // For side 1 the heading is turned by pi so sideOf is measured along the
                    // reverse direction.
                    if (side != 0) {
                        h += 3.1415927F;
                    }
                    if (track.sideOf(x, y, h) > 0) {
                        steering = 2;
                    } else {
                        steering = 1;
                    }
                    state = 2;
                } else {
                    state = 0;
                }
            }
        }

        switch (state) {
            default:
                break;
            case -1:
                if (SceneManager.hasCollided()) {
                    state = 0;
                }
                break;
            case 0:
                // An obstacle closer than 25 overrides chasing and wandering; a sideOf result of
                // zero steers like a negative one, giving 1.
                if (forwardDist < 25.0F) {
                    int side = track.sideOf(x, y, heading);
                    if (side <= 0) {
                        steering = 1;
                    } else {
                        steering = 2;
                    }
                } else {
                    int found = SceneManager.findNeighbors(self, nearbyCars);
                    if (found > 0) {
                        // The first live neighbour farther than 20 away starts a chase.
                        for (int i = 0; i < found; i++) {
                            target = SceneManager.getRacer(nearbyCars[i]);
                            if (!target.isDestroyed() && target.distanceTo(x, y) > 20.0F) {
                                state = 3;
                                timeout = 2.0F;
                                break;
                            }
                        }
                    }
                    wanderTimer -= delta;
                    if (wanderTimer <= 0.0F) {
                        // Masking gives 0 to 3: values 1 and 3 steer 2, value 2 steers 1 and 0
                        // goes straight, so steering 2 comes up half the time.
                        int r = random.nextInt() & 3;
                        if ((r & 1) != 0) {
                            steering = 2;
                        } else if ((r & 2) != 0) {
                            steering = 1;
                        } else {
                            steering = 0;
                        }
                        wanderTimer = 4.0F;
                    }
                }
                break;
            case 1:
                if (forwardDist > 50.0F) {
                    state = 0;
                }
                break;
            case 2:
                // Leaves state 2 once the distance from the collision point exceeds 5.
                if (self.distanceTo(lastX, lastY) > 5.0F) {
                    state = 0;
                }
                break;
            case 3:
                // Aims one frame ahead by advancing the target's elements 3 and 4 by elements 8
                // and 9 times delta.
                float tx = target.state[3] + target.state[8] * delta;
                float ty = target.state[4] + target.state[9] * delta;
                if (!self.isInView(tx, ty)) {
                    timeout -= delta;
                    if (timeout <= 0.0F) {
                        state = 0;
                    }
                } else {
                    timeout = 2.0F;
                    float rel = self.getRelativeAngle(tx, ty);
                    float diff = rel - self.state[12];
                    // Within plus or minus 10 degrees of self.state[12] steering stays 0; outside
                    // it, the sign of the difference picks 1 or 2.
                    float thr = MathUtil.degToRad(10.0F);
                    if (Math.abs(diff) < thr) {
                        steering = 0;
                    } else {
                        float sign = MathUtil.sign(diff);
                        if (sign > 0.0F) {
                            steering = 1;
                        } else {
                            steering = 2;
                        }
                    }
                }
                break;
        }

        int result = 0 | steering;
        switch (state) {
            default:
                break;
            case 0:
                targetSpeed = 10.0F;
                break;
            case -1:
            case 3:
                targetSpeed = 20.0F;
                break;
            case 1:
                targetSpeed = 5.0F;
                break;
            case 2:
                if (side == 0) {
                    // Side 0 recovers by backing up at 5, side 1 by driving forward at 5.
                    targetSpeed = -5.0F;
                } else {
                    targetSpeed = 5.0F;
                }
                break;
        }

        float currentSpeed = self.getForwardSpeed();
        // A band of plus or minus 2 adds no bit: with target 10, speed 13 exceeds 12 and sets 8,
        // speed 7 is under 8 and sets 4, speed 9 sets neither.
        if (currentSpeed > targetSpeed + 2.0F) {
            result |= 8;
        } else if (currentSpeed < targetSpeed - 2.0F) {
            result |= 4;
        }

        return result;
    }
}
