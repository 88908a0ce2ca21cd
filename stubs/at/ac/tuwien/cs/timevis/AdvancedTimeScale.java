/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Maps the visible time interval linearly onto the pixels 0 .. displayWidth of a
 * display. Every change of the interval or the width is reported to the change
 * listeners.
 */
public class AdvancedTimeScale {

	private final EventListenerList listeners = new EventListenerList();

	/** visible interval in milliseconds, kept as double so that zoom and pan can be undone exactly */
	protected double start;
	protected double end;
	protected int displayWidth;

	public AdvancedTimeScale(long start, long end, int displayWidth) {
		this.start = start;
		this.end = end;
		this.displayWidth = displayWidth;
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
		fireStateChanged();
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public long getStart() {
		return Math.round(start);
	}

	public long getEnd() {
		return Math.round(end);
	}

	/** milliseconds shown by one pixel (at the undistorted scale) */
	protected double getMillisPerPixel() {
		return (end - start) / Math.max(displayWidth, 1);
	}

	/**
	 * Moves the visible interval so that its content moves by the given pixels:
	 * a positive value brings earlier times into view.
	 */
	public void pan(int pixels) {
		double shift = pixels * getMillisPerPixel();
		start -= shift;
		end -= shift;
		fireStateChanged();
	}

	/**
	 * Zooms about the centre of the interval: a factor above 1 shows a shorter
	 * interval, below 1 a longer one.
	 */
	public void zoom(double factor) {
		double centre = (start + end) / 2;
		double half = (end - start) / 2 / factor;
		start = centre - half;
		end = centre + half;
		fireStateChanged();
	}

	public void changeInterval(long start, long end) {
		this.start = start;
		this.end = end;
		fireStateChanged();
	}

	/**
	 * @return the share (0 at the start, 1 at the end) of the interval at the date
	 */
	protected double toFraction(long millis) {
		return (millis - start) / (end - start);
	}

	/** inverse of {@link #toFraction(long)} */
	protected long fromFraction(double fraction) {
		return Math.round(start + fraction * (end - start));
	}

	public int getPixelForDate(long millis) {
		return (int) Math.round(toFraction(millis) * displayWidth);
	}

	public long getDateForPixel(int pixel) {
		return fromFraction(pixel / (double) Math.max(displayWidth, 1));
	}
}
