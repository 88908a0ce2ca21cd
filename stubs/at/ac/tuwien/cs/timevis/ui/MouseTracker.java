/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.ui;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;
import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import prefuse.Display;

/**
 * Follows the mouse over a display and paints a line with the date and time at
 * the mouse's x position.
 */
public class MouseTracker extends MouseAdapter {

	private final Display display;
	private AdvancedTimeScale timeScale;
	private int x = -1;

	public MouseTracker(Display display) {
		this.display = display;
		display.addMouseMotionListener(this);
		display.addMouseListener(this);
	}

	public MouseTracker(Display display, FisheyeTimeScale timeScale) {
		this(display);
		setTimeScale(timeScale);
	}

	public void setTimeScale(AdvancedTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	public void mouseMoved(MouseEvent e) {
		x = e.getX();
		display.repaint();
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	public void mouseExited(MouseEvent e) {
		x = -1;
		display.repaint();
	}

	/** Paints the line and the time at the mouse position, in screen pixels. */
	public void paintTimeAtPosition(Graphics2D g) {
		if (timeScale == null || x < 0)
			return;
		g.setColor(Color.GRAY);
		g.drawLine(x, 0, x, display.getHeight());
		String time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(timeScale.getDateForPixel(x)));
		g.drawString(time, x + 3, g.getFontMetrics().getAscent() + 2);
	}
}
