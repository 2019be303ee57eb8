/*
 * Holds one keyframe: six parts with x, y, z each packed into r as r[part*3 + axis], plus bend,
 * spin and bounce. The part setters return this so calls chain, as in new
 * Pose().head(...).rArm(...).
 */
package dev.zalvozo;

import java.util.Arrays;

/**
 * One animation keyframe: x/y/z rotation per part plus whole-body modifiers. NaN marks an
 * unset rotation.
 */
public final class Pose {
	public static final int HEAD = 0, BODY = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5;
	/**
	 * 6 parts × 3 axes; LARM (3) uses r[9], r[10] and r[11].
	 */
	public final float[] r = new float[18];
	public float bend;
	public float spin;
	public float bounce;

	public Pose() {
		// A new pose starts with every rotation unset.
		reset();
	}

	/** Clears all rotations and whole-body modifiers. */
	public void reset() {
		Arrays.fill(r, Float.NaN);
		bend = 0;
		spin = 0;
		bounce = 0;
	}

	public Pose set(int p, float x, float y, float z) {
		r[p * 3] = x;
		r[p * 3 + 1] = y;
		r[p * 3 + 2] = z;
		return this;
	}

	public Pose head(float x, float y, float z) {
		return set(HEAD, x, y, z);
	}

	public Pose body(float x, float y, float z) {
		return set(BODY, x, y, z);
	}

	public Pose rArm(float x, float y, float z) {
		return set(RARM, x, y, z);
	}

	public Pose lArm(float x, float y, float z) {
		return set(LARM, x, y, z);
	}

	public Pose rLeg(float x, float y, float z) {
		return set(RLEG, x, y, z);
	}

	public Pose lLeg(float x, float y, float z) {
		return set(LLEG, x, y, z);
	}
}
