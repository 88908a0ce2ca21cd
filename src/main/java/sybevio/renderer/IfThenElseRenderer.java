package sybevio.renderer;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

import prefuse.render.AbstractShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * Renderer for if-then-else steps: a decision diamond centred on the item's
 * position with the condition text in it. The "yes" / "no" branches leave at its
 * right corner, the successor at its bottom corner.
 */
public class IfThenElseRenderer extends AbstractShapeRenderer {

	private String textField;

	/**
	 * @param textField the name of the condition data field
	 */
	public IfThenElseRenderer(String textField) {
		this.textField = textField;
	}

	/**
	 * @see prefuse.render.AbstractShapeRenderer#getRawShape(prefuse.visual.VisualItem)
	 */
	protected Shape getRawShape(VisualItem item) {
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(item.getFont());
		// the diamond holds the text in its middle half
		int halfWidth = fm.stringWidth(getText(item)) / 2 + fm.getHeight();
		int halfHeight = fm.getHeight();
		int x = (int) item.getX();
		int y = (int) item.getY();
		Polygon diamond = new Polygon();
		diamond.addPoint(x, y - halfHeight);
		diamond.addPoint(x + halfWidth, y);
		diamond.addPoint(x, y + halfHeight);
		diamond.addPoint(x - halfWidth, y);
		return diamond;
	}

	/**
	 * @see prefuse.render.Renderer#render(java.awt.Graphics2D, prefuse.visual.VisualItem)
	 */
	public void render(Graphics2D g, VisualItem item) {
		super.render(g, item);
		String text = getText(item);
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(item.getFont());
		g.setFont(item.getFont());
		g.setPaint(ColorLib.getColor(item.getTextColor()));
		g.drawString(text, (int) (item.getX() - fm.stringWidth(text) / 2.0),
				(int) (item.getY() + fm.getAscent() / 2.0 - 1));
	}

	private String getText(VisualItem item) {
		String text = item.canGetString(textField) ? item.getString(textField) : null;
		return text == null ? "" : text;
	}
}
