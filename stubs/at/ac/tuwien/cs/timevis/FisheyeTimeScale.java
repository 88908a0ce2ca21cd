/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis;

/**
 * A time scale with a fisheye distortion around the centre of the display:
 * the middle of the interval gets more pixels, the borders fewer. A distortion
 * of 0 is the linear scale.
 */
public class FisheyeTimeScale extends AdvancedTimeScale {

	private double distortion = 0;
	private boolean adjustDateRangeOnResize = false;

	public FisheyeTimeScale(long start, long end, int displayWidth) {
		super(start, end, displayWidth);
	}

	/**
	 * @param adjust true to keep the milliseconds per pixel on a resize and move
	 *            the end of the interval, false to keep the interval
	 */
	public void setAdjustDateRangeOnResize(boolean adjust) {
		adjustDateRangeOnResize = adjust;
	}

	@Override
	public void setDisplayWidth(int width) {
		if (adjustDateRangeOnResize && displayWidth > 0 && width > 0)
			end = start + getMillisPerPixel() * width;
		super.setDisplayWidth(width);
	}

	public double getDistortion() {
		return distortion;
	}

	public void setDistortion(double distortion) {
		this.distortion = distortion;
		fireStateChanged();
	}

	/** Sarkar and Brown's graphical fisheye, applied on either side of the centre */
	@Override
	protected double toFraction(long millis) {
		double x = 2 * super.toFraction(millis) - 1;
		double d = Math.abs(x);
		return (Math.signum(x) * (distortion + 1) * d / (distortion * d + 1) + 1) / 2;
	}

	@Override
	protected long fromFraction(double fraction) {
		double g = 2 * fraction - 1;
		double d = Math.abs(g);
		return super.fromFraction((Math.signum(g) * d / (distortion + 1 - distortion * d) + 1) / 2);
	}
}
