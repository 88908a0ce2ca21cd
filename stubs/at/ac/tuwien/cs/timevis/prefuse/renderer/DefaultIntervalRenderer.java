/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.prefuse.renderer;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import prefuse.render.AbstractShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * Draws an item as a labelled bar from its x position to the value of its
 * maximum x field, starting at its y position.
 */
public class DefaultIntervalRenderer extends AbstractShapeRenderer {

	private final String textField;
	private final String maxXField;

	public DefaultIntervalRenderer(String textField, String maxXField) {
		this.textField = textField;
		this.maxXField = maxXField;
	}

	protected String getText(VisualItem item) {
		return item.canGetString(textField) ? item.getString(textField) : null;
	}

	/** @return a new rectangle for each call, at least one font height high */
	protected Shape getRawShape(VisualItem item) {
		double x = item.getX();
		double width = Math.max(item.getDouble(maxXField) - x, 1);
		int height = DEFAULT_GRAPHICS.getFontMetrics(item.getFont()).getHeight() + 2;
		return new Rectangle2D.Double(x, item.getY(), width, height);
	}

	public void render(Graphics2D g, VisualItem item) {
		super.render(g, item);
		renderText(g, item, (int) item.getBounds().getX() + 2);
	}

	/** Draws the text in the first line of the bar, starting at x. */
	protected void renderText(Graphics2D g, VisualItem item, int x) {
		String text = getText(item);
		if (text == null)
			return;
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(item.getFont());
		g.setPaint(ColorLib.getColor(item.getTextColor()));
		g.setFont(item.getFont());
		g.drawString(text, x, (int) item.getBounds().getY() + fm.getAscent());
	}
}
