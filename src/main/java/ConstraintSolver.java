/**
 * Resolves collisions by searching for a step length at which touching bodies are only slightly
 * interpenetrating, then applying an impulse at each recorded contact. solveContacts makes up to
 * four passes. A pass that finds a pair too deep halves the back-off and shortens dt. A pass with
 * no touching pair after such a rewind lengthens dt by the halved back-off. Between passes, every
 * body from index 1 on is cast to Vehicle, restored and advanced by the new dt. Contacts recorded
 * in the final pass get a restitution impulse plus a sideways friction force, and lost energy
 * becomes damage and a registered collision. The returned value is the step length finally used.
 */
public final class ConstraintSolver {
	/**
	 * Bit j of entry i marks pair (i, j) as having had a contact recorded in the previous call.
	 */
	private static int[] previousFlags = new int[10];
	/**
	 * Built during this call, then copied into previousFlags and cleared at the end.
	 */
	private static int[] currentFlags = new int[10];

	private static int contactCount;
	/**
	 * Parallel arrays indexed by contact number; contactCount restarts every pass, so only the
	 * last pass's contacts are resolved.
	 */
	private static int[] pairA = new int[11];
	private static int[] pairB = new int[11];
	private static float[] depth = new float[11];
	private static float[] pointX = new float[11];
	private static float[] pointZ = new float[11];
	private static float[] normalX = new float[11];
	private static float[] normalZ = new float[11];
	private static float[] closingSpeed = new float[11];
	private static float[] slidingSpeed = new float[11];

	// Contact data, five floats per contact
	private static float[] scratch = new float[20];
	private static float[] velocityA = new float[2];
	private static float[] velocityB = new float[2];

	/**
	 * out holds depth, point x and z, and normal x and z at offsets 0 to 4.
	 */
	private static final void recordContact(int idxA, int idxB, float[] out, float closing, float sliding) {
		currentFlags[idxA] |= 1 << idxB;

		pairA[contactCount] = idxA;
		pairB[contactCount] = idxB;
		depth[contactCount] = out[0];
		pointX[contactCount] = out[1];
		pointZ[contactCount] = out[2];
		normalX[contactCount] = out[3];
		normalZ[contactCount] = out[4];
		ConstraintSolver.closingSpeed[contactCount] = closing;
		ConstraintSolver.slidingSpeed[contactCount] = sliding;

		contactCount++;
	}

	public static final float solveContacts(Node3D[] bodies, int count, float dt) {
		int attempt = 0;
		// dt is bisected: 0.04 too deep gives backOff 0.02 and dt 0.02; a following pass with no
		// touching pair gives backOff 0.01 and dt 0.03.
		float backOff = dt;
		int didBacktrack = 0;

		while (attempt++ < 4) {
			int hasContacts = 0;
			int allClear = 1;
			contactCount = 0;

			for (int i = 0; i < count - 1 && allClear != 0; i++) {
				Node3D bodyA = bodies[i];

				for (int j = i + 1; j < count; j++) {
					Node3D bodyB = bodies[j];

					if (bodyA.touches(bodyB)) {
						hasContacts = 1;
						int nc = 0;

						if (bodyA.getType() == 0) {
							// A pair whose first body has type 0 is handled as an arena section
							// against a vehicle.
							nc = ((Vehicle) bodyB).collectContacts((ArenaSection) bodyA, scratch);
						} else {
							nc = ((Vehicle) bodyA).collectVehicleContacts((Vehicle) bodyB, false, scratch, 0);
							// Both directions are collected; the second call writes after the
							// first call's contacts, at offset nc × 5.
							nc += ((Vehicle) bodyB).collectVehicleContacts((Vehicle) bodyA, true, scratch, nc * 5);
						}

						if (nc > 0) {
							int off = 5;

							// Depth and point are averaged; the summed normals, at offset 3, go to
							// normalizeVector.
							if (nc >= 2) {
								for (int k = 1; k < nc; k++) {
									scratch[0] += scratch[0 + off];
									scratch[1] += scratch[1 + off];
									scratch[2] += scratch[2 + off];
									scratch[3] += scratch[3 + off];
									scratch[4] += scratch[4 + off];
									off += 5;
								}

								scratch[1] /= nc;
								scratch[2] /= nc;
								scratch[0] /= nc;
								MathUtil.normalizeVector(scratch, 3);
							}

							bodyA.getPointVelocity(scratch[1], scratch[2], velocityA);
							bodyB.getPointVelocity(scratch[1], scratch[2], velocityB);

							float dx = velocityA[0] - velocityB[0];
							float dy = velocityA[1] - velocityB[1];
							// Relative velocity is rotated into the contact frame; closing is the
							// normal component used to judge separation.
							float closing = scratch[3] * dx + scratch[4] * dy;
							float sliding = -scratch[4] * dx + scratch[3] * dy;

							// Only the final pass records whatever it finds. Earlier passes record
							// pairs closing faster than 0.5, and pairs that touched last call,
							// while depth is at most 0.1. A new deeper pair forces a rewind.
							if (attempt >= 4) {
								recordContact(i, j, scratch, closing, sliding);
							} else if (closing > 0.5F) {
								if (scratch[0] <= 0.1F) {
									recordContact(i, j, scratch, closing, sliding);
								} else {
									allClear = 0;
								}
							} else if ((previousFlags[i] & 1 << j) != 0) {
								if (scratch[0] <= 0.1F) {
									recordContact(i, j, scratch, closing, sliding);
								}
							} else if (scratch[0] > 0.1F) {
								allClear = 0;
							}
						} else {
							// Touching with no collected contact also forces a rewind.
							allClear = 0;
						}

						if (allClear == 0) {
							break;
						}
					}
				}
			}

			if (hasContacts != 0) {
				if (allClear != 0) {
					break;
				}

				didBacktrack = 1;
				backOff /= 2.0f;
				dt -= backOff;
			} else {
				if (didBacktrack == 0) {
					break;
				}

				backOff /= 2.0f;
				dt += backOff;
			}

			for (int i = 1; i < count; i++) {
				Vehicle vehicle;
				(vehicle = (Vehicle) bodies[i]).restoreState();
				vehicle.advance(dt, true);
			}
		}

		for (int i = 1; i < count; i++) {
			((Vehicle) bodies[i]).clearForces();
		}

		if (contactCount > 0) {
			for (int ci = 0; ci < contactCount; ci++) {
				int idxA = pairA[ci];
				int idxB = pairB[ci];
				Node3D bodyA = bodies[idxA];
				Node3D bodyB = bodies[idxB];
				float penetration = depth[ci];
				float px = pointX[ci];
				float pz = pointZ[ci];
				float nx = normalX[ci];
				float nz = normalZ[ci];
				// Friction follows the sliding speed along the tangent (-nz, nx), scaled by 1/dt.
				float friction = 5.0F * slidingSpeed[ci];
				float frictionRate = friction / dt;
				float forceX = -frictionRate * nz;
				float forceZ = frictionRate * nx;

				// Clamp the closing speed to a minimum, scaled up by penetration
				float speed = closingSpeed[ci];
				// Small speeds are raised to 0.5, and deep contacts scale that up; e.g. depth 0.3
				// gives 0.5 × 5 × 3 = 7.5.
				if (speed < 0.5F) {
					speed = 0.5F;
					if (penetration > 0.1F) {
						speed *= 5.0F * penetration / 0.1F;
					}
				}

				// Mass matrix components
				float armA = (px - bodyA.getX()) * nz - (pz - bodyA.getZ()) * nx;
				float turnA = armA * (armA * bodyA.getInverseInertia());
				float armB = (px - bodyB.getX()) * nz - (pz - bodyB.getZ()) * nx;
				float turnB = armB * (armB * bodyB.getInverseInertia());

				// Impulse magnitude
				float numerator = (1.0F + (bodyA.getRestitution() + bodyB.getRestitution()) / 2.0F) * speed;
				float denominator = bodyA.getInverseMass() + bodyB.getInverseMass() + turnA + turnB;
				float impulse = numerator / denominator;

				// Computed impulse
				float impulseX = impulse * nx;
				float impulseZ = impulse * nz;

				// Sum before the impulses are applied
				float energyBefore = bodyA.getKineticEnergy() + bodyB.getKineticEnergy();

				// Apply linear/angular impulses
				bodyA.applyImpulse(px, pz, -impulseX, -impulseZ, -forceX, -forceZ);
				bodyB.applyImpulse(px, pz, impulseX, impulseZ, forceX, forceZ);

				// Amount lost by the impulses
				float energyLost = energyBefore - (bodyA.getKineticEnergy() + bodyB.getKineticEnergy());
				// Only energy actually removed causes damage, split equally between both bodies.
				if (energyLost > 0.0F) {
					bodyA.addDamage(energyLost * 0.50F, px, pz, -impulseX, -impulseZ);
					bodyB.addDamage(energyLost * 0.50F, px, pz, impulseX, impulseZ);
					SceneManager.registerCollision(idxA, idxB, px, pz, -0.2F, energyLost);
				}
			}
		}

		System.arraycopy(currentFlags, 0, previousFlags, 0, currentFlags.length);

		int ii = 0;
		while (ii < currentFlags.length) {
			currentFlags[ii++] = 0;
		}

		return dt;
	}
}
