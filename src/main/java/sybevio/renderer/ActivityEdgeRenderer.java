package sybevio.renderer;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import prefuse.render.AbstractShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

/**
 * Renderer for the edges of the temporal view: a line with an arrow head from
 * the end of the source plan's bar to the start of the target plan's bar.
 */
public class ActivityEdgeRenderer extends AbstractShapeRenderer {

	private static final int ARROW_LENGTH = 6;
	private static final int ARROW_HALF_WIDTH = 3;

	/**
	 * @see prefuse.render.AbstractShapeRenderer#getRawShape(prefuse.visual.VisualItem)
	 */
	protected Shape getRawShape(VisualItem item) {
		EdgeItem edge = (EdgeItem) item;
		Rectangle2D src = edge.getSourceItem().getBounds();
		Rectangle2D target = edge.getTargetItem().getBounds();
		return new Line2D.Double(src.getMaxX(), src.getCenterY(), target.getMinX(), target.getCenterY());
	}

	/**
	 * @see prefuse.render.Renderer#render(java.awt.Graphics2D, prefuse.visual.VisualItem)
	 */
	public void render(Graphics2D g, VisualItem item) {
		Line2D line = (Line2D) getShape(item);
		g.setPaint(ColorLib.getColor(item.getStrokeColor()));
		g.setStroke(item.getStroke());
		g.draw(line);

		double dx = line.getX2() - line.getX1();
		double dy = line.getY2() - line.getY1();
		double length = Math.max(Math.sqrt(dx * dx + dy * dy), 1);
		// unit vector along the line and its normal
		double ux = dx / length, uy = dy / length;
		Polygon arrow = new Polygon();
		arrow.addPoint((int) line.getX2(), (int) line.getY2());
		arrow.addPoint((int) (line.getX2() - ARROW_LENGTH * ux - ARROW_HALF_WIDTH * uy),
				(int) (line.getY2() - ARROW_LENGTH * uy + ARROW_HALF_WIDTH * ux));
		arrow.addPoint((int) (line.getX2() - ARROW_LENGTH * ux + ARROW_HALF_WIDTH * uy),
				(int) (line.getY2() - ARROW_LENGTH * uy - ARROW_HALF_WIDTH * ux));
		g.fill(arrow);
	}
}
