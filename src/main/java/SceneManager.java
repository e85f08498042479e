/*
 * Keeps the race scene in static state: slot 0 of objects is the arena and slots 1 to
 * objectCount-1 are racers, so racer index i lives at objects[i + 1]. Setup runs initialize, then
 * clear, setArena and addRacer or addObject to fill the slots, then startRace to place the racers
 * and give them controllers. Each update ages particles, integrates physics in sub-steps resolved
 * by ConstraintSolver, appends newly finished racers to sortedOrder and steps the camera. Render
 * draws the arena, the visible objects far to near, the particles and the opponents' damage bars.
 * saveState, saveParticles and loadState move elapsed time, racer state and new particles through
 * a byte buffer; particles are guarded by their own array lock, while most public methods lock the
 * class.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class SceneManager {
   private static int offsetX;
   private static int offsetY;
   private static int screenWidth;
   private static int screenHeight;
   private static MultiFont font;
   private static int lineHeight;
   private static int mode;
   private static int elapsedMs = 0;
   private static int objectCount = 0;
   /**
    * Slot 0 is the arena and the rest are racers, with room for ten objects in all.
    */
   private static Node3D[] objects = new Node3D[10];
   /**
    * Indexed by object slot; render fills it and the name and damage overlay reads it back in the
    * same frame.
    */
   private static float[] objectDistances = new float[10];
   private static int visibleCount;
   /**
    * Object slots to draw this frame: entry 0 is always the arena and the rest run far to near.
    */
   private static int[] visibleOrder = new int[10];
   /**
    * Homogeneous x, y, z, w scratch point for CameraController.projectPoints.
    */
   private static final float[] screenPoint = new float[4];
   private static int currentIndex = 0;
   private static FlagSet playerInput = new FlagSet();
   private static Graphics3D renderer = null;
   /**
    * 0 follows the racer at focusIndex and 1 eases toward the fromX/fromZ/fromY look target;
    * stepCamera switches on it.
    */
   private static int motionState;
   /**
    * Pending camera state: -1 means none, 0 runs the timed move onto a racer before following it,
    * and other values are taken over at once.
    */
   private static int nextState;
   private static int focusIndex;
   private static float lookX;
   private static float lookZ;
   private static float lookY;
   private static float zoom;
   private static float heading;
   private static float headingOffset;
   private static float headingSpeed;
   private static float pitch;
   private static float fromX;
   private static float fromZ;
   private static float fromY;
   private static float toHeading;
   private static float toPitch;
   private static float toZoom;
   private static int particleCount;
   /**
    * Per racer index, the particle index last sent by saveParticles; -1 means none sent yet.
    */
   private static int[] particleSlots = new int[10];
   private static Particle[] particles = null;
   /**
    * One bit per racer index hit in the current step; update clears it before simulating.
    */
   private static int changedMask;
   /**
    * Collects hit bits until saveParticles reports and clears the bit for each racer.
    */
   private static int sentMask;
   private static boolean collided;
   /**
    * One-element cursor so the MathUtil read and write helpers can advance the position.
    */
   private static final int[] bufferPosition = new int[1];
   private static int sortedCount;
   /**
    * Racer indices in finishing order; only the first sortedCount entries are valid.
    */
   private static final int[] sortedOrder = new int[10];
   /**
    * Indexed by the number of racers already finished, giving the tangent of a view angle that
    * widens as more racers finish.
    */
   private static float[] tanTable;
   /**
    * Volatile because computeRanking reads it without holding the class lock.
    */
   public static volatile boolean finishRequested;
   /**
    * Seconds spent on the current move onto a racer; stepCamera ends the move at 3.
    */
   private static float accumTime;

   /**
    * The pool of five particles and the shared effect and scratch transforms are allocated only
    * once; each call then drops all live particles and marks every racer as having been sent none.
    */
   private static void initParticles() {
      if (particles == null) {
         particles = new Particle[5];

         for(int i = 0; i < 5; ++i) {
            particles[i] = new Particle();
         }

         Particle.effectTemplate = GameAssets.getEffectSet(2);
         Particle.scratchTransform = new AffineTrans();
         Particle.scratchRotation = new AffineTrans();
      }

      for(int i = 0; i < particleSlots.length; ++i) {
         particleSlots[i] = -1;
      }

      particleCount = 0;
   }

   /**
    * racer1 and racer2 are object slots, so subtracting one gives racer indices and the arena slot
    * 0 becomes -1, which markChanged ignores. The effect size is velocity scaled by 4e-5: for
    * example 50000 gives 2.0, while anything up to 25000 gives at most 1.0 and spawnEffect drops
    * it.
    */
   static void registerCollision(int racer1, int racer2, float px, float py, float pz, float velocity) {
      collided = true;
      spawnEffect(px, py, pz, 4.0E-5F * velocity);
      markChanged(racer1 - 1);
      markChanged(racer2 - 1);
   }

   /**
    * Negative indices are ignored; sentMask takes every bit in changedMask, not only the new one.
    */
   private static final void markChanged(int index) {
      if (index >= 0) {
         changedMask |= 1 << index;
         sentMask |= changedMask;
      }
   }

   /**
    * Appends to the end of the active range; nothing is spawned once five particles are live or
    * when the size is 1.0 or less, and larger sizes are capped at 3.0.
    */
   private static void spawnEffect(float px, float py, float pz, float velocity) {
      synchronized(particles) {
         if (particleCount < 5 && velocity > 1.0F) {
            if (velocity > 3.0F) {
               velocity = 3.0F;
            }

            Particle particle = particles[particleCount];
            particle.posX = px;
            particle.posY = py;
            particle.posZ = pz;
            particle.velocity = velocity;
            particle.life = 0.0F;
            ++particleCount;
         }
      }
   }

   /**
    * initParticles must run before update, render or the save and load methods, because they
    * synchronize on the particles array and a null array would throw NullPointerException.
    * lineHeight adds a two-pixel gap under each overlay label.
    */
   public static synchronized void initialize(MultiFont font) {
      if (renderer == null) {
         renderer = new Graphics3D();
      }

      SceneManager.font = font;
      lineHeight = font.getLineHeight() + 2;
      tanTable = new float[10];
      resetCamera();
      initParticles();
   }

   /**
    * With a current racer the camera looks at it from close up along its heading; otherwise it
    * looks at the origin from a zoom of 75.
    */
   public static void resetCamera() {
      if (objectCount > 0 && currentIndex >= 0) {
         Vehicle racer = getRacer(currentIndex);
         lookX = racer.getX();
         lookZ = racer.getZ();
         lookY = 2.0F;
         heading = racer.getHeading();
         zoom = 20.0F;
         pitch = 10.0F;
      } else {
         lookY = 0.0F;
         lookZ = 0.0F;
         lookX = 0.0F;
         heading = 0.0F;
         zoom = 75.0F;
         pitch = 10.0F;
      }

      headingOffset = 0.0F;
      headingSpeed = 0.0F;
   }

   /**
    * The offset is always zero and the full screen size is used, so only height affects the
    * result: the field of view is 60 degrees scaled by height over screen height, for example 30
    * degrees when height is half the screen.
    */
   public static synchronized void setViewport(int x, int y, int width, int height) {
      offsetX = 0;
      offsetY = 0;
      screenWidth = Screen.getScreenWidth();
      screenHeight = Screen.getScreenHeight();
      float fov = 60.0F * height / screenHeight;
      CameraController.setupPerspective(fov, 0, 0, screenWidth, screenHeight, 1.0F, 195.0F);
   }

   public static synchronized int getElapsedMs() {
      return elapsedMs;
   }

   /**
    * currentIndex -1 means there is no player racer, and objectCount 0 makes update do nothing and
    * render fill the screen black.
    */
   public static synchronized void clear() {
      objectCount = 0;
      currentIndex = -1;
   }

   public static synchronized void addObject(Node3D obj) {
      objects[objectCount++] = obj;
   }

   /**
    * Keeps objectCount at least 1 so the arena counts even before any racer is added.
    */
   public static synchronized void setArena(ArenaSection arena) {
      objects[0] = arena;
      if (objectCount <= 0) {
         objectCount = 1;
      }

   }

   /**
    * Needs the arena set first, since getArena supplies the racer's grip and colour.
    */
   public static synchronized void addRacer(Vehicle racer, int index) {
      int slot = 1;
      objects[slot] = racer;
      ArenaSection arena = getArena();
      racer.setTuning(arena.getGrip());
      racer.setColor(arena.getColor());
      if (objectCount <= slot) {
         objectCount = slot + 1;
      }

   }

   /**
    * Places racers evenly on a circle 5.7 units inside the arena rim and assigns controllers. The
    * racer at slot playerIndex + 1 receives the player's input; in mode 1, slots up to
    * remoteCount get remote controllers; mode 2 gives none.
    */
   public static synchronized void startRace(int playerIndex, int raceMode, int remoteCount) {
      mode = raceMode;
      collided = false;
      sortedCount = 0;
      finishRequested = false;
      currentIndex = playerIndex;
      // Object slot of the player's racer, one above its racer index.
      int playerSlot = playerIndex + 1;
      int totalRacers = objectCount - 1;
      ArenaSection arena = getArena();
      float arenaGrip = arena.getGrip();
      int arenaColor = arena.getColor();
      float spawnRadius = arena.radius - 5.7F;

      // place the racers evenly on a circle inside the arena, facing inwards
      for(int i = 1; i < objectCount; ++i) {
         Vehicle racer = (Vehicle)objects[i];
         // Even spacing by slot: with four racers, slots 1 to 4 sit at a quarter, half, three
         // quarters and a full turn.
         float angle = 6.2831855F * i / totalRacers;
         float x = spawnRadius * (float)Math.sin(angle);
         float z = spawnRadius * (float)Math.cos(angle);
         // Adding pi to the position angle points the heading back across the arena centre.
         racer.state[0] = 3.1415927F + angle;
         racer.state[3] = x;
         racer.state[4] = z;
         racer.setTuning(arenaGrip);
         racer.setColor(arenaColor);
         if (mode == 2) {
            racer.setController(null);
         } else if (playerSlot == i) {
            racer.setController(playerInput);
         } else if (mode == 1 && i <= remoteCount) {
            // Remote racers are numbered relative to the player: with the player in slot 1, slot 2
            // becomes 0 and slot 3 becomes 1.
            racer.setController(new SlotValue(i - playerSlot - 1));
         } else {
            racer.setController(new CarAi());
         }
      }

      // Clears particles and sent-particle indices left from an earlier race.
      initParticles();
      int totalForLut = objectCount - 1;

      // Entry i holds the tangent of an angle that runs from 30 degrees at i = 0 up to 90 degrees
      // when every racer has finished; with four racers, entry 2 uses 60 degrees, about 1.73.
      for(int i = 0; i <= totalForLut; ++i) {
         float fov = MathUtil.degToRad(30.0F + 60.0F * i / totalForLut);
         tanTable[i] = (float)(Math.sin(fov) / Math.cos(fov));
      }

      elapsedMs = 0;
      changedMask = 0;
      sentMask = 0;
   }

   public static final synchronized int getMode() {
      return mode;
   }

   public static void setPlayerInput(boolean pressed, int bits) {
      playerInput.setFlag(pressed, bits);
   }

   /**
    * Reads the player's current input bits with no racer and zero time.
    */
   public static int getPlayerInput() {
      return playerInput.evaluate(null, 0.0F);
   }

   public static void clearPlayerInput() {
      playerInput.clear();
   }

   public static Vehicle getCurrentRacer() {
      Vehicle racer = null;
      if (currentIndex >= 0) {
         racer = getRacer(currentIndex);
      }

      return racer;
   }

   /**
    * No bounds check: index must lie between 0 and getRacerCount() - 1.
    */
   public static Vehicle getRacer(int index) {
      return (Vehicle)objects[index + 1];
   }

   /**
    * Returns 0 when there is no current racer.
    */
   public static int getNextIndex() {
      int index = currentIndex;
      return index + 1;
   }

   public static int getCurrentIndex() {
      return currentIndex;
   }

   public static ArenaSection getArena() {
      return (ArenaSection)objects[0];
   }

   public static int getObjectCount() {
      return objectCount;
   }

   public static int getRacerCount() {
      return objectCount - 1;
   }

   public static boolean hasCollided() {
      return collided;
   }

   /**
    * The view tangent comes from tanTable[sortedCount], so racers see more widely as others
    * finish. Each other racer gets that view setting before the test, the racer itself is skipped,
    * and at most out.length indices are written. The return value is how many were written.
    */
   public static int findNeighbors(Vehicle racer, int[] out) {
      int found = 0;
      float viewTan = tanTable[sortedCount];

      for(int i = 0; i < objectCount - 1 && found < out.length; ++i) {
         Vehicle other = getRacer(i);
         if (!other.equals(racer)) {
            other.setFieldOfView(viewTan);
            if (racer.isInView(other.state[3], other.state[4])) {
               out[found++] = i;
            }
         }
      }

      return found;
   }

   public static int getSortedCount() {
      return sortedCount;
   }

   public static int[] getSortedOrder() {
      return sortedOrder;
   }

   /**
    * Returns the first racer that is not destroyed, or -1 when all are.
    */
   public static int findUnfinished() {
      int found = -1;

      for(int i = 0; i < objectCount - 1; ++i) {
         Vehicle racer = getRacer(i);
         if (!racer.isDestroyed()) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Unless finishRace was called, the player is finished at the current race time first.
    * sortedCount must be at least 1 at the next step, since sortedOrder[sortedCount - 1] is read.
    * Filling stops with one racer left unranked, or sooner when no undestroyed racer remains.
    */
   public static void computeRanking() {
      Random random = new Random();
      int totalCount = objectCount - 1;
      if (!finishRequested) {
         int playerIndex = currentIndex;
         Vehicle racer = getRacer(playerIndex);
         racer.destroyAt(elapsedMs / 1000.0F);
         insertSorted(playerIndex);
      }

      Vehicle currentLastFinisher = getRacer(sortedOrder[sortedCount - 1]);
      float currentTimer = currentLastFinisher.getDestroyTime();

      // the remaining racers are ranked by damage, with a randomised finish time
      while(sortedCount < totalCount - 1) {
         int bestIndex = -1;
         float bestDistance = -1.0F;

         for(int i = 0; i < totalCount; ++i) {
            Vehicle candidate = getRacer(i);
            if (!candidate.isDestroyed() && candidate.getDamageRatio(false) > bestDistance) {
               bestIndex = i;
               bestDistance = candidate.getDamageRatio(true);
            }
         }

         if (bestIndex < 0) {
            break;
         }

         // The added time is random and shrinks as damage grows: at a damage ratio of 0.4 it is up
         // to 45 seconds, and at 0.8 it is zero.
         currentTimer += random.nextFloat() * 90.0F * (0.8F - bestDistance) / 0.8F;
         Vehicle unfinished = getRacer(bestIndex);
         unfinished.destroyAt(currentTimer);
         insertSorted(bestIndex);
      }

      GameEngine.addFinishers(totalCount, sortedCount, sortedOrder);
   }

   /**
    * One insertion-sort step from the end, ordered by finish time. Example: times 10 and 20 with a
    * new 15 shift 20 right, then stop after 10, giving 10, 15, 20. For nearly equal times the new
    * racer goes after an entry only if its damage ratio is lower. It needs sortedCount below ten
    * and a racer not already listed, since a repeat would appear twice.
    */
   private static void insertSorted(int playerIndex) {
      Vehicle newRacer = getRacer(playerIndex);
      float newTimer = newRacer.getDestroyTime();

      for(int i = sortedCount; i >= 0; --i) {
         if (i == 0) {
            sortedOrder[0] = playerIndex;
            break;
         }

         Vehicle placedRacer = getRacer(sortedOrder[i - 1]);
         float placedTimer = placedRacer.getDestroyTime();
         if (MathUtil.nearlyEqual(newTimer, placedTimer)) {
            if (newRacer.getDamageRatio(false) < placedRacer.getDamageRatio(false)) {
               sortedOrder[i] = playerIndex;
               break;
            }

            sortedOrder[i] = sortedOrder[i - 1];
         } else {
            if (newTimer > placedTimer) {
               sortedOrder[i] = playerIndex;
               break;
            }

            sortedOrder[i] = sortedOrder[i - 1];
         }
      }

      ++sortedCount;
   }

   /**
    * During the race focus toggles between the player and the arena overview (-1). After
    * finishRace it steps through every racer, then the overview: with three racers, -1, 0, 1, 2,
    * -1.
    */
   public static synchronized void cycleFocus() {
      int nextIndex;
      if (!finishRequested) {
         nextIndex = focusIndex < 0 ? currentIndex : -1;
      } else {
         nextIndex = focusIndex < 0 ? 0 : (focusIndex < objectCount - 1 - 1 ? focusIndex + 1 : -1);
      }

      applyFocus(nextIndex);
   }

   /**
    * A negative index moves to the overview: looking at the origin with 10 as pitch target and the
    * arena radius as zoom target.
    */
   private static synchronized void applyFocus(int racerIndex) {
      if (racerIndex < 0) {
         tweenTo(10.0F, getArena().radius);
         return;
      }

      setFocus(racerIndex);
   }

   public static synchronized void finishRace() {
      finishRequested = true;
   }

   public static synchronized float getHeading() {
      return heading + headingOffset;
   }

   public static synchronized void setHeadingSpeed(float speed) {
      headingSpeed = speed;
   }

   /**
    * Folds the accumulated headingOffset into heading so the view angle does not jump when the
    * offset is reset.
    */
   public static synchronized void tweenTo(float zoomTarget, float heightTarget) {
      focusIndex = -1;
      heading = getHeading();
      headingOffset = 0.0F;
      startTween(0.0F, 0.0F, 0.0F, zoomTarget, heightTarget, heading);
   }

   /**
    * nextState 0 makes stepCamera run the timed move onto this racer, counted from a reset
    * accumTime.
    */
   public static synchronized void setFocus(int racerIndex) {
      nextState = 0;
      focusIndex = racerIndex;
      heading = getHeading();
      headingOffset = 0.0F;
      accumTime = 0.0F;
   }

   /**
    * Only the end values are used; the look target is always the origin.
    */
   private static synchronized void startTween(float zoomStart, float heightStart, float headingStart, float zoomEnd, float heightEnd, float headingEnd) {
      nextState = 1;
      setTweenTargets(0.0F, 0.0F, 0.0F, zoomEnd, heightEnd, headingEnd);
   }

   /**
    * Distance from (x, z) to the arena rim along the direction behind the heading, less one unit,
    * which is how far back the camera can go.
    */
   private static float distanceToWall(float angle, float x, float z) {
      ArenaSection arena = getArena();
      return arena.intersectRayDistance(x, z, angle + 3.1415927F) - 1.0F;
   }

   /**
    * Returns sqrt(radius squared + (1 - lookY) squared - angle squared); with lookY 2, a wanted
    * zoom of 9 and a wall 5 away this is sqrt(57), about 7.55, used as the pitch target when the
    * wall limits zoom.
    */
   private static float computeDistance(float radius, float angle) {
      float height = 1.0F - lookY;
      float dist = radius * radius + height * height;
      return (float)Math.sqrt(dist - angle * angle);
   }

   /**
    * When reversing faster than 0.5, the camera looks along the direction of travel instead of the
    * car's nose.
    */
   private static float getHeadingFor(Vehicle racer) {
      float racerHeading = racer.getHeading();
      if (racer.getForwardSpeed() < -0.5F) {
         return racerHeading + 3.1415927F;
      }

      return racerHeading;
   }

   private static void stepCamera(float deltaTime) {
      // Any pending state other than 0 is applied at once; state 0 keeps retargeting the tween to
      // the moving racer until the move ends.
      if (nextState != -1) {
         if (nextState == 0) {
            Vehicle racer = getRacer(focusIndex);
            float x = racer.getX();
            float z = racer.getZ();
            float racerHeading = getHeadingFor(racer);
            float distance = distanceToWall(racerHeading, x, z);
            float targetPitch = 1.0F;
            float zoomLimit;
            // When the wanted zoom does not fit before the wall, zoom is clamped to the wall
            // distance and the pitch target rises instead.
            if ((zoomLimit = getZoomFor(racer)) > distance) {
               targetPitch = computeDistance(zoomLimit, distance);
               zoomLimit = distance;
            }

            setTweenTargets(x, z, 2.0F, targetPitch, zoomLimit, racerHeading);
            motionState = 1;
            float dx = lookX - fromX;
            float dz = lookZ - fromZ;
            float dy = lookY - fromY;
            // the tween ends after 3 seconds or once the camera has reached its target
            if ((accumTime += deltaTime) >= 3.0F || dx * dx + dz * dz + dy * dy <= 0.010000001F) {
               motionState = nextState;
               nextState = -1;
               float cx = x - CameraController.getEyeX();
               float cz = z - CameraController.getEyeZ();
               // Following starts from the actual horizontal distance between the racer and the
               // eye, so there is no jump in zoom.
               zoom = (float)Math.sqrt(cx * cx + cz * cz);
            }
         } else {
            motionState = nextState;
            nextState = -1;
         }
      }

      switch (motionState) {
         case 0: {
            Vehicle racer = getRacer(focusIndex);
            float x = racer.getX();
            float z = racer.getZ();
            // The heading only tracks a moving racer, so a stopped car does not swing the camera.
            if (Math.abs(racer.getForwardSpeed()) > 0.5F) {
               float racerHeading = getHeadingFor(racer);
               float diff;
               float step;
               // Turns at pi/2 times the angle gap per second, at least 2pi/1000 radians per
               // frame: a 1 radian gap over 0.05 s gives a step of about 0.0785. A step that would
               // overshoot snaps heading onto the target.
               if (Math.abs(step = (diff = MathUtil.normalizeAngle(heading - racerHeading)) * 1.5707964F * deltaTime) < 0.0062831854F) {
                  step = 0.0062831854F * (step >= 0.0F ? 1.0F : -1.0F);
               }

               if (Math.abs(step) < Math.abs(diff)) {
                  heading -= step;
               } else {
                  heading = racerHeading;
               }
            }

            lookX = x;
            lookZ = z;
            lookY = 2.0F;
            float maxDist = distanceToWall(heading, x, z);
            float targetPitch = 1.0F;
            float limitedZoom;
            if ((limitedZoom = getZoomFor(racer)) > maxDist) {
               targetPitch = computeDistance(limitedZoom, maxDist);
               limitedZoom = maxDist;
            }

            zoom = MathUtil.lerpLimited(deltaTime, zoom, limitedZoom, 5.0F);
            pitch = MathUtil.lerpLimited(deltaTime, pitch, targetPitch, 5.0F);
            return;
         }
         case 1: {
            float diff;
            float angleStep;
            if (Math.abs(angleStep = (diff = MathUtil.normalizeAngle(heading - toHeading)) * 1.5707964F * deltaTime) < 0.0062831854F) {
               angleStep = 0.0062831854F * (angleStep >= 0.0F ? 1.0F : -1.0F);
            }

            if (Math.abs(angleStep) < Math.abs(diff)) {
               heading -= angleStep;
            } else {
               // Once the target heading is reached, headingOffset drifts at headingSpeed radians
               // per second, so the overview can keep rotating.
               heading = toHeading;
               headingOffset -= headingSpeed * deltaTime;
            }

            zoom = MathUtil.lerpLimited(deltaTime, zoom, toZoom, 3.0F);
            lookX = MathUtil.lerpLimited(deltaTime, lookX, fromX, 3.0F);
            lookZ = MathUtil.lerpLimited(deltaTime, lookZ, fromZ, 3.0F);
            lookY = MathUtil.lerpLimited(deltaTime, lookY, fromY, 3.0F);
            pitch = MathUtil.lerpLimited(deltaTime, pitch, toPitch, 3.0F);
            break;
         }
         default:
            break;
      }

   }

   /**
    * The fourth argument becomes the pitch target and the fifth the zoom target, whatever the
    * parameter names.
    */
   private static void setTweenTargets(float fx, float fz, float fy, float zoom, float height, float heading) {
      fromX = fx;
      fromZ = fz;
      fromY = fy;
      toPitch = zoom;
      toZoom = height;
      toHeading = heading;
   }

   /**
    * Zoom is 5 plus a fifth of forward speed, capped at 9 going forward and floored at 3 in
    * reverse: speed 10 gives 7, 30 gives 9 and -15 gives 3.
    */
   private static float getZoomFor(Vehicle racer) {
      float speed = racer.getForwardSpeed();
      float zoom;
      if (speed > 0.0F) {
         zoom = 5.0F + speed * 0.2F;
         if (zoom > 9.0F) {
            zoom = 9.0F;
         }
      } else {
         zoom = 5.0F + speed * 0.2F;
         if (zoom < 3.0F) {
            zoom = 3.0F;
         }
      }

      return zoom;
   }

   public static synchronized void update(int deltaMs) {
      // Nothing happens without elapsed time or with an empty scene.
      if (deltaMs > 0 && objectCount > 0) {
         float dt = deltaMs / 1000.0F;
         synchronized(particles) {
            int i = 0;

            while(i < particleCount) {
               Particle particle = particles[i];
               if (particle.isExpired()) {
                  // move the expired particle to the end of the active range
                  int expiredIndex = i;
                  int lastIndex = particleCount - 1;
                  if (expiredIndex < lastIndex) {
                     Particle expired = particles[expiredIndex];
                     System.arraycopy(particles, expiredIndex + 1, particles, expiredIndex, lastIndex - expiredIndex);
                     particles[lastIndex] = expired;
                  }

                  --particleCount;

                  // Each racer's last-sent index moves down one with the removal, floored at -1.
                  for(int r = 0; r < objectCount - 1; ++r) {
                     if (--particleSlots[r] < 0) {
                        particleSlots[r] = -1;
                     }
                  }

                  continue;
               }

               particle.life += dt;
               ++i;
            }
         }

         if (mode != 2) {
            // Cleared per step so the vibration check below sees only this step's hits.
            changedMask = 0;

            for(int n = 1; n < objectCount; ++n) {
               Vehicle racer = (Vehicle)objects[n];
               racer.readInput(dt);
               racer.clearHitFlags();
            }

            float elapsed = 0.0F;

            float remaining;
            // Each pass saves every racer and advances it over the time still left; the solver
            // returns how much of that time it resolved, and passes repeat until under 0.01 s
            // remains.
            while((remaining = dt - elapsed) > 0.01F) {
               for(int i = 0; i < objectCount - 1; ++i) {
                  Vehicle racer = getRacer(i);
                  racer.saveState();
                  racer.advance(remaining, false);
               }

               elapsed += ConstraintSolver.solveContacts(objects, objectCount, remaining);
            }

            updateRacers(dt);
            elapsedMs += deltaMs;
            stepCamera(dt);
            int playerIndex = currentIndex;
            // Vibrates only when the player's own racer was hit.
            if ((changedMask & 1 << playerIndex) != 0) {
               AudioManager.vibrate();
            }

            return;
         }

         // In mode 2 nothing is simulated here; the hit mask comes from loadState and is cleared
         // once acted on.
         if (changedMask != 0) {
            AudioManager.vibrate();
            changedMask = 0;
         }
      }

   }

   /**
    * A racer whose destroyed flag changes during its update is added to the finish order;
    * GameEngine is told once per step, however many racers finished.
    */
   private static void updateRacers(float deltaTime) {
      int totalCount = objectCount - 1;
      boolean someoneFinished = false;

      for(int i = 0; i < totalCount; ++i) {
         Vehicle racer = getRacer(i);
         boolean wasFinished = racer.isDestroyed();
         racer.update(deltaTime);
         if (wasFinished != racer.isDestroyed()) {
            insertSorted(i);
            someoneFinished = true;
         }
      }

      if (someoneFinished) {
         GameEngine.addFinishers(totalCount, sortedCount, sortedOrder);
      }

   }

   public static synchronized void render(Graphics g) {
      if (objectCount > 0) {
         // The camera must be updated before the eye, yaw, field of view and projection are read
         // below.
         CameraController.updateCamera(lookX, lookY, lookZ, MathUtil.radToDeg(getHeading()), zoom, pitch);
         getArena().drawBackground(g, 0, 0, screenWidth, screenHeight);

         try {
            renderer.bind(g);
            visibleCount = 0;
            float cx = CameraController.getEyeX();
            float cz = CameraController.getEyeZ();
            float lookAngle = MathUtil.normalizeAngle(MathUtil.degToRad(CameraController.getYaw()));
            float camAngle = MathUtil.degToRad(CameraController.getFov() / 2.0F);
            // The arena is always drawn first and is not culled.
            visibleOrder[visibleCount++] = 0;

            // collect the objects inside the view cone, sorted far to near
            for(int i = 1; i < objectCount; ++i) {
               Node3D object = objects[i];
               float x = object.getX();
               float z = object.getZ();
               float range = object.distanceTo(cx, cz);
               objectDistances[i] = range;
               float radius = object.getBoundingRadius();
               float radiusAngle = MathUtil.atan2(radius, range);
               float objectAngle = MathUtil.atan2(x - cx, z - cz);
               // An object is kept only when it is farther away than the camera zoom and within
               // half the field of view plus the angle its bounding radius covers.
               if (range > CameraController.getZoom() && Math.abs(MathUtil.normalizeAngle(objectAngle - lookAngle)) < camAngle + radiusAngle) {
                  int j;
                  // Finds the first entry nearer than the new object and shifts the rest right:
                  // distances 30 and 10 with a new 20 give 30, 20, 10.
                  for(j = 1; j < visibleCount; ++j) {
                     if (objectDistances[visibleOrder[j]] < range) {
                        for(int k = visibleCount; k > j; --k) {
                           visibleOrder[k] = visibleOrder[k - 1];
                        }

                        break;
                     }
                  }

                  visibleOrder[j] = i;
                  ++visibleCount;
               }
            }

            Graphics3D g3d = renderer;

            for(int j = 0; j < visibleCount; ++j) {
               int objectIndex = visibleOrder[j];
               objects[objectIndex].render(g3d, objectDistances[objectIndex], MathUtil.radToDeg(MathUtil.normalizeAngle(getHeading())));
            }

            synchronized(particles) {
               for(int p = 0; p < particleCount; ++p) {
                  Particle particle = particles[p];
                  if (!particle.isExpired()) {
                     Particle.scratchTransform.setIdentity();
                     // World z goes into the second matrix row and height into the third.
                     Particle.scratchTransform.m03 = Renderer3D.toFixed(particle.posX);
                     Particle.scratchTransform.m13 = Renderer3D.toFixed(particle.posZ);
                     Particle.scratchTransform.m23 = Renderer3D.toFixed(particle.posY);
                     Particle.scratchRotation.setIdentity();
                     // Scales the identity by the particle size in the matrix's fixed point, where
                     // 4096 is 1.0.
                     Particle.scratchRotation.m00 = (int)(4096.0F * particle.velocity);
                     Particle.scratchRotation.m11 = (int)(4096.0F * particle.velocity);
                     Particle.scratchRotation.m22 = (int)(4096.0F * particle.velocity);
                     Particle.scratchTransform.mul(Particle.scratchRotation);
                     Particle.effectTemplate.render(g3d, Particle.scratchTransform, particle.life);
                  }
               }
            }

            renderer.flush();
         } catch (Exception e) {
         } finally {
            // Releasing in finally keeps the graphics context unbound even when drawing throws,
            // since the catch above swallows errors.
            renderer.release(g);
         }

         if (currentIndex >= 0) {
            int playerIndex = currentIndex;
            int playerObjectIndex = playerIndex + 1;

            // damage bars and names over nearby opponents
            for(int j = 1; j < visibleCount; ++j) {
               int objectIndex = visibleOrder[j];
               Vehicle racer = (Vehicle)objects[objectIndex];
               float distance = objectDistances[objectIndex];
               if (objectIndex != playerObjectIndex && distance < 40.0F) {
                  float displayedDamage = racer.getDisplayedDamage();
                  float wz = racer.getX();
                  float wy = 0.5F + racer.getVerticalExtent();
                  float wx = racer.getZ();
                  screenPoint[0] = wz;
                  screenPoint[1] = wy;
                  screenPoint[2] = wx;
                  screenPoint[3] = 1.0F;
                  CameraController.projectPoints(screenPoint);
                  // Size of the bar comes from projected depth; x and y are then mapped from the
                  // -1..1 range to pixels, with y flipped, so an x of 0 lands at the screen
                  // centre.
                  float projectedSize = 2.0F * (1.0F - screenPoint[2] / screenPoint[3]);
                  screenPoint[0] = (screenWidth >> 1) * (1.0F + screenPoint[0] / screenPoint[3]);
                  screenPoint[1] = (screenHeight >> 1) * (1.0F - screenPoint[1] / screenPoint[3]);
                  int sx = (int)screenPoint[0];
                  int sy = (int)screenPoint[1];
                  if (!racer.isDestroyed()) {
                     // Bar width is clamped to 20..60 pixels and height to 3..9.
                     int w0 = MathUtil.clampInt((int)(projectedSize * 60.0F), 20, 60);
                     int h0 = MathUtil.clampInt((int)(projectedSize * 9.0F), 3, 9);
                     int xx = sx - (w0 >> 1);
                     int yy = sy - (h0 >> 1);
                     // Damage is measured against 0.8 and capped at 1; the hue argument runs from
                     // 120 at no damage to 0 at full.
                     float ratio = Math.min(displayedDamage / 0.8F, 1.0F);
                     int fillW = Math.min(w0, (int)(w0 * ratio));
                     int fillColor = MathUtil.hsvToRgb((int)(120.0F * (1.0F - ratio)), 255);
                     g.setColor(racer.isFinished() ? 16711680 : 7779563);
                     g.drawRect(xx - 1, yy - 1, w0 + 1, h0 + 1);
                     g.setColor(14147813);
                     g.fillRect(xx + fillW, yy, w0 - fillW, h0);
                     g.setColor(fillColor);
                     g.fillRect(xx, yy, fillW, h0);
                     // The label is lifted above the bar; a destroyed racer has no bar, so its
                     // label sits at the projected point.
                     sy = yy - lineHeight;
                  }

                  String label = racer.getLabel();
                  // Labels appear only within 20 units, half the range of the bars.
                  if (distance < 20.0F && label != null) {
                     font.drawString(g, sx - (font.getStringWidth(label) >> 1), sy, label);
                  }
               }
            }

            return;
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Writing starts at offset 1 whatever dst is: the race time in milliseconds, then each racer's
    * state. Returns the offset just past the data.
    */
   public static synchronized int saveState(int dst, byte[] buffer) {
      bufferPosition[0] = 1;
      MathUtil.writeInt(buffer, bufferPosition, elapsedMs);

      for(int i = 0; i < objectCount - 1; ++i) {
         Vehicle racer = getRacer(i);
         racer.writeState(bufferPosition, buffer);
      }

      return bufferPosition[0];
   }

   /**
    * type is a racer index. Writes a hit byte (-1 when that racer's bit is pending, then the bit
    * is cleared), a count, and four fixed-point shorts for each particle after the last one sent
    * to it. Example: a last-sent index of -1 with three live particles sends particles 0 to 2 and
    * records 2. The count fits a byte since at most five particles are live.
    */
   public static synchronized int saveParticles(int type, int dst, byte[] buffer) {
      bufferPosition[0] = dst;
      int bit = 1 << type;
      buffer[bufferPosition[0]++] = (sentMask & bit) != 0 ? (byte)-1 : (byte)0;
      sentMask &= ~bit;
      synchronized(particles) {
         // send the particles spawned since the last message to this racer
         int slot = particleSlots[type];
         int remaining = particleCount - slot - 1;
         buffer[bufferPosition[0]++] = (byte)remaining;

         for(; remaining > 0; --remaining) {
            ++slot;
            MathUtil.writeShort(buffer, bufferPosition, MathUtil.toShortFixed(particles[slot].posX));
            MathUtil.writeShort(buffer, bufferPosition, MathUtil.toShortFixed(particles[slot].posY));
            MathUtil.writeShort(buffer, bufferPosition, MathUtil.toShortFixed(particles[slot].posZ));
            MathUtil.writeShort(buffer, bufferPosition, MathUtil.toShortFixed(particles[slot].velocity));
         }

         particleSlots[type] = slot;
      }

      return bufferPosition[0];
   }

   /**
    * Expects the layout saveState followed by saveParticles produce. Racers and camera are
    * advanced by the gap between the received time and the local time before elapsedMs takes the
    * received value. A hit byte of -1 sets every bit of changedMask, which update then turns into
    * a vibration.
    */
   public static synchronized int loadState(int src, byte[] buffer) {
      bufferPosition[0] = src;
      int newElapsed = MathUtil.readInt(buffer, bufferPosition);

      for(int i = 0; i < objectCount - 1; ++i) {
         Vehicle racer = getRacer(i);
         racer.readState(bufferPosition, buffer);
      }

      float newElapsedF = (newElapsed - elapsedMs) / 1000.0F;
      updateRacers(newElapsedF);
      changedMask = buffer[bufferPosition[0]++];
      int count = buffer[bufferPosition[0]++];

      while(count-- > 0) {
         float px = MathUtil.fromShortFixed(MathUtil.readShort(buffer, bufferPosition));
         float py = MathUtil.fromShortFixed(MathUtil.readShort(buffer, bufferPosition));
         float pz = MathUtil.fromShortFixed(MathUtil.readShort(buffer, bufferPosition));
         float velocity = MathUtil.fromShortFixed(MathUtil.readShort(buffer, bufferPosition));
         // Received particles pass through spawnEffect again, so the five-particle limit and the
         // size range still apply.
         spawnEffect(px, py, pz, velocity);
      }

      stepCamera(newElapsedF);
      elapsedMs = newElapsed;
      return bufferPosition[0];
   }

   /**
    * The label is drawn over the racer by render when it is within 20 units.
    */
   public static void setRacerName(int index, String name) {
      Vehicle racer = getRacer(index);
      racer.setLabel(name);
   }
}
