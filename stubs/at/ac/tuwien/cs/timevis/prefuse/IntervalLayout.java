/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.prefuse;

import java.util.Date;
import java.util.Iterator;

import prefuse.visual.VisualItem;

/**
 * Sets the x position of each item of the group to the pixel of its start date,
 * and its maximum x field to the pixel of its end date.
 */
public class IntervalLayout extends TimeLayout {

	private final String startField;
	private final String endField;
	private final String maxXField;

	public IntervalLayout(String group, String startField, String endField, String maxXField) {
		super(group);
		this.startField = startField;
		this.endField = endField;
		this.maxXField = maxXField;
	}

	public void run(double frac) {
		if (timeScale == null)
			return;
		for (Iterator items = m_vis.items(m_group); items.hasNext();) {
			VisualItem item = (VisualItem) items.next();
			Date start = (Date) item.get(startField);
			Date end = (Date) item.get(endField);
			if (start == null || end == null)
				continue;
			setX(item, null, timeScale.getPixelForDate(start.getTime()));
			// after setX, which also writes the end x field
			item.setDouble(maxXField, timeScale.getPixelForDate(end.getTime()));
		}
	}
}
