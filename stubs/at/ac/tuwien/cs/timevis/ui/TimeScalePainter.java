/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.ui;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.TimeZone;

import prefuse.Display;

/**
 * Paints the time grid, a vertical line at each time step, as the background of
 * a display, in screen pixels.
 */
public class TimeScalePainter {

	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;
	private static final long[] STEPS = { MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR,
			2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR, 7 * 24 * HOUR, 28 * 24 * HOUR, 365 * 24 * HOUR };
	private static final Color GRID_COLOR = new Color(225, 225, 225);

	private final Display display;
	private AdvancedTimeScale timeScale;

	public TimeScalePainter(Display display) {
		this.display = display;
	}

	public void setTimeScale(AdvancedTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	public void paint(Graphics2D g) {
		if (timeScale == null)
			return;
		g.setColor(GRID_COLOR);
		for (long t : gridTimes(timeScale, 50))
			g.drawLine(timeScale.getPixelForDate(t), 0, timeScale.getPixelForDate(t), display.getHeight());
	}

	/**
	 * @return the times of the grid lines within the visible interval, at the
	 *         smallest step that leaves at least minPixels between two lines
	 */
	static long[] gridTimes(AdvancedTimeScale ts, int minPixels) {
		double millisPerPixel = (ts.getEnd() - ts.getStart()) / (double) Math.max(ts.getDisplayWidth(), 1);
		long step = STEPS[STEPS.length - 1];
		for (int i = STEPS.length - 1; i >= 0 && STEPS[i] / millisPerPixel >= minPixels; i--)
			step = STEPS[i];
		// align the steps to the local time of day
		long offset = TimeZone.getDefault().getOffset(ts.getStart());
		long first = (long) Math.ceil((ts.getStart() + offset) / (double) step) * step - offset;
		int count = (int) Math.max(0, (ts.getEnd() - first) / step + 1);
		long[] times = new long[count];
		for (int i = 0; i < count; i++)
			times[i] = first + i * step;
		return times;
	}
}
