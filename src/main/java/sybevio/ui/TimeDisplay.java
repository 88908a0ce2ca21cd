/*
 * Shows a plan graph on a horizontal time axis driven by an AdvancedTimeScale, with vertical
 * scrolling kept in a bounded range model. Pan and zoom gestures are rerouted: horizontal movement
 * and zoom go to the time scale, and vertical movement goes to the range model, whose PanHandler
 * rewrites the display transform. Any change on the time scale reruns the TimeVisualization
 * "layout" action, so item x positions always follow the scale. setTimeScale must be called before
 * horizontal pan, zoom or fitActivities have any effect, and resizing keeps the scale width and
 * the scroll range in step.
 */
package sybevio.ui;

import sybevio.event.EventRouter;
import sybevio.model.SingleStep;
import sybevio.ui.control.TimeExpandedStateToggler;
import sybevio.ui.control.TooltipCreator;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;
import at.ac.tuwien.cs.timevis.ui.MouseTracker;
import at.ac.tuwien.cs.timevis.ui.TimeScalePainter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import prefuse.Display;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;
import prefuse.util.display.ItemBoundsListener;
import prefuse.util.display.PaintListener;

@SuppressWarnings("serial")
public class TimeDisplay extends Display {
	private final Logger log = Logger.getLogger(getClass());
	/**
	 * Paints the time axis in prePaint in screen coordinates, so it stays put while items scroll
	 * vertically.
	 */
	private TimeScalePainter timeScalePainter = new TimeScalePainter(this);
	private ChangeHandler changeHandler = new ChangeHandler();
	private PanHandler panHandler = new PanHandler();
	private ResizeHandler resizeHandler = new ResizeHandler();
	/**
	 * Vertical scroll offset in pixels, exposed through getVerticalPanModel; its maximum is the
	 * preferred height and its extent the visible height.
	 */
	private DefaultBoundedRangeModel verticalPanModel = new DefaultBoundedRangeModel();
	private MouseTracker mouseTracker;
	private AdvancedTimeScale timeScale;
	public EventRouter listener;

	public TimeDisplay() {
		this(null, null);

	}

	public TimeDisplay(TimeVisualization activityVisualization, EventRouter listener) {
		setVisualization((activityVisualization != null) ? activityVisualization : new TimeVisualization());

		this.listener = listener;
		// "layout" is the action list registered by TimeVisualization, so toggling expansion
		// reruns x and y layout.
		addControlListener(new TimeExpandedStateToggler(TimeVisualization.NODES, "layout"));
		addControlListener(new TooltipCreator());
		ToolTipManager.sharedInstance().registerComponent(this);
		// A zero initial delay and an unbounded dismiss delay show tooltips at once and keep them
		// while the pointer stays.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		setHighQuality(false);
		// pan and zoom are overridden below, so these controls move the time scale and the range
		// model instead of the plain prefuse transform.
		addControlListener(new PanControl());
		addControlListener(new ZoomControl());
		mouseTracker = new MouseTracker(this);
		addComponentListener(resizeHandler);
		addPaintListener(new PaintListener() {
			public void postPaint(Display d, Graphics2D g) {
				mouseTracker.paintTimeAtPosition(g);
			}

			public void prePaint(Display d, Graphics2D g) {
				// The Graphics already carries the display transform; applying its inverse gives
				// screen pixels for the axis, and reapplying the transform restores item
				// coordinates for the items painted afterwards.
				g.transform(d.getInverseTransform());
				timeScalePainter.paint(g);
				g.transform(d.getTransform());
			}
		});
		addItemBoundsListener(new ItemBoundsListener() {
			public void itemBoundsChanged(Display d) {
				// Preferred height is derived from the item bounds, so a bounds change must
				// relayout the container and reset the scroll range.
				revalidate();
				updateVerticalPanModel();
			}
		});
		verticalPanModel.addChangeListener(panHandler);
	}

	public void setTimeScale(AdvancedTimeScale newTimeScale) {
		// Detaching from the previous scale stops it from triggering layouts here.
		if (timeScale != null)
			timeScale.removeChangeListener(changeHandler);
		timeScale = newTimeScale;
		// The width passed is the last pixel index, e.g. an 800 px wide display gives 799.
		timeScale.setDisplayWidth(getWidth() - 1);
		timeScale.addChangeListener(changeHandler);
		getTimeVisualization().setTimeScale(timeScale);
		timeScalePainter.setTimeScale(timeScale);
		mouseTracker.setTimeScale(timeScale);
		getTimeVisualization().runLayout();
	}

	public AdvancedTimeScale getTimeScale() {
		return timeScale;
	}

	/**
	 * Relative and absolute pan behave the same here, because the time scale and the range model
	 * keep their own state.
	 */
	public synchronized void pan(double dx, double dy) {
		panAbs(dx, dy);
	}

	public synchronized void panAbs(double dx, double dy) {
		if (timeScale != null)
			timeScale.pan((int) dx);
		// Subtracting dy moves the content with the drag: value 50 and dy 10 give 40; the model
		// clamps the value to 0..maximum-extent.
		verticalPanModel.setValue((int) (verticalPanModel.getValue() - dy));
	}

	public synchronized void zoom(Point2D p, double scale) {
		zoomAbs(p, scale);
	}

	/**
	 * The zoom anchor point is ignored; only the factor reaches the time scale.
	 */
	public synchronized void zoomAbs(Point2D p, double scale) {
		if (timeScale != null)
			timeScale.zoom(scale);
	}

	public void setHighlight(String id) {
		listener.setHighlightLogical(id);
	}

	public void fitActivities() {
		if (timeScale != null && getTimeVisualization().getGraph() != null) {
			// The spanning-tree root must be a PlanNode; its plan's real start and end become the
			// scale interval, so the whole plan fits the width.
			SingleStep root = ((PlanNode)getTimeVisualization().getGraph().getSpanningTree().getRoot()).getPlan();

			timeScale.changeInterval(root.getRealStart().getTime(), root.getRealEnd().getTime());
		}
	}

	public void collapse(boolean collapse) {
		getTimeVisualization().setCollapsed(collapse);
		getTimeVisualization().runLayout();
	}

	@Override
	public Dimension getPreferredSize() {
		// Height is the item bounds plus a 25 px margin; width follows the current width, so only
		// vertical scrolling is needed.
		return new Dimension(getWidth(), (int) m_bounds.getHeight() + 25);
	}

	public DefaultBoundedRangeModel getVerticalPanModel() {
		return verticalPanModel;
	}

	private void updateVerticalPanModel() {
		// Example: items 600 px high give maximum 625, and a 400 px tall display gives extent 400,
		// so the scroll value ranges 0..225.
		verticalPanModel.setMaximum((int) getPreferredSize().getHeight());
		verticalPanModel.setExtent(getHeight());
	}

	public TimeVisualization getTimeVisualization() {
		return (TimeVisualization) getVisualization();
	}

	/**
	 * Reruns layout on every time scale change, including those from pan, zoom, changeInterval and
	 * setDisplayWidth.
	 */
	class ChangeHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			getTimeVisualization().runLayout();
		}
	}

	class PanHandler implements ChangeListener {
		public synchronized void stateChanged(ChangeEvent e) {
			// The whole old area is marked for repaint before the transform changes.
			damageReport();
			// Keeps the horizontal translation and sets the vertical one to the negative scroll
			// value, e.g. 120 scrolls items up by 120 px.
			m_transform.setToTranslation(m_transform.getTranslateX(), -verticalPanModel.getValue());
			try {
				// prefuse maps screen points to item coordinates with the inverse transform, so it
				// has to be rebuilt together with the forward one.
				m_itransform = m_transform.createInverse();
			} catch (Exception ex) {
			}
			repaint();
		}
	}

	class ResizeHandler extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			// Keeps the scale's pixel width and the scroll extent matched to the new component
			// size.
			if (timeScale != null)
				timeScale.setDisplayWidth(getWidth() - 1);
			updateVerticalPanModel();
		}
	}
}
