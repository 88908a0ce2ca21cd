package sybevio.ui;

import sybevio.model.SingleStep;
import sybevio.utils.ColorManager;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

import prefuse.data.Graph;
import prefuse.data.Table;
import prefuse.visual.tuple.TableNodeItem;

/**
 * Decorator class for a SingleStep to be used with a prefuse Graph, that
 * stores special information objects for visualization of the plan node.
 */

public class PlanNode extends TableNodeItem {
	// Prefuse schema keywords for storing special visualization properties for
	// a node.
	public static final String COLLAPSE_IMAGE = "collapsed_image";
	/**
	 * These names are field keys passed to setString and setInt on this node's backing row.
	 */
	public static final String CYCLIC_IMAGE = "cyclic_image";
	public static final String ASK_IMAGE = "ask_image";
	public static final String USER_IMAGE = "user_image";
	public static final String ADDITIONAL_FONT = "bottom";
	public static final String MAXIMUM_DURATION_COLOR = "maximumDurationColor";
	public static final String MINIMUM_DURATION_COLOR = "minimumDurationColor";
	public static final String HIGHLIGHT = "highlight";
	public static final String LINE_CAP_COLOR = "lineCapColor";

	private final Logger log = Logger.getLogger(getClass());
	private boolean open = false;
	private boolean highlighted = false;
	private Rectangle2D openBounds;
	private Rectangle2D startBounds;
	private Rectangle2D endBounds;

	/**
	 * Initializer method.
	 * 
	 * @param table
	 *            The backing table for the item.
	 * @param graph
	 *            The parent graph for the node.
	 * @param row
	 *            the row in the input table representing the table's data.
	 */
	protected void init(Table table, Graph graph, int row) {

		// The super call must run first, because getPlan, and setExpanded through getSubPlans,
		// read the source tuple bound here.
		super.init(table, graph, row);

		// The type chooses the font, fill and icons. Every branch calls setExpanded(false), so
		// each node starts collapsed and its collapse image is set.
		String type = getPlan().getType();

		if (type == "planActivation" || type == "plan") {
			// Plans and plan activations are filled with the plan's color.
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			setFont(UIManager.getFont("Button.font"));
			// The fill comes from ColorManager keyed by plan id, the same lookup the
			// duration-color getters use.
			setFillColor(ColorManager.getColorFor(getPlan().getId()).getRGB());
			setExpanded(false);
			if (getPlan().getCyclic()) {
				setCyclicalImage("cyclical_small.gif");
			}
			if (getPlan().getUserPerformed()) {
				setUserImage("userperformed.gif");
			}
		} else if (type == "ask") {
			setFont(UIManager.getFont("Button.font"));
			setFillColor(Color.WHITE.getRGB());
			setAskImage("ask.gif");
			setExpanded(false);
		} else if (type == "ifThenElse") {
			setFont(UIManager.getFont("Button.font"));
			setFillColor(Color.WHITE.getRGB());
			setExpanded(false);
		} else if (type == "variableAssignment") {
			setFont(UIManager.getFont("Button.font"));
			setFillColor(Color.WHITE.getRGB());
			setExpanded(false);
		} else {
			setExpanded(false);
		}
		setTextColor(Color.BLACK.getRGB());
	}

	public void setOpenBounds(Rectangle2D bounds) {
		openBounds = bounds;
	}

	public Rectangle2D getOpenBounds() {
		return openBounds;
	}

	public void setAskImage(String asking) {
		setString(ASK_IMAGE, asking);
	}

	public void setCyclicalImage(String cyclical) {
		setString(CYCLIC_IMAGE, cyclical);
	}

	public String getCyclicalImage() {
		return getString(CYCLIC_IMAGE);
	}

	public void setUserImage(String user) {
		setString(USER_IMAGE, user);
	}

	public Rectangle2D getEndBounds() {
		return endBounds;
	}

	private void setCollapseImage(String collapsed) {
		setString(COLLAPSE_IMAGE, collapsed);
	}

	public String getCollapseImage() {
		return getString(COLLAPSE_IMAGE);
	}

	/**
	 * Return the decorated plan.
	 * 
	 * @return the decorated plan.
	 */
	public SingleStep getPlan() {
		// This cast assumes the node table's source tuples are SingleStep objects.
		return (SingleStep) getSourceTuple();
	}

	/**
	 * Returns true if this node has subplans, and false otherwise.
	 * 
	 * @return true if this node has subplans, and false otherwise.
	 */
	public boolean getSubPlans() {
		return getPlan().getHasSubplans();
	}

	/**
	 * Sets the minimum duration color of the node.
	 * 
	 * @param color
	 *            the minimum duration color of the node.
	 */
	public void setMinimumDurationColor(int color) {
		setInt(MINIMUM_DURATION_COLOR, color);
	}

	/**
	 * Returns the minimum duration color of the node, which is the plan's
	 * color.
	 * 
	 * @return the minimum duration color of the node.
	 */
	public int getMinimumDurationColor() {
		// The value stored by setMinimumDurationColor is not read here; the result depends only on
		// the plan id.
		return ColorManager.getColorFor(getPlan().getId()).getRGB();
	}

	/**
	 * Sets the maximum duration color of the node.
	 * 
	 * @param color
	 *            the maximum duration color of the node.
	 */
	public void setMaximumDurationColor(int color) {
		setInt(MAXIMUM_DURATION_COLOR, color);
	}

	/**
	 * Returns the maximum duration color of the node, which is the plan's
	 * color.
	 * 
	 * @return the maximum duration color of the node.
	 */
	public int getMaximumDurationColor() {
		// Like the minimum, this ignores the stored value and returns the plan's color.
		return ColorManager.getColorFor(getPlan().getId()).getRGB();
	}	

	/**
	 * Sets the line cap color of the node.
	 * 
	 * @param color
	 *            the line cap color of the node.
	 */
	public void setLineCapColor(int color) {
		setInt(LINE_CAP_COLOR, color);
	}

	/**
	 * Returns the line cap color of the node.
	 * 
	 * @return the line cap color of the node.
	 */
	public int getLineCapColor() {
		// This always returns black, whatever setLineCapColor stored.
		return Color.BLACK.getRGB();
	}

	/**
	 * Indicates whether or not the node's children are hidden or visible.
	 * 
	 * @param expanded
	 *            if true, the the node's children are visible, else they will
	 *            be hidden.
	 */
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);

		// The leaf check runs after the super call, so the expanded state is still recorded for
		// leaves and only the image is cleared.
		if (!getSubPlans()) {
			// If this is a leaf, there's no collapse image to be drawn
			setCollapseImage(null);
		} else if (expanded) {
			// For internal nodes, swap between expanded and collapsed images.
			setCollapseImage("expanded.gif");
		} else {
			setCollapseImage("collapsed.gif");
		}
	}

	/**
	 * The open flag is kept apart from prefuse's expanded flag but drives the same collapse image,
	 * so the two can disagree.
	 */
	public void setOpen(boolean open) {
		this.open = open;

		if (!getSubPlans()) {
			// If this is a leaf, there's no collapse image to be drawn
			setCollapseImage(null);
		} else if (open) {
			// For internal nodes, swap between expanded and collapsed images.
			setCollapseImage("expanded.gif");
			// Only opening an internal node forces a repaint of the visualization's first display.
			getVisualization().getDisplay(0).repaint();
		} else {
			setCollapseImage("collapsed.gif");
		}
	}

	public void setHighlight(boolean b) {
		highlighted = b;
	}

	public boolean getHighlight() {
		return highlighted;
	}
	public boolean isOpen() {
		return open;
	}


}
