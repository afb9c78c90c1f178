/*
 * Holds an angle in radians, wrapped into the range 0 to 2π on every construction, turn and set,
 * and measures signed differences to other angles.
 */
package se.privitec.android.bombs;

public class Degree {
	private float d;
	
	public Degree() {
		d = 0;
	}
	public Degree(float dir) {
		d = dir;
		while (d > 2*Math.PI)
			d -= 2*Math.PI;
		while (d < 0)
			d += 2*Math.PI;
	}
	public Degree(float x, float y) {
		d = (float) Math.atan2(y,x);
		while (d > 2*Math.PI)
			d -= 2*Math.PI;
		while (d < 0)
			d += 2*Math.PI;
	}
	public void turn(float angle) {
		d += angle;
		while (d > 2*Math.PI)
			d -= 2*Math.PI;
		while (d < 0)
			d += 2*Math.PI;
	}
	public float diff(Degree d2) {
		return diff(d2.d);
	}
	/**
	 * Returns the shortest signed turn from this angle to d2, within -π to π: going from 0.1 to
	 * 6.2 gives about -0.18.
	 */
	public float diff(float d2) {
		float result = d2-d;
		while (result > Math.PI)
			result -= 2*Math.PI;
		while (result < -Math.PI)
			result += 2*Math.PI;
		return result;
	}
	public float val() {
		return d;
	}
	public void set(float dir) {
		d = dir;
		while (d > 2*Math.PI)
			d -= 2*Math.PI;
		while (d < 0)
			d += 2*Math.PI;
	}
}
