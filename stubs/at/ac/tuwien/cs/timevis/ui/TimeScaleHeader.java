/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.ui;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The time axis above a temporal view: the date in the first line wherever it
 * changes, the time of each grid line in the second.
 */
@SuppressWarnings("serial")
public class TimeScaleHeader extends JComponent implements ChangeListener {

	private final FisheyeTimeScale timeScale;

	public TimeScaleHeader(FisheyeTimeScale timeScale) {
		this.timeScale = timeScale;
		timeScale.addChangeListener(this);
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	public void stateChanged(ChangeEvent e) {
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(super.getPreferredSize().width, 2 * getFontMetrics(getFont()).getHeight() + 4);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.BLACK);
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String lastDay = null;
		for (long t : TimeScalePainter.gridTimes(timeScale, 50)) {
			int x = timeScale.getPixelForDate(t);
			String day = dayFormat.format(new Date(t));
			if (!day.equals(lastDay))
				g.drawString(day, x + 2, fm.getAscent() + 1);
			lastDay = day;
			g.drawLine(x, fm.getHeight() + 2, x, getHeight());
			g.drawString(timeFormat.format(new Date(t)), x + 2, fm.getHeight() + fm.getAscent() + 2);
		}
	}
}
