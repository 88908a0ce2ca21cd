package sybevio.renderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.RectangularShape;

import prefuse.Constants;
import prefuse.visual.VisualItem;

/**
 * Renderer for cyclical plans: the plan's title and expand / collapse image
 * like any plan, the cyclical text (START / REPEAT lines) below the title and
 * the cyclic image at the top right.
 */
public class CyclicalPlanRenderer extends PlanRenderer {

	private String cycTextField;
	private String cycImageField;

	/**
	 * @param textField the name of the title data field
	 * @param imageField the name of the expand / collapse image data field
	 * @param cycTextField the name of the cyclical text data field
	 * @param cycImageField the name of the cyclic image data field
	 */
	public CyclicalPlanRenderer(String textField, String imageField, String cycTextField, String cycImageField) {
		super(textField, imageField);
		this.cycTextField = cycTextField;
		this.cycImageField = cycImageField;
		setRoundedCorner(8, 8);
		setHorizontalTextAlignment(Constants.LEFT);
	}

	/**
	 * @return the title followed by the lines of the cyclical text
	 */
	protected String getText(VisualItem item) {
		String text = super.getText(item);
		String cycText = item.canGetString(cycTextField) ? item.getString(cycTextField) : null;
		return cycText == null ? text : text + m_delim + cycText;
	}

	/**
	 * Widens the label, keeping its centre, to make room for the cyclic image.
	 */
	protected Shape getRawShape(VisualItem item) {
		RectangularShape shape = (RectangularShape) super.getRawShape(item);
		Image image = getCyclicImage(item);
		if (image != null) {
			double extra = image.getWidth(null) + 2;
			shape.setFrame(shape.getX() - extra / 2, shape.getY(), shape.getWidth() + extra, shape.getHeight());
		}
		return shape;
	}

	/**
	 * Draws the plan like any plan, then the cyclic image at the top right.
	 */
	public void render(Graphics2D g, VisualItem item) {
		super.render(g, item);
		Image image = getCyclicImage(item);
		if (image != null) {
			RectangularShape shape = (RectangularShape) getShape(item);
			g.drawImage(image, (int) (shape.getMaxX() - image.getWidth(null) - 2), (int) shape.getY() + 2, null);
		}
	}

	private Image getCyclicImage(VisualItem item) {
		String location = item.canGetString(cycImageField) ? item.getString(cycImageField) : null;
		return location == null ? null : getImageFactory().getImage(location);
	}
}
