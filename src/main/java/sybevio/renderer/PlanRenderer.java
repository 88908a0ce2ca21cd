package sybevio.renderer;

import prefuse.render.LabelRenderer;

/**
 * Renderer for plan nodes of the logical views: the plan's label with its
 * expand / collapse image at the left.
 */
public class PlanRenderer extends LabelRenderer {

	/**
	 * Creates a renderer for the plan title and its expand / collapse image.
	 */
	public PlanRenderer() {
		this("title", "collapsed_image");
	}

	/**
	 * @param textField the name of the label data field
	 * @param imageField the name of the image data field
	 */
	public PlanRenderer(String textField, String imageField) {
		super(textField, imageField);
	}
}
