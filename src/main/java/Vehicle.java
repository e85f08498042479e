/*
 * Simulates, collides, damages, renders and serializes one vehicle on a 2D ground plane, using the
 * MascotCapsule micro3d API for drawing. The motion state is kept in the float array state. Input
 * comes from readInput via a Controller. advance then integrates that input with fixed sub-steps,
 * and update turns the accumulated part damage into destruction and a smoothly rising displayed
 * value. Collision code reads the body rectangle from state and writes five-float contact records.
 * applyImpulse changes velocities at once and adds forces that last until clearForces. render
 * builds one world transform per frame, then draws the shadow, the wheels and the body from back
 * to front.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class Vehicle implements Node3D {
	private Figure wheelFigure;
	private Texture wheelTexture;
	private Texture shadowTexture;
	private Texture paintTexture;
	/**
	 * Shared by every instance: when set, near vehicles cast a flattened copy of their own model
	 * instead of the flat quad.
	 */
	private static boolean dynamicShadows;
	private float wheelHeight;
	private Figure[] partFigures;
	private Figure[] damageFigures;
	private AffineTrans tempTrans;
	private AffineTrans partTrans;
	private AffineTrans worldTrans;
	private AffineTrans shadowTrans;
	private AffineTrans modelTrans;
	/**
	 * Packed RGB colour with each channel divided by three, also stored as the colour word of the
	 * shadow quad.
	 */
	private int tint;
	private int[] shadowVertices;
	private Controller controller;
	private int inputFlags;
	/**
	 * Number of figures per damageable part in damageFigures, which is laid out part-major as part
	 * * damageLevels + level.
	 */
	private final int damageLevels;
	/**
	 * Accumulated damage for five parts. Indices 0 to 3 are drawn with damage figures; index 4
	 * takes mixed hits and counts only toward the damage ratio.
	 */
	private float[] partDamage;
	private float damageUnit;
	private float frontDamageRate;
	private float sideDamageRate;
	private float frontDamageRateHard;
	private float sideDamageRateHard;
	/**
	 * Bit set of hit directions (1, 2, 4, 8) OR-ed in by addDamage until clearHitFlags.
	 */
	private int hitFlags;
	private float easeRate;
	private float displayedDamage;
	private float time;
	private boolean destroyed;
	private float destroyTime;
	private static final float VIEW_ANGLE = MathUtil.degToRad(60.0f);
	/**
	 * Tangent of the 60 degree half-angle, the default for the tangent limit used by isInView.
	 */
	private static final float VIEW_TAN = (float) (Math.sin(VIEW_ANGLE) / Math.cos(VIEW_ANGLE));
	/**
	 * Tangent limit, not an angle: isInView compares |lateral / forward| against it.
	 */
	private float fieldOfView;
	private float lateralGain;
	private float forwardGain;
	/**
	 * Symmetric cap passed to MathUtil.clampFloat for tyre forces; it also scales drive and brake
	 * force.
	 */
	private float forceLimit;
	private float dampingGain;
	private boolean speedSensitiveSteering;
	private float halfLength;
	private float halfWidth;
	private float centerHeight;
	private float radius;
	private float frontAxleDist;
	private float rearAxleDist;
	private float frontTrack;
	private float rearTrack;
	private float mass;
	private float power;
	private float yawInertia;
	private float rollInertia;
	private float pitchInertia;
	/**
	 * Half of mass * 9.8, used as the load on each axle when scaling tyre forces.
	 */
	private float gravityForce;
	/**
	 * Bounds for state[1] and state[2]; step clamps to them and zeroes the matching rate.
	 */
	private static final float MAX_ROLL_ANGLE = MathUtil.degToRad(2.0f);
	private static final float MAX_PITCH_ANGLE = MathUtil.degToRad(1.5f);
	/**
	 * Reused corner and normal buffer; contact code overwrites it, so each corner is recomputed
	 * before use.
	 */
	private float[] cornerScratch;
	private final Random random;
	private float forwardVelocity;
	/**
	 * Body-frame force and yaw torque added by applyImpulse; every derivative evaluation reads
	 * them until clearForces zeroes them.
	 */
	private float forceX;
	private float forceY;
	private float torque;
	/**
	 * Layout: 0 heading, 1 and 2 tilt angles, 3 x, 4 z, 5 to 7 rates of 0 to 2, 8 and 9 x and z
	 * velocity, 10 front wheel spin, 11 rear wheel spin, 12 steering angle, 13 throttle, 14 brake
	 * mode (negative means braking).
	 */
	public float[] state;
	/**
	 * Scratch state at which the intermediate Runge-Kutta stages are evaluated.
	 */
	private float[] tempState;
	private float[] savedState;
	/**
	 * Accelerations from computeDerivatives: 0 yaw, 1 and 2 tilt, 3 x, 4 z.
	 */
	private float[] accel;
	/**
	 * Runge-Kutta stage slopes: entries 0 to 4 are rates of state[0..4], entries 5 to 9 are rates
	 * of state[5..9].
	 */
	private float[] stage1;
	private float[] stage2;
	private float[] stage3;
	private float[] stage4;
	private float[] stateDelta;
	private String name;
	private String label;
	private boolean finished;
	/**
	 * When true, render textures the wheels with the paint texture instead of wheelTexture.
	 */
	private boolean locked;
	/**
	 * Magnitudes below this are flushed to zero in computeDerivatives.
	 */
	private static float EPSILON = 1.0E-10f;
	
	public final String getName() {
		return name;
	}
	
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final void setLabel(final String label) {
		this.label = label;
	}
	
	public final boolean isFinished() {
		return this.finished;
	}
	
	public final void setFinished(final boolean finished) {
		this.finished = finished;
	}
	
	public static void setDynamicShadows(final boolean dynamicShadows) {
		Vehicle.dynamicShadows = dynamicShadows;
	}
	
	/**
	 * Twice centerHeight, so the full body height when the centre sits at mid-height.
	 */
	public final float getVerticalExtent() {
		return this.centerHeight * 2.0f;
	}
	
	/**
	 * Truncates toward zero, for example 1250.7 becomes 1250.
	 */
	public final int getMass() {
		return (int) this.mass;
	}
	
	public final int getPower() {
		return (int) this.power;
	}
	
	/**
	 * Scales all grip and force parameters together. At n = 1 (the constructor's value),
	 * lateralGain is -1.2, forwardGain -1.0, forceLimit 3 and dampingGain 0.1. The negative gains
	 * make tyre force oppose slip.
	 */
	public final void setTuning(final float n) {
		this.lateralGain = n * -1.2f;
		this.forwardGain = n * -1.0f;
		this.forceLimit = n * 3.0f;
		this.dampingGain = n * 0.1f;
	}
	
	public final void setColor(final int n) {
		// Each channel is divided by three. For example 0xFF9930 gives 85, 51 and 16, packed as
		// 0x553310. The result is copied into the shadow quad, so shadowVertices must already
		// exist, as it does after the constructor.
		this.tint = (n >>> 16 & 0xFF) / 3 << 16 | (n >>> 8 & 0xFF) / 3 << 8 | (n & 0xFF) / 3;
		this.shadowVertices[14] = this.tint;
	}
	
	/**
	 * locked also changes wheel texturing in render.
	 */
	public final void setTextures(final Texture paintTexture, final Texture shadowTexture, final boolean locked) {
		this.paintTexture = paintTexture;
		this.shadowTexture = shadowTexture;
		this.locked = locked;
	}
	
	public final void setWheelModel(final Figure wheelFigure, final Texture wheelTexture, final float wheelHeight) {
		this.wheelFigure = wheelFigure;
		this.wheelHeight = wheelHeight;
		this.wheelTexture = wheelTexture;
	}
	
	/**
	 * Allocates all buffers, zeroes damage, then derives geometry. With halfLength 2, halfWidth 1
	 * and mass 1000, radius is sqrt(5), about 2.236, yawInertia is 0.32 * 5 * 1000 = 1600, and
	 * gravityForce is 4900. The shadow quad is built last and is 10% larger than the body in both
	 * directions.
	 */
	public Vehicle(final Figure[] partFigures, final Figure[] damageFigures, final int damageLevels, final float mass, final float power, final float halfLength, final float halfWidth, final float centerHeight, final float frontAxleDist, final float rearAxleDist, final float frontTrack, final float rearTrack) {
		super();
		this.paintTexture = null;
		this.shadowTexture = null;
		this.tempTrans = new AffineTrans();
		this.partTrans = new AffineTrans();
		this.worldTrans = new AffineTrans();
		this.shadowTrans = new AffineTrans();
		this.modelTrans = new AffineTrans();
		this.shadowVertices = new int[16];
		this.controller = null;
		this.partDamage = new float[5];
		this.damageUnit = 1.0f;
		this.frontDamageRate = 0.1f * this.damageUnit;
		this.sideDamageRate = 0.5f * this.damageUnit;
		this.frontDamageRateHard = 0.8f * this.frontDamageRate;
		this.sideDamageRateHard = 0.8f * this.sideDamageRate;
		this.hitFlags = 0;
		this.easeRate = 0.1f;
		this.destroyTime = -1.0f;
		this.speedSensitiveSteering = true;
		this.cornerScratch = new float[3];
		this.state = new float[15];
		this.tempState = new float[15];
		this.savedState = new float[15];
		this.accel = new float[5];
		this.stage1 = new float[10];
		this.stage2 = new float[10];
		this.stage3 = new float[10];
		this.stage4 = new float[10];
		this.stateDelta = new float[10];
		this.name = null;
		this.label = null;
		this.finished = false;
		this.locked = false;
		this.time = 0.0f;
		this.partFigures = partFigures;
		this.damageFigures = damageFigures;
		this.damageLevels = damageLevels;
		this.tint = 0;
		this.destroyed = false;
		float n5 = 0.0f;
		for (int i = 0; i < 5; ++i) {
			this.partDamage[i] = n5;
		}
		this.displayedDamage = n5;
		// setColor must run after shadowVertices is allocated, because it writes index 14.
		this.setTuning(1.0f);
		this.setColor(0);
		final float fieldOfView = Vehicle.VIEW_TAN;
		this.fieldOfView = fieldOfView;
		this.mass = mass;
		this.power = power;
		this.gravityForce = mass * 9.8f * 0.5f;
		this.halfLength = halfLength;
		this.halfWidth = halfWidth;
		this.centerHeight = centerHeight;
		this.radius = (float) Math.sqrt(halfLength * halfLength + halfWidth * halfWidth);
		this.yawInertia = 0.32f * (halfLength * halfLength + halfWidth * halfWidth) * mass;
		this.rollInertia = 0.32f * (halfLength * halfLength + centerHeight * centerHeight) * mass;
		this.pitchInertia = 0.32f * (halfWidth * halfWidth + centerHeight * centerHeight) * mass;
		this.frontAxleDist = frontAxleDist;
		this.rearAxleDist = rearAxleDist;
		this.frontTrack = frontTrack;
		this.rearTrack = rearTrack;
		this.clearForces();
		// Shadow quad: header words, four corner vertices, color, terminator
		this.shadowVertices[0] = -33554431;
		this.shadowVertices[1] = 67176448;
		final float n6 = this.halfLength * 1.1f;
		final float n7 = this.halfWidth * 1.1f;
		this.shadowVertices[2] = Renderer3D.toFixed(-n6);
		this.shadowVertices[3] = 0;
		this.shadowVertices[4] = Renderer3D.toFixed(-n7);
		this.shadowVertices[5] = Renderer3D.toFixed(-n6);
		this.shadowVertices[6] = 0;
		this.shadowVertices[7] = Renderer3D.toFixed(n7);
		this.shadowVertices[8] = Renderer3D.toFixed(n6);
		this.shadowVertices[9] = 0;
		this.shadowVertices[10] = Renderer3D.toFixed(n7);
		this.shadowVertices[11] = Renderer3D.toFixed(n6);
		this.shadowVertices[12] = 0;
		this.shadowVertices[13] = Renderer3D.toFixed(-n7);
		this.shadowVertices[14] = this.tint;
		this.shadowVertices[15] = Integer.MIN_VALUE;
		this.random = new Random();
	}
	
	/**
	 * Only the geometry, the shared figure arrays, the wheel model and the name carry over. The
	 * copy starts with zero state, no textures, no controller, black tint and default tuning.
	 */
	public final Vehicle copy() {
		final Vehicle vehicle = new Vehicle(this.partFigures, this.damageFigures, this.damageLevels, this.mass, this.power, this.halfLength, this.halfWidth, this.centerHeight, this.frontAxleDist, this.rearAxleDist, this.frontTrack, this.rearTrack);
		vehicle.setWheelModel(this.wheelFigure, this.wheelTexture, this.wheelHeight);
		final String name = this.name;
		vehicle.name = name;
		return vehicle;
	}
	
	public final void setController(final Controller controller) {
		this.controller = controller;
	}
	
	/**
	 * Mask 0 matches only when no flag is set; any other mask matches if it shares at least one
	 * bit.
	 */
	private static final boolean matchesInputMask(final int n, final int n2) {
		if (n == 0) {
			return n2 == 0;
		}
		return (n2 & n) != 0x0;
	}
	
	/**
	 * A destroyed vehicle or one without a controller gets flags 0, which step treats as idle and
	 * damps throttle and steering.
	 */
	public final void readInput(final float n) {
		if (this.destroyed || this.controller == null) {
			this.inputFlags = 0;
			return;
		}
		this.inputFlags = this.controller.evaluate(this, n);
	}
	
	/**
	 * Steering rate that shrinks linearly with forward speed. At speed 10 it is 1.2566371 * 0.5,
	 * about 0.628. At speed 16 the raw 0.251 is raised to the floor of 0.41887903. Reversing gives
	 * a rate above the base value.
	 */
	private float computeSteerLimit() {
		float n;
		if (this.speedSensitiveSteering) {
			n = 1.2566371f * (1.0f - this.getForwardSpeed() / 20.0f);
			if (n < 0.41887903f) {
				n = 0.41887903f;
			}
		} else {
			n = 1.2566371f;
		}
		return n;
	}
	
	/**
	 * Idle handling: throttle bleeds toward zero and the wheels straighten, each over time n.
	 */
	private void damp(final float n) {
		this.decayThrottle(n);
		this.recenterSteering(n);
	}
	
	/**
	 * Clears brake mode and moves throttle toward zero by 150 * n without crossing it. For
	 * example, 20 with n = 0.25 gives 0, not -17.5.
	 */
	private void decayThrottle(final float n) {
		this.state[14] = 0.0f;
		if (this.state[13] > 0.0f) {
			this.state[13] -= 150.0f * n;
			if (this.state[13] < 0.0f) {
				this.state[13] = 0.0f;
			}
		} else {
			this.state[13] += 150.0f * n;
			if (this.state[13] > 0.0f) {
				this.state[13] = 0.0f;
			}
		}
	}
	
	/**
	 * Moves the steering angle toward zero by 1.2566371 * n and snaps to exactly zero when the
	 * remainder is smaller than one step.
	 */
	private void recenterSteering(final float n) {
		float n2;
		final float f = n2 = this.state[12];
		if (Math.abs(f) > 1.2566371f * n) {
			n2 = f - 1.2566371f * n * MathUtil.sign(f);
		} else {
			n2 = 0.0f;
		}
		this.state[12] = n2;
	}
	
	/**
	 * The negative brake mode is what computeDerivatives tests; n is not used.
	 */
	private void applyBrake(final float n) {
		this.state[14] = -1.0f;
	}
	
	public final void clearHitFlags() {
		this.hitFlags = 0;
	}
	
	public final int getHitFlags() {
		return this.hitFlags;
	}
	
	@Override
	public final boolean touches(final Node3D node3D) {
		final float distance = node3D.distanceTo(this.state[3], this.state[4]);
		final float otherRadius = node3D.getBoundingRadius();
		if (distance > otherRadius + this.radius) {
			return false;
		}
		switch (node3D.getType()) {
			case 0: {
				final ArenaSection arenaSection = (ArenaSection) node3D;
				final float sin = (float) Math.sin(this.state[0]);
				final float cos = (float) Math.cos(this.state[0]);
				final float n = cos * this.halfLength;
				final float n2 = sin * this.halfLength;
				final float n3 = cos * this.halfWidth;
				final float n4 = sin * this.halfWidth;
				// The four corners are the centre plus or minus halfLength along (cos, -sin) and
				// halfWidth along (sin, cos), taken in opposite pairs.
				return !arenaSection.containsOffset(this.state[3] + n + n4, this.state[4] - n2 + n3) || !arenaSection.containsOffset(this.state[3] - n - n4, this.state[4] + n2 - n3) || !arenaSection.containsOffset(this.state[3] - n + n4, this.state[4] + n2 + n3) || !arenaSection.containsOffset(this.state[3] + n - n4, this.state[4] - n2 - n3);
			}
			case 1: {
				final Vehicle vehicle = (Vehicle) node3D;
				return !this.isSeparatedFrom(vehicle) && !vehicle.isSeparatedFrom(this);
			}
			default: {
				return false;
			}
		}
	}
	
	/**
	 * Moves the other vehicle into this body's frame: n and n2 are the cosine and sine of the
	 * heading difference, and n5 and n6 are its centre offset. It then projects its corners onto
	 * each of this body's axes. The vehicles are separated when all four projections lie beyond
	 * the same half-extent.
	 */
	private boolean isSeparatedFrom(final Vehicle vehicle) {
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float sin2 = (float) Math.sin(vehicle.state[0]);
		final float cos2 = (float) Math.cos(vehicle.state[0]);
		final float n = cos2 * cos + sin2 * sin;
		final float n2 = sin * cos2 - cos * sin2;
		final float n3 = vehicle.state[3] - this.state[3];
		final float n4 = vehicle.state[4] - this.state[4];
		final float n5 = n3 * cos - n4 * sin;
		final float n6 = n3 * sin + n4 * cos;
		final float n7 = vehicle.halfLength * n;
		final float n8 = -vehicle.halfWidth * n2;
		// n11 and n12 are one diagonal pair of the other box's corners; n15 and n16 further down
		// are the other pair.
		final float n11 = n5 + n7 + n8;
		final float n12 = n5 - n7 - n8;
		if ((n11 < -this.halfLength && n12 < -this.halfLength) || (n11 > this.halfLength && n12 > this.halfLength)) {
			final float n15 = n5 + n7 - n8;
			final float n16 = n5 - n7 + n8;
			if ((n15 < -this.halfLength && n16 < -this.halfLength) || (n15 > this.halfLength && n16 > this.halfLength)) {
				return true;
			}
		}
		final float n17 = vehicle.halfLength * n2;
		final float n18 = vehicle.halfWidth * n;
		final float n19 = n6 + n17 + n18;
		final float n20 = n6 - n17 - n18;
		if ((n19 < -this.halfWidth && n20 < -this.halfWidth) || (n19 > this.halfWidth && n20 > this.halfWidth)) {
			final float n21 = n6 + n17 - n18;
			final float n22 = n6 - n17 + n18;
			if ((n21 < -this.halfWidth && n22 < -this.halfWidth) || (n21 > this.halfWidth && n22 > this.halfWidth)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tests each body corner against the section and writes one five-float record per corner
	 * outside it, so the array needs room for 20 floats. The return value is the number of
	 * records, from 0 to 4.
	 */
	public final int collectContacts(final ArenaSection arenaSection, final float[] array) {
		int n = 0;
		int n2 = 0;
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float n3 = cos * this.halfLength;
		final float n4 = sin * this.halfLength;
		final float n5 = cos * this.halfWidth;
		final float n6 = sin * this.halfWidth;
		this.cornerScratch[0] = this.state[3] + n3 + n6;
		this.cornerScratch[1] = this.state[4] - n4 + n5;
		if (!arenaSection.containsPoint(this.cornerScratch)) {
			n2 = writeContactPoints(arenaSection, this.cornerScratch, array, n2);
			++n;
		}
		this.cornerScratch[0] = this.state[3] - n3 - n6;
		this.cornerScratch[1] = this.state[4] + n4 - n5;
		if (!arenaSection.containsPoint(this.cornerScratch)) {
			n2 = writeContactPoints(arenaSection, this.cornerScratch, array, n2);
			++n;
		}
		this.cornerScratch[0] = this.state[3] - n3 + n6;
		this.cornerScratch[1] = this.state[4] + n4 + n5;
		if (!arenaSection.containsPoint(this.cornerScratch)) {
			n2 = writeContactPoints(arenaSection, this.cornerScratch, array, n2);
			++n;
		}
		this.cornerScratch[0] = this.state[3] + n3 - n6;
		this.cornerScratch[1] = this.state[4] - n4 - n5;
		if (!arenaSection.containsPoint(this.cornerScratch)) {
			// Last corner, so the advanced offset is not needed afterward.
			writeContactPoints(arenaSection, this.cornerScratch, array, n2);
			++n;
		}
		return n;
	}
	
	// Each contact record is five floats: depth, point x, point y, normal x, normal y
	private static final int writeContactPoints(final ArenaSection arenaSection, final float[] array, final float[] array2, int n) {
		// Depth is the negated clearance. reflectNormal then writes the normal into the same
		// buffer, which destroys the corner point; that is why the point is stored first.
		array2[n++] = -arenaSection.clearanceOf(array);
		array2[n++] = array[0];
		array2[n++] = array[1];
		arenaSection.reflectNormal(array, array);
		array2[n++] = array[0];
		array2[n++] = array[1];
		return n;
	}
	
	/**
	 * Appends up to two contact records, starting at offset n, for corners of the other vehicle
	 * that lie inside this body. For each diagonal pair of the other's corners it tries one corner
	 * and then the opposite one. It returns how many records were written. When b is true the
	 * normals are negated, so the same call can supply normals for either vehicle of the pair.
	 */
	public final int collectVehicleContacts(final Vehicle vehicle, final boolean b, final float[] array, int n) {
		final int n2 = n;
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float sin2 = (float) Math.sin(vehicle.state[0]);
		final float cos2 = (float) Math.cos(vehicle.state[0]);
		final float n3 = cos2 * cos + sin2 * sin;
		final float n4 = sin * cos2 - cos * sin2;
		final float n5 = vehicle.state[3] - this.state[3];
		final float n6 = vehicle.state[4] - this.state[4];
		final float n7 = n5 * cos - n6 * sin;
		final float n8 = n5 * sin + n6 * cos;
		final float n9 = vehicle.halfLength * n3;
		final float n10 = -vehicle.halfWidth * n4;
		final float n11 = vehicle.halfLength * n4;
		final float n12 = vehicle.halfWidth * n3;
		final float n13 = n7 + n9 + n10;
		final float n14 = n8 + n11 + n12;
		final float n15 = n7 - n9 - n10;
		final float n16 = n8 - n11 - n12;
		if (this.clipEdge(n13, n14, n15, n16, this.cornerScratch)) {
			n += this.writeVertex(array, n, sin, cos, n13, n14, b, this.cornerScratch);
		} else if (this.clipEdge(n15, n16, n13, n14, this.cornerScratch)) {
			n += this.writeVertex(array, n, sin, cos, n15, n16, b, this.cornerScratch);
		}
		final float n17 = n7 + n9 - n10;
		final float n18 = n8 + n11 - n12;
		final float n19 = n7 - n9 + n10;
		final float n20 = n8 - n11 + n12;
		if (this.clipEdge(n17, n18, n19, n20, this.cornerScratch)) {
			n += this.writeVertex(array, n, sin, cos, n17, n18, b, this.cornerScratch);
		} else if (this.clipEdge(n19, n20, n17, n18, this.cornerScratch)) {
			n += this.writeVertex(array, n, sin, cos, n19, n20, b, this.cornerScratch);
		}
		// Offset change divided by the five floats of each record.
		return (n - n2) / 5;
	}
	
	/**
	 * Returns false when corner (n, n2), in this body's frame, lies outside the box. Otherwise it
	 * writes depth and normal into array from where the opposite corner (n3, n4) sticks out.
	 * Example with halfLength 2 and halfWidth 1: corner (-1.9, -0.5) with opposite (-3, -2) gives
	 * depths 0.1 and 0.5, so the result is depth 0.1 with normal (-1, 0). Depths within 0.1 of
	 * each other yield their sum and a MathUtil.DIAGONAL normal. If the opposite corner is inside
	 * on both axes, array is left as it was.
	 */
	private boolean clipEdge(final float n, final float n2, final float n3, final float n4, final float[] array) {
		if (!(n >= -this.halfLength && n <= this.halfLength && n2 >= -this.halfWidth && n2 <= this.halfWidth)) {
			return false;
		}
		if (n3 < -this.halfLength) {
			final float n5 = n + this.halfLength;
			if (n4 < -this.halfWidth) {
				final float n6 = n2 + this.halfWidth;
				if (Math.abs(n5 - n6) < 0.1f) {
					array[0] = n5 + n6;
					array[1] = -MathUtil.DIAGONAL;
					array[2] = -MathUtil.DIAGONAL;
				} else if (n5 < n6) {
					array[0] = n5;
					array[1] = -1.0f;
					array[2] = 0.0f;
				} else {
					array[0] = n6;
					array[1] = 0.0f;
					array[2] = -1.0f;
				}
			} else if (n4 > this.halfWidth) {
				final float n7 = this.halfWidth - n2;
				if (Math.abs(n5 - n7) < 0.1f) {
					array[0] = n5 + n7;
					array[1] = -MathUtil.DIAGONAL;
					array[2] = MathUtil.DIAGONAL;
				} else if (n5 < n7) {
					array[0] = n5;
					array[1] = -1.0f;
					array[2] = 0.0f;
				} else {
					array[0] = n7;
					array[1] = 0.0f;
					array[2] = 1.0f;
				}
			} else {
				array[0] = n5;
				array[1] = -1.0f;
				array[2] = 0.0f;
			}
		} else if (n3 > this.halfLength) {
			final float n8 = this.halfLength - n;
			if (n4 < -this.halfWidth) {
				final float n9 = n2 + this.halfWidth;
				if (Math.abs(n8 - n9) < 0.1f) {
					array[0] = n8 + n9;
					array[1] = MathUtil.DIAGONAL;
					array[2] = -MathUtil.DIAGONAL;
				} else if (n8 < n9) {
					array[0] = n8;
					array[1] = 1.0f;
					array[2] = 0.0f;
				} else {
					array[0] = n9;
					array[1] = 0.0f;
					array[2] = -1.0f;
				}
			} else if (n4 > this.halfWidth) {
				final float n10 = this.halfWidth - n2;
				if (Math.abs(n8 - n10) < 0.1f) {
					array[0] = n8 + n10;
					array[1] = MathUtil.DIAGONAL;
					array[2] = MathUtil.DIAGONAL;
				} else if (n8 < n10) {
					array[0] = n8;
					array[1] = 1.0f;
					array[2] = 0.0f;
				} else {
					array[0] = n10;
					array[1] = 0.0f;
					array[2] = 1.0f;
				}
			} else {
				array[0] = n8;
				array[1] = 1.0f;
				array[2] = 0.0f;
			}
		} else if (n4 < -this.halfWidth) {
			array[0] = n2 + this.halfWidth;
			array[1] = 0.0f;
			array[2] = -1.0f;
		} else if (n4 > this.halfWidth) {
			array[0] = this.halfWidth - n2;
			array[1] = 0.0f;
			array[2] = 1.0f;
		}
		return true;
	}
	
	/**
	 * Converts a body-frame point (n4, n5) and normal (array2[1], array2[2]) back to world axes
	 * using sine n2 and cosine n3. It writes depth, point and normal, and returns the record size
	 * of 5.
	 */
	private final int writeVertex(final float[] array, final int n, final float n2, final float n3, final float n4, final float n5, final boolean b, final float[] array2) {
		int n6 = n;
		array[n6++] = array2[0];
		array[n6++] = this.state[3] + n3 * n4 + n2 * n5;
		array[n6++] = this.state[4] - n2 * n4 + n3 * n5;
		if (b) {
			array[n6++] = -n3 * array2[1] - n2 * array2[2];
			array[n6] = n2 * array2[1] - n3 * array2[2];
		} else {
			array[n6++] = n3 * array2[1] + n2 * array2[2];
			array[n6] = -n2 * array2[1] + n3 * array2[2];
		}
		return 5;
	}
	
	/**
	 * Copies all 15 entries, including wheel angles and controls, so restoreState undoes a whole
	 * step.
	 */
	public final void saveState() {
		System.arraycopy(this.state, 0, this.savedState, 0, 15);
	}
	
	public final void restoreState() {
		System.arraycopy(this.savedState, 0, this.state, 0, 15);
	}
	
	/**
	 * Spans shorter than 0.25 take one step of exactly n. Longer spans use fixed 0.25 steps while
	 * more than 0.01 remains, so n = 0.5 gives two steps and n = 0.6 gives three, 0.75 in total. b
	 * selects the ballistic path in step.
	 */
	public final void advance(float n, final boolean b) {
		if (n < 0.25f) {
			this.step(n, b);
			return;
		}
		while (n > 0.01f) {
			this.step(0.25f, b);
			n -= 0.25f;
		}
	}
	
	/**
	 * Destroys once the capped damage ratio exceeds 0.8. Until then displayedDamage rises by n *
	 * easeRate toward the ratio, for example 0.05 per half unit of time, and drops at once if the
	 * ratio falls below it.
	 */
	public final void update(final float n) {
		this.time += n;
		if (!this.destroyed) {
			final float damageRatio = this.getDamageRatio(true);
			if (damageRatio > 0.8f) {
				this.destroy();
				this.displayedDamage = damageRatio;
			} else {
				this.displayedDamage += n * this.easeRate;
				if (this.displayedDamage > damageRatio) {
					this.displayedDamage = damageRatio;
				}
			}
		}
	}
	
	/**
	 * Applied forces persist across steps, so the caller must clear them once they have been used.
	 */
	public final void clearForces() {
		this.forceX = 0.0f;
		this.forceY = 0.0f;
		this.torque = 0.0f;
	}
	
	/**
	 * With b true only a second-order Taylor update of pose and rates is done from the current
	 * accelerations, with no input and no wheel or steering change. Otherwise input flags update
	 * steering, throttle and brake first, then one RK4 step moves state[0..9] and wheel spin
	 * follows from ground speed. The tilt clamp runs on both paths.
	 */
	private void step(final float n, final boolean b) {
		if (b) {
			this.computeDerivatives(this.state, this.accel);
			final float n2 = 0.5f * n * n;
			final float[] state = this.state;
			final int n3 = 3;
			state[n3] += n * this.state[8] + n2 * this.accel[3];
			final float[] state2 = this.state;
			final int n4 = 4;
			state2[n4] += n * this.state[9] + n2 * this.accel[4];
			final float[] state3 = this.state;
			final int n5 = 8;
			state3[n5] += n * this.accel[3];
			final float[] state4 = this.state;
			final int n6 = 9;
			state4[n6] += n * this.accel[4];
			final float[] state5 = this.state;
			final int n7 = 0;
			state5[n7] += n * this.state[5] + n2 * this.accel[0];
			final float[] state6 = this.state;
			final int n8 = 1;
			state6[n8] += n * this.state[6] + n2 * this.accel[1];
			final float[] state7 = this.state;
			final int n9 = 2;
			state7[n9] += n * this.state[7] + n2 * this.accel[2];
			this.state[5] += n * this.accel[0];
			this.state[6] += n * this.accel[1];
			this.state[7] += n * this.accel[2];
		} else {
			if (this.destroyed) {
				this.damp(n);
				this.applyBrake(n);
			} else if (matchesInputMask(0, this.inputFlags)) {
				this.damp(n);
			} else {
				if (matchesInputMask(1, this.inputFlags)) {
					final float n10 = this.state[12];
					// Steering is capped at 0.62831855 in either direction; the rate comes from
					// computeSteerLimit.
					if (n10 < 0.62831855f) {
						final float computeSteerLimit = this.computeSteerLimit();
						final float[] state8 = this.state;
						final int n11 = 12;
						final float min = Math.min(n10 + computeSteerLimit * n, 0.62831855f);
						state8[n11] = min;
					}
				} else if (matchesInputMask(2, this.inputFlags)) {
					final float n12 = this.state[12];
					if (n12 > -0.62831855f) {
						final float computeSteerLimit2 = this.computeSteerLimit();
						final float[] state9 = this.state;
						final int n13 = 12;
						final float max = Math.max(n12 - computeSteerLimit2 * n, -0.62831855f);
						state9[n13] = max;
					}
				} else {
					this.recenterSteering(n);
				}
				if (matchesInputMask(16, this.inputFlags)) {
					this.applyBrake(n);
				} else if (matchesInputMask(8, this.inputFlags)) {
					// forwardVelocity was left by the last derivative evaluation of the previous
					// step. Below 0.5 the throttle goes negative to reverse, down to -35; at
					// higher speed the throttle bleeds away and brake mode 70 adds a drag term in
					// computeDerivatives.
					if (this.forwardVelocity < 0.5f) {
						final float[] state10 = this.state;
						final int n14 = 13;
						state10[n14] -= 50.0f * n;
						if (this.state[13] < -35.0f) {
							this.state[13] = -35.0f;
						}
						this.state[14] = 0.0f;
					} else {
						final float[] state11 = this.state;
						final int n15 = 13;
						state11[n15] -= 150.0f * n;
						if (this.state[13] < 0.0f) {
							this.state[13] = 0.0f;
						}
						this.state[14] = 70.0f;
					}
				} else if (matchesInputMask(4, this.inputFlags)) {
					// Throttle grows only while under 100, so it can overshoot: 99 plus 50 * 0.25
					// reaches 111.5.
					if (this.state[13] < 100.0f) {
						final float[] state12 = this.state;
						final int n16 = 13;
						state12[n16] += 50.0f * n;
					}
					this.state[14] = 0.0f;
				} else {
					this.decayThrottle(n);
				}
			}
			// Fourth-order Runge-Kutta integration of the dynamic state
			this.computeDerivative(this.state, this.stage1, null, n);
			this.computeDerivative(this.state, this.stage2, this.stage1, n * 0.5f);
			this.computeDerivative(this.state, this.stage3, this.stage2, n * 0.5f);
			this.computeDerivative(this.state, this.stage4, this.stage3, n);
			for (int i = 0; i < 10; ++i) {
				this.stateDelta[i] = (this.stage1[i] + 2.0f * (this.stage2[i] + this.stage3[i]) + this.stage4[i]) / 6.0f;
			}
			// Only the first ten entries change; entries 10 to 14 are carried over unchanged.
			integrateState(this.state, this.state, this.stateDelta, n);
			// Front wheel spin uses ground speed along heading plus steering, divided by
			// wheelHeight as the rolling radius.
			final float n17 = this.state[12] + this.state[0];
			final float n18 = (this.state[8] * (float) Math.sin(n17) + this.state[9] * (float) Math.cos(n17)) * n;
			final float[] state13 = this.state;
			final int n19 = 10;
			state13[n19] += MathUtil.normalizeAngle(n18 / this.wheelHeight);
			// Brake mode -1 leaves the rear wheels' spin angle unchanged.
			if (this.state[14] >= 0.0f) {
				final float n20 = this.state[0];
				final float n21 = (this.state[8] * (float) Math.sin(n20) + this.state[9] * (float) Math.cos(n20)) * n;
				final float[] state14 = this.state;
				final int n22 = 11;
				state14[n22] += MathUtil.normalizeAngle(n21 / this.wheelHeight);
			}
		}
		if (this.state[1] > Vehicle.MAX_ROLL_ANGLE || this.state[1] < -Vehicle.MAX_ROLL_ANGLE) {
			this.state[1] = MathUtil.clampFloat(this.state[1], Vehicle.MAX_ROLL_ANGLE);
			this.state[6] = 0.0f;
		}
		if (this.state[2] > Vehicle.MAX_PITCH_ANGLE || this.state[2] < -Vehicle.MAX_PITCH_ANGLE) {
			this.state[2] = MathUtil.clampFloat(this.state[2], Vehicle.MAX_PITCH_ANGLE);
			this.state[7] = 0.0f;
		}
	}
	
	/**
	 * Writes base plus delta * n for the first delta.length entries and copies the rest of base
	 * unchanged. The output may be the same array as base.
	 */
	private static final void integrateState(final float[] array, final float[] array2, final float[] array3, final float n) {
		int n2;
		for (n2 = 0; n2 < array3.length; ++n2) {
			array[n2] = array2[n2] + array3[n2] * n;
		}
		System.arraycopy(array2, n2, array, n2, array.length - array3.length);
	}
	
	/**
	 * With no previous stage the slope is taken at array itself; otherwise at array + prev * n in
	 * tempState. The first five outputs are the evaluated state's rates and the last five its
	 * accelerations.
	 */
	private void computeDerivative(final float[] array, final float[] array2, final float[] array3, final float n) {
		if (array3 == null) {
			this.computeDerivatives(array, this.accel);
			array2[0] = array[5];
			array2[1] = array[6];
			array2[2] = array[7];
			array2[3] = array[8];
			array2[4] = array[9];
		} else {
			integrateState(this.tempState, array, array3, n);
			this.computeDerivatives(this.tempState, this.accel);
			array2[0] = this.tempState[5];
			array2[1] = this.tempState[6];
			array2[2] = this.tempState[7];
			array2[3] = this.tempState[8];
			array2[4] = this.tempState[9];
		}
		System.arraycopy(this.accel, 0, array2, 5, 5);
	}
	
	/**
	 * Computes accelerations for the state in array. It also overwrites the forwardVelocity field,
	 * which step later reads to decide between reverse and braking. Values within EPSILON are
	 * flushed to zero to avoid denormal drift.
	 */
	private void computeDerivatives(final float[] array, final float[] array2) {
		// Forward speed is along (sin, cos) and lateral speed n along (cos, -sin).
		final float sin = (float) Math.sin(array[0]);
		final float cos = (float) Math.cos(array[0]);
		this.forwardVelocity = cos * array[9] + sin * array[8];
		float n = -sin * array[9] + cos * array[8];
		if (this.forwardVelocity > -Vehicle.EPSILON && this.forwardVelocity < Vehicle.EPSILON) {
			this.forwardVelocity = 0.0f;
		}
		if (n > -Vehicle.EPSILON && n < Vehicle.EPSILON) {
			n = 0.0f;
		}
		// Yaw rate times axle distance gives the extra sideways speed at the front and rear axles.
		final float n2 = this.frontAxleDist * array[5];
		final float n3 = this.rearAxleDist * array[5];
		final float abs = Math.abs(this.forwardVelocity);
		final float n4 = array[12];
		final float sin2 = (float) Math.sin(n4);
		final float cos2 = (float) Math.cos(n4);
		final float n5 = n + n2;
		// Velocity at the front axle rotated into the steered wheel frame: n6 is along the wheel
		// and n7 across it.
		final float n6 = cos2 * this.forwardVelocity + sin2 * n5;
		final float n7 = -sin2 * this.forwardVelocity + cos2 * n5;
		final float abs2 = Math.abs(n6);
		float n8;
		// Below 0.5 along the wheel, slip is a linear dampingGain term instead of atan2, which
		// would swing sharply near zero speed.
		if (abs2 < 0.5f) {
			n8 = this.dampingGain * n7;
		} else {
			n8 = MathUtil.atan2(n7, abs2);
		}
		float n9;
		if (abs < 0.5f) {
			n9 = this.dampingGain * (n - n3);
		} else {
			n9 = MathUtil.atan2(n - n3, abs);
		}
		// Tyre force is 2 * clamp(gain * slip) * gravityForce. With the default tuning and a slip
		// of 0.5, 2 * -0.5 * 4900 gives -4900 at the front.
		final float n10 = 2.0f * MathUtil.clampFloat(this.forwardGain * n8, this.forceLimit) * this.gravityForce;
		final float n11 = 2.0f * MathUtil.clampFloat(this.lateralGain * n9, this.forceLimit) * this.gravityForce;
		float n12;
		// In brake mode the force opposes motion at 0.5 * forceLimit * gravityForce. Below speed
		// 0.5 it scales linearly with speed, so a stopped vehicle gets no force.
		if (array[14] < 0.0f) {
			if (abs > 0.5f) {
				n12 = -0.5f * this.forceLimit * this.gravityForce * MathUtil.sign(this.forwardVelocity);
			} else {
				n12 = -0.5f * this.forceLimit * this.gravityForce * this.forwardVelocity / 0.5f;
			}
		} else {
			// Drive is throttle times power, plus a drag proportional to brake mode 70 during
			// reverse input.
			n12 = 0.1f * this.forceLimit * this.power * array[13] - 30.0f * this.forceLimit * array[14] * MathUtil.sign(this.forwardVelocity);
		}
		// Linear plus quadratic drag along the body and quadratic drag sideways.
		final float n13 = -(30.0f * this.forwardVelocity + 5.0f * this.forwardVelocity * abs);
		final float n14 = -(5.0f * n * Math.abs(n));
		final float n15 = -sin2 * n10 + n12 + n13;
		final float n16 = cos2 * n10 + n11 + n14;
		// External body-frame forces are added to the tyre and drag totals.
		final float n17 = n15 + (cos * this.forceY + sin * this.forceX);
		final float n18 = n16 + (-sin * this.forceY + cos * this.forceX);
		final float n19 = this.torque + this.frontAxleDist * cos2 * n10 - this.rearAxleDist * n11;
		final float n20 = n17 / this.mass;
		final float n21 = n18 / this.mass;
		array2[0] = n19 / this.yawInertia;
		array2[3] = cos * n21 + sin * n20;
		array2[4] = -sin * n21 + cos * n20;
		// Each tilt accelerates from body force times centre height, a spring on the angle (15500)
		// and a damper on its rate (3000), divided by the matching inertia.
		array2[2] = (n18 * this.centerHeight - array[2] * 15500.0f * this.halfLength - array[7] * 3000.0f) / this.pitchInertia;
		array2[1] = (n17 * this.centerHeight - array[1] * 15500.0f * this.frontAxleDist - array[6] * 3000.0f) / this.rollInertia;
		for (int i = 0; i < array2.length; ++i) {
			if (array2[i] > -Vehicle.EPSILON && array2[i] < Vehicle.EPSILON) {
				array2[i] = 0.0f;
			}
		}
	}
	
	/**
	 * Rigid-body velocity of world point (n, n2): the centre velocity plus the yaw-rate
	 * contribution of its offset.
	 */
	public final void getPointVelocity(final float n, final float n2, final float[] array) {
		array[0] = this.state[8] + this.state[5] * (n2 - this.state[4]);
		array[1] = this.state[9] - this.state[5] * (n - this.state[3]);
	}
	
	public final float getForwardSpeed() {
		return (float) Math.cos(this.state[0]) * this.state[9] + (float) Math.sin(this.state[0]) * this.state[8];
	}
	
	public final float getThrottle() {
		return this.state[13];
	}
	
	/**
	 * Passes the target's offset along (cos, -sin) first and along (sin, cos) second to
	 * MathUtil.atan2.
	 */
	public final float getRelativeAngle(final float n, final float n2) {
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float n3 = n - this.state[3];
		final float n4 = n2 - this.state[4];
		return MathUtil.atan2(n3 * cos - n4 * sin, n3 * sin + n4 * cos);
	}
	
	public final void setFieldOfView(final float fieldOfView) {
		this.fieldOfView = fieldOfView;
	}
	
	/**
	 * The point must be ahead (positive forward offset) and within the fieldOfView tangent. With
	 * the default tan 60 of about 1.732, forward 10 and lateral 15 give 1.5 and pass.
	 */
	public final boolean isInView(final float n, final float n2) {
		final float fieldOfView = this.fieldOfView;
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float n3 = n - this.state[3];
		final float n4 = n2 - this.state[4];
		final float n5 = n3 * sin + n4 * cos;
		return n5 > 0.0f && Math.abs((n3 * cos - n4 * sin) / n5) < fieldOfView;
	}
	
	/**
	 * (n, n2) is the world point of contact. (n3, n4) is an impulse applied to velocity and yaw
	 * rate at once. (forceX, forceY) is added to the persistent force and torque read during
	 * integration.
	 */
	public final void applyImpulse(final float n, final float n2, final float n3, final float n4, final float forceX, final float forceY) {
		final float n5 = n - this.state[3];
		final float n6 = n2 - this.state[4];
		final float[] state = this.state;
		final int n7 = 8;
		state[n7] += n3 / this.mass;
		final float[] state2 = this.state;
		final int n8 = 9;
		state2[n8] += n4 / this.mass;
		this.state[5] += (n6 * n3 - n5 * n4) / this.yawInertia;
		this.forceX += forceX;
		this.forceY += forceY;
		this.torque += n6 * forceX - n5 * forceY;
	}
	
	/**
	 * n4 and n5 give the hit direction in world axes and are rotated into body axes; n is the
	 * amount, and n2 and n3 are not read. The dominant axis is always flagged, and the other axis
	 * is flagged too when at least 30% as large. A direction of (0, 0) yields flag 8 only.
	 */
	public final void addDamage(final float n, final float n2, final float n3, final float n4, final float n5) {
		final float sin = (float) Math.sin(this.state[0]);
		final float cos = (float) Math.cos(this.state[0]);
		final float n6 = n4 * cos - n5 * sin;
		final float n7 = n4 * sin + n5 * cos;
		final float abs = Math.abs(n6);
		final float abs2 = Math.abs(n7);
		boolean b = false;
		boolean b2 = false;
		if (abs >= abs2) {
			b = true;
			if (abs * 0.3f < abs2) {
				b2 = true;
			}
		} else {
			b2 = true;
			if (abs > abs2 * 0.3f) {
				b = true;
			}
		}
		int n8 = 0;
		if (b) {
			if (n6 < 0.0f) {
				n8|= 0x4;
			} else {
				n8|= 0x8;
			}
		}
		if (b2) {
			if (n7 > 0.0f) {
				n8|= 0x2;
			} else {
				n8|= 0x1;
			}
		}
		int n9;
		float n10;
		// Flag 1 alone hits part 0 and flag 2 alone hits part 1; either mixed with a length-axis
		// flag hits part 4 at 80% rate. Otherwise flag 4 hits part 2 and flag 8 part 3.
		if ((n8 & 0x1) != 0x0) {
			if ((n8 & 0xFFFFFFFE) == 0x0) {
				n9 = 0;
				n10 = this.frontDamageRate;
			} else {
				n9 = 4;
				n10 = this.frontDamageRateHard;
			}
		} else if ((n8 & 0x2) != 0x0) {
			if ((n8 & 0xFFFFFFFD) == 0x0) {
				n9 = 1;
				n10 = this.sideDamageRate;
			} else {
				n9 = 4;
				n10 = this.sideDamageRateHard;
			}
		} else {
			if ((n8 & 0x4) != 0x0) {
				n9 = 2;
			} else {
				n9 = 3;
			}
			n10 = this.damageUnit;
		}
		final float[] partDamage = this.partDamage;
		final int n11 = n9;
		// For example n = 1000 with flag 1 alone adds 0.0022222223 * 0.1 * 1000, about 0.222.
		partDamage[n11] += 0.0022222223f * n10 * n;
		this.hitFlags |= n8;
	}
	
	/**
	 * Sum of the five parts over 500, so 100 in every part gives 1.0, and update destroys above a
	 * sum of 400. b caps the result at 1.
	 */
	public final float getDamageRatio(final boolean b) {
		float n = 0.0f;
		for (int i = 0; i < 5; ++i) {
			n += this.partDamage[i];
		}
		final float n2 = n / 500.0f;
		if (b) {
			return Math.min(n2, 1.0f);
		}
		return n2;
	}
	
	public final float getDisplayedDamage() {
		return this.displayedDamage;
	}
	
	/**
	 * destroyTime is kept if it was already set, so a time from destroyAt or readState wins over
	 * the local clock.
	 */
	private synchronized void destroy() {
		this.destroyed = true;
		if (this.destroyTime < 0.0f) {
			this.destroyTime = this.time;
		}
	}
	
	/**
	 * A negative argument makes destroy record the current time instead.
	 */
	public final void destroyAt(final float destroyTime) {
		this.destroyTime = destroyTime;
		this.destroy();
	}
	
	public final float getDestroyTime() {
		return this.destroyTime;
	}
	
	public final synchronized boolean isDestroyed() {
		return this.destroyed;
	}
	
	/**
	 * n is a distance level and n2 a view direction in degrees; b draws into the shadow transform
	 * with the shadow texture. Below 15 the parts are drawn back to front in an order chosen by
	 * the view angle relative to heading, split at 90, 0 and -90. At 15 or more a single figure
	 * stands in: partFigures[1] below 30, otherwise [2].
	 */
	private final void drawVehicle(final Graphics3D graphics3D, final AffineTrans affineTrans, final float n, final float n2, final boolean b) {
		final float degToRad = MathUtil.degToRad(n2);
		final float radToDeg = MathUtil.radToDeg(MathUtil.normalizeAngle(degToRad - this.state[0]));
		if (n < 15.0f) {
			if (!b) {
				this.drawFigure(graphics3D, this.partFigures[3], affineTrans, false);
			}
			if (radToDeg >= 90.0f) {
				this.drawDamagePart(graphics3D, 2, affineTrans, b);
				this.drawDamagePart(graphics3D, 1, affineTrans, b);
				this.drawFigure(graphics3D, this.partFigures[0], affineTrans, b);
				this.drawDamagePart(graphics3D, 0, affineTrans, b);
				if (!b) {
					this.drawDestruction(graphics3D);
				}
				this.drawDamagePart(graphics3D, 3, affineTrans, b);
			} else if (radToDeg >= 0.0f) {
				this.drawDamagePart(graphics3D, 2, affineTrans, b);
				this.drawDamagePart(graphics3D, 0, affineTrans, b);
				if (!b) {
					this.drawDestruction(graphics3D);
				}
				this.drawFigure(graphics3D, this.partFigures[0], affineTrans, b);
				this.drawDamagePart(graphics3D, 1, affineTrans, b);
				this.drawDamagePart(graphics3D, 3, affineTrans, b);
			} else if (radToDeg >= -90.0f) {
				this.drawDamagePart(graphics3D, 3, affineTrans, b);
				this.drawDamagePart(graphics3D, 0, affineTrans, b);
				if (!b) {
					this.drawDestruction(graphics3D);
				}
				this.drawFigure(graphics3D, this.partFigures[0], affineTrans, b);
				this.drawDamagePart(graphics3D, 1, affineTrans, b);
				this.drawDamagePart(graphics3D, 2, affineTrans, b);
			} else {
				this.drawDamagePart(graphics3D, 3, affineTrans, b);
				this.drawDamagePart(graphics3D, 1, affineTrans, b);
				this.drawFigure(graphics3D, this.partFigures[0], affineTrans, b);
				this.drawDamagePart(graphics3D, 0, affineTrans, b);
				if (!b) {
					this.drawDestruction(graphics3D);
				}
				this.drawDamagePart(graphics3D, 2, affineTrans, b);
			}
		} else {
			if (radToDeg < 90.0f && radToDeg > -90.0f) {
				if (!b) {
					this.drawDestruction(graphics3D);
				}
				this.drawFigure(graphics3D, this.partFigures[(n < 30.0f) ? 1 : 2], affineTrans, b);
			} else {
				this.drawFigure(graphics3D, this.partFigures[(n < 30.0f) ? 1 : 2], affineTrans, b);
				if (!b) {
					this.drawDestruction(graphics3D);
				}
			}
		}
	}
	
	/**
	 * The level is damageLevels * damage / 100, truncated and capped at the top level. With 4
	 * levels, damage 60 gives 2.4, so figure part * 4 + 2.
	 */
	private final void drawDamagePart(final Graphics3D graphics3D, final int n, final AffineTrans affineTrans, final boolean b) {
		final int n2;
		final int min = Math.min(n2 = (int) (this.damageLevels * this.partDamage[n] / 100.0f), this.damageLevels - 1);
		this.drawFigure(graphics3D, this.damageFigures[n * this.damageLevels + min], affineTrans, b);
	}
	
	/**
	 * The shared figure is retextured on every draw, and flushed right after.
	 */
	private final void drawFigure(final Graphics3D graphics3D, final Figure figure, final AffineTrans affineTrans, final boolean b) {
		figure.setTexture(b ? this.shadowTexture : this.paintTexture);
		Renderer3D.drawFigure(graphics3D, figure, affineTrans);
		graphics3D.flush();
	}
	
	/**
	 * Builds worldTrans as translation times heading rotation, and snapshots it into modelTrans
	 * for the destruction effect. It draws a shadow below distance 30, wheels below 15, then the
	 * body with the tilt rotations added. The wheels are drawn before tilt is applied, so they
	 * stay level.
	 */
	public final void render(final Graphics3D graphics3D, final float n, final float n2) {
		this.worldTrans.setIdentity();
		this.worldTrans.m03 = Renderer3D.toFixed(this.state[3]);
		this.worldTrans.m23 = Renderer3D.toFixed(this.state[4]);
		this.tempTrans.setIdentity();
		// 11.377778 is 4096 / 360, so a full turn is 4096 units and 2048 below is a half turn.
		this.tempTrans.rotationY((int) (11.377778f * MathUtil.radToDeg(this.state[0])));
		this.worldTrans.mul(this.tempTrans);
		this.modelTrans.set(this.worldTrans);
		if (n < 30.0f) {
			this.shadowTrans.set(this.worldTrans);
			if (Vehicle.dynamicShadows && n < 15.0f) {
				this.tempTrans.setIdentity();
				// Lifts the copy slightly, then zeroes the Y scale so the model is flattened onto
				// the ground.
				this.tempTrans.m13 = Renderer3D.toFixed(0.03f);
				this.shadowTrans.mul(this.tempTrans);
				this.tempTrans.setIdentity();
				this.tempTrans.m11 = 0;
				this.shadowTrans.mul(this.tempTrans);
				this.drawVehicle(graphics3D, this.shadowTrans, n, 0.0f, true);
			} else {
				// Farther vehicles, or those with dynamic shadows off, get the flat quad built in
				// the constructor.
				Renderer3D.drawTextured(graphics3D, null, this.shadowVertices, this.shadowTrans, false);
				graphics3D.flush();
			}
		}
		if (n < 15.0f) {
			final AffineTrans worldTrans = this.worldTrans;
			final boolean b = n < 10.0f;
			final boolean b2 = n < 15.0f;
			// Spin is drawn below 10 and steering below 15; the two branches place the four wheels
			// at track and axle offsets.
			this.wheelFigure.setTexture(this.locked ? this.paintTexture : this.wheelTexture);
			this.partTrans.set(worldTrans);
			this.tempTrans.setIdentity();
			this.tempTrans.m03 = Renderer3D.toFixed(this.rearTrack);
			this.tempTrans.m13 = Renderer3D.toFixed(this.wheelHeight);
			this.tempTrans.m23 = Renderer3D.toFixed(-this.rearAxleDist);
			this.partTrans.mul(this.tempTrans);
			float radToDeg = 0.0f;
			if (b) {
				radToDeg = MathUtil.radToDeg(this.state[11]);
				this.tempTrans.setIdentity();
				this.tempTrans.rotationX((int) (11.377778f * radToDeg));
				this.partTrans.mul(this.tempTrans);
			}
			Renderer3D.drawFigure(graphics3D, this.wheelFigure, this.partTrans);
			this.partTrans.set(worldTrans);
			this.tempTrans.setIdentity();
			this.tempTrans.m03 = Renderer3D.toFixed(-this.rearTrack);
			this.tempTrans.m13 = Renderer3D.toFixed(this.wheelHeight);
			this.tempTrans.m23 = Renderer3D.toFixed(-this.rearAxleDist);
			this.partTrans.mul(this.tempTrans);
			this.tempTrans.setIdentity();
			// Wheels on the negative-track side are turned half a turn and spin the other way, so
			// the same figure faces outward.
			this.tempTrans.rotationY(2048);
			this.partTrans.mul(this.tempTrans);
			if (b) {
				this.tempTrans.setIdentity();
				this.tempTrans.rotationX((int) (11.377778f * -radToDeg));
				this.partTrans.mul(this.tempTrans);
			}
			Renderer3D.drawFigure(graphics3D, this.wheelFigure, this.partTrans);
			final float radToDeg2 = MathUtil.radToDeg(this.state[12]);
			this.partTrans.set(worldTrans);
			this.tempTrans.setIdentity();
			this.tempTrans.m03 = Renderer3D.toFixed(this.frontTrack);
			this.tempTrans.m13 = Renderer3D.toFixed(this.wheelHeight);
			this.tempTrans.m23 = Renderer3D.toFixed(this.frontAxleDist);
			this.partTrans.mul(this.tempTrans);
			if (b2) {
				this.tempTrans.setIdentity();
				this.tempTrans.rotationY((int) (11.377778f * radToDeg2));
				this.partTrans.mul(this.tempTrans);
			}
			if (b) {
				radToDeg = MathUtil.radToDeg(this.state[10]);
				this.tempTrans.setIdentity();
				this.tempTrans.rotationX((int) (11.377778f * radToDeg));
				this.partTrans.mul(this.tempTrans);
			}
			Renderer3D.drawFigure(graphics3D, this.wheelFigure, this.partTrans);
			this.partTrans.set(worldTrans);
			this.tempTrans.setIdentity();
			this.tempTrans.m03 = Renderer3D.toFixed(-this.frontTrack);
			this.tempTrans.m13 = Renderer3D.toFixed(this.wheelHeight);
			this.tempTrans.m23 = Renderer3D.toFixed(this.frontAxleDist);
			this.partTrans.mul(this.tempTrans);
			this.tempTrans.setIdentity();
			if (b2) {
				this.tempTrans.rotationY((int) (11.377778f * (radToDeg2 + 180.0f)));
			} else {
				this.tempTrans.rotationY(2048);
			}
			this.partTrans.mul(this.tempTrans);
			if (b) {
				this.tempTrans.setIdentity();
				this.tempTrans.rotationX((int) (11.377778f * -radToDeg));
				this.partTrans.mul(this.tempTrans);
			}
			Renderer3D.drawFigure(graphics3D, this.wheelFigure, this.partTrans);
		}
		// Tilt under 0.1 degree is skipped.
		final float radToDeg3 = MathUtil.radToDeg(-this.state[1]);
		if (radToDeg3 > 0.1f || radToDeg3 < -0.1f) {
			this.tempTrans.setIdentity();
			this.tempTrans.rotationX((int) (11.377778f * radToDeg3));
			this.worldTrans.mul(this.tempTrans);
		}
		final float radToDeg4 = MathUtil.radToDeg(this.state[2]);
		if (radToDeg4 > 0.1f || radToDeg4 < -0.1f) {
			this.tempTrans.setIdentity();
			this.tempTrans.rotationZ((int) (11.377778f * radToDeg4));
			this.worldTrans.mul(this.tempTrans);
		}
		this.drawVehicle(graphics3D, this.worldTrans, n, n2, false);
	}
	
	/**
	 * Offsets modelTrans to body height and then chooses the effect frame from time since
	 * destruction. Once effect set 0 reports a frame above 0, set 1 is used, with a jitter seeded
	 * from that time so the same time gives the same offset. The final rotation by minus heading
	 * cancels the body rotation already in modelTrans.
	 */
	private void drawDestruction(final Graphics3D graphics3D) {
		if (this.isDestroyed()) {
			this.tempTrans.setIdentity();
			this.tempTrans.m13 = Renderer3D.toFixed(this.centerHeight);
			this.tempTrans.m23 = Renderer3D.toFixed(this.halfWidth - 1.0f);
			this.modelTrans.mul(this.tempTrans);
			final float n = this.time - this.destroyTime;
			AnimatedSprite3D effectSet = GameAssets.getEffectSet(0);
			if (effectSet.getFrameAt(n) > 0) {
				effectSet = GameAssets.getEffectSet(1);
				this.random.setSeed((long) (n * 1000.0f));
				this.tempTrans.setIdentity();
				this.tempTrans.m03 = Renderer3D.toFixed((this.random.nextFloat() - 0.5f) * 0.3f);
				this.tempTrans.m23 = Renderer3D.toFixed((this.random.nextFloat() - 0.5f) * 0.3f);
				this.modelTrans.mul(this.tempTrans);
			}
			this.tempTrans.setIdentity();
			this.tempTrans.rotationY((int) (11.377778f * MathUtil.radToDeg(-this.state[0])));
			this.modelTrans.mul(this.tempTrans);
			effectSet.render(graphics3D, this.modelTrans, n);
		}
		graphics3D.flush();
	}
	
	@Override
	public final int getType() {
		return 1;
	}
	
	/**
	 * 1/mass and 1/yawInertia for impulse solvers.
	 */
	public final float getInverseMass() {
		return 1.0f / this.mass;
	}
	
	public final float getInverseInertia() {
		return 1.0f / this.yawInertia;
	}
	
	public final float getX() {
		return this.state[3];
	}
	
	public final float getZ() {
		return this.state[4];
	}
	
	public final float getBoundingRadius() {
		return this.radius;
	}
	
	/**
	 * Translational plus yaw energy only; the tilt rates are left out.
	 */
	public final float getKineticEnergy() {
		return 0.5f * (this.mass * (this.state[8] * this.state[8] + this.state[9] * this.state[9]) + this.yawInertia * this.state[5] * this.state[5]);
	}
	
	public final float distanceTo(final float n, final float n2) {
		final float n3 = this.state[3] - n;
		final float n4 = this.state[4] - n2;
		return (float) Math.sqrt(n3 * n3 + n4 * n4);
	}
	
	/**
	 * Fixed restitution of 0.5 for every vehicle.
	 */
	public final float getRestitution() {
		return 0.5f;
	}
	
	public final float getHeading() {
		return this.state[0];
	}
	
	/**
	 * Writes eleven state values, five damage values and an int destroy time in milliseconds, or
	 * -1 while alive. The rates in state[5..7] and brake mode are not sent. readState must read in
	 * exactly this order.
	 */
	public final void writeState(final int[] array, final byte[] array2) {
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[0]));
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[1]));
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[2]));
		MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.state[3]));
		MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.state[4]));
		MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.state[8]));
		MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.state[9]));
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[10]));
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[11]));
		MathUtil.writeShort(array2, array, MathUtil.toShortAngle(this.state[12]));
		MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.state[13]));
		for (int i = 0; i < 5; ++i) {
			MathUtil.writeShort(array2, array, MathUtil.toShortFixed(this.partDamage[i]));
		}
		MathUtil.writeInt(array2, array, this.destroyed ? ((int) (this.destroyTime * 1000.0f)) : -1);
	}
	
	public final void readState(final int[] array, final byte[] array2) {
		this.state[0] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[1] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[2] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[3] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		this.state[4] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		this.state[8] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		this.state[9] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		this.state[10] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[11] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[12] = MathUtil.fromShortAngle(MathUtil.readShort(array2, array));
		this.state[13] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		for (int i = 0; i < 5; ++i) {
			this.partDamage[i] = MathUtil.fromShortFixed(MathUtil.readShort(array2, array));
		}
		final int int1 = MathUtil.readInt(array2, array);
		// A remote destroy time is adopted only while not destroyed locally and only when
		// positive, so 0 and -1 are ignored. Destruction itself follows when update sees the
		// received damage.
		if (!this.destroyed && int1 > 0) {
			this.destroyTime = int1 / 1000.0f;
		}
	}
}
