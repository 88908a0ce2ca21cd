/*
 * Draws plan edges as orthogonal polylines that end in a filled arrowhead, and gives parent-child
 * edges an empty shape so nothing is drawn for them. getRawShape picks a route from the relation
 * type. Then and else branches leave the source's right side and enter the target's left side. End
 * branches leave the bottom, pass through the horizontal midpoint and enter just right of the
 * target's top center. Other edges drop from the bottom to the target's top center. render finds
 * the arrow tip by its index in that polyline, so the number and order of points in each route
 * must stay as built.
 */
package sybevio.renderer;

import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import prefuse.render.AbstractShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * Extends the {@link AbstractShapeRenderer} class for defining how a PlanEdge for the PlanFlowchart
 * has to be drawn.
 * 
 */
public class AsbruEdgeRenderer extends AbstractShapeRenderer {

	/**
	 * Length of the horizontal stub out of the source's right side for then and else branches.
	 */
	private static final int WIDTH = 10;
	/**
	 * Length of the vertical segment below the source and, for end branches, above the target.
	 */
	private static final int HEIGHT = 10;

	// ------------------------------------------------------------------------

	public AsbruEdgeRenderer() {
	}

	/**
	 * Create a Polygon for storing a shape with EdgeItem endpoints.
	 * 
	 * @param item
	 *            the item to render
	 * @see prefuse.render.AbstractShapeRenderer#getRawShape(prefuse.visual.VisualItem)
	 */
	protected Shape getRawShape(final VisualItem item) {

		Polygon shape = new Polygon();
		PlanEdge edge = (PlanEdge) item;
		if (edge.getRelation().isParentChildRelation()) {
			return shape;
		} else {

			Rectangle2D srcBounds = edge.getSourceItem().getBounds();
			// An open node that has open bounds is routed from those bounds instead of its normal
			// bounds.
			if (((PlanNode) edge.getSourceItem()).isOpen()
					&& ((PlanNode) edge.getSourceItem()).getOpenBounds() != null) {
				srcBounds = ((PlanNode) edge.getSourceItem()).getOpenBounds();
			}
			Rectangle2D targetBounds = edge.getTargetItem().getBounds();

			if (((PlanEdge) item).getRelation().getType() == "is_else_branch") {
				// Starts one pixel below where the then-branch stub starts.
				addPoint(shape, srcBounds.getMaxX(), srcBounds.getCenterY() + 1);
				addPoint(shape, srcBounds.getMaxX() + WIDTH, srcBounds.getCenterY() + 1);
			} else if (((PlanEdge) item).getRelation().getType() == "is_than_branch") {
				addPoint(shape, srcBounds.getMaxX(), srcBounds.getCenterY());
				addPoint(shape, srcBounds.getMaxX() + WIDTH, srcBounds.getCenterY());
			} else if (((PlanEdge) item).getRelation().getType() == "is_end_branch") {
				addPoint(shape, srcBounds.getCenterX(), srcBounds.getMaxY());
				addPoint(shape, srcBounds.getCenterX(), srcBounds.getMaxY() + HEIGHT);
				// x is halfway between the source and target centers: with centers 20 and 120, 20
				// - (20 - 120) * 0.5 = 70.
				addPoint(shape, srcBounds.getCenterX() - (srcBounds.getCenterX() - targetBounds.getCenterX())
						* 0.5, srcBounds.getMaxY() + HEIGHT);
			} else {
				// Example: source x 0..40, y 0..20 and target x 100..140, y 60..80 give (20,20),
				// (20,30), (120,30), (120,60), so point 3 is the target's top center, where render
				// places the arrow.
				addPoint(shape, srcBounds.getCenterX(), srcBounds.getMaxY());
				addPoint(shape, srcBounds.getCenterX(), srcBounds.getMaxY() + HEIGHT);
			}
			int endWidth = WIDTH;
			double srcMaxX = srcBounds.getMaxX();

			if (((PlanEdge) item).getRelation().getType() == "is_than_branch"
					|| ((PlanEdge) item).getRelation().getType() == "is_else_branch") {
				// Vertical run at the stub's x to the target's center height; with the next point
				// these routes have four points, the last on the target's left edge.
				addPoint(shape, srcBounds.getMaxX() + WIDTH, targetBounds.getCenterY());
				addPoint(shape, targetBounds.getX(), targetBounds.getCenterY());
			} else if (((PlanEdge) item).getRelation().getType() == "is_end_branch") {

				addPoint(shape, srcBounds.getCenterX() - (srcBounds.getCenterX() - targetBounds.getCenterX())
						* 0.5, targetBounds.getY() - HEIGHT);

				// Ends 5 pixels right of the target center, which makes six points in all, with
				// point 5 on the target's top edge.
				addPoint(shape, targetBounds.getCenterX() + 5, targetBounds.getY() - HEIGHT);
				addPoint(shape, targetBounds.getCenterX() + 5, targetBounds.getY());

			} else {
				addPoint(shape, targetBounds.getCenterX(), srcBounds.getMaxY() + HEIGHT);
				addPoint(shape, targetBounds.getCenterX(), targetBounds.getY());
			}
			return shape;
		}
	}

	/**
	 * @see prefuse.render.AbstractShapeRenderer#render(java.awt.Graphics2D,
	 *      prefuse.visual.VisualItem)
	 */
	public void render(Graphics2D g, VisualItem item) {
		Polygon poly = (Polygon) getShape(item);
		g.setStroke(item.getStroke());
		g.setColor(ColorLib.getColor(item.getStrokeColor()));
		// Drawn as an open polyline, so the last point is not joined back to the first.
		g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);

		if (((PlanEdge) item).getRelation().getType() == "is_than_branch"
				|| ((PlanEdge) item).getRelation().getType() == "is_else_branch") {
			// Point 3 is the end on the target's left edge.
			g.fillPolygon(new RightArrow(poly.xpoints[3], poly.ypoints[3]));
			PlanEdge edge = (PlanEdge) item;
			Rectangle2D targetBounds = edge.getTargetItem().getBounds();
			Rectangle2D srcBounds = edge.getSourceItem().getBounds();

			if (((PlanEdge) item).getRelation().getType() == "is_than_branch") {
				// The label uses the plain source bounds, not the open bounds, and sits 25 pixels
				// right of the source's right edge and 3 below the target's top.
				g.drawString("yes", (int) srcBounds.getMaxX() + WIDTH + 15, (int) targetBounds.getY() + 3);
			} else {
				g.drawString("no", (int) srcBounds.getMaxX() + WIDTH + 15, (int) targetBounds.getY() + 3);
			}

		} else if (((PlanEdge) item).getRelation().getType() == "is_end_branch") {
			g.fillPolygon(new DownArrow(poly.xpoints[5], poly.ypoints[5]));
		} else if (!((PlanEdge) item).getRelation().isParentChildRelation()) {
			// Parent-child edges have no points, so they get no arrow.
			g.fillPolygon(new DownArrow(poly.xpoints[3], poly.ypoints[3]));
		}
	}

	private void addPoint(Polygon shape, double x, double y) {
		// The cast truncates each coordinate toward zero.
		shape.addPoint((int) x, (int) y);
	}

	/**
	 * Tip at (toX, toY), base 6 pixels above and 6 wide, pointing down.
	 */
	static class DownArrow extends Polygon {
		public DownArrow(int toX, int toY) {
			addPoint(toX, toY);
			addPoint(toX - 3, toY - 6);
			addPoint(toX + 3, toY - 6);
		}
	}

	/**
	 * Tip at (toX, toY), base 6 pixels to its right, pointing left.
	 */
	static class LeftArrow extends Polygon {
		public LeftArrow(int toX, int toY) {
			addPoint(toX, toY);
			addPoint(toX + 6, toY + 3);
			addPoint(toX + 6, toY - 3);
		}
	}

	/**
	 * Tip at (toX, toY), base 6 pixels to its left and 6 tall, pointing right.
	 */
	static class RightArrow extends Polygon {
		public RightArrow(int toX, int toY) {
			addPoint(toX, toY);
			addPoint(toX - 6, toY + 3);
			addPoint(toX - 6, toY - 3);
		}
	}

}
