/*
 * Shows the items of the "data" group laid out vertically by their AvgTemp value as rounded
 * labels, over a fisheye time scale that spans the 100 seconds before construction. The time scale
 * is painted beneath the items in screen coordinates, and the mouse tracker paints the time under
 * the cursor on top of them. Horizontal panning and all zooming are sent to the time scale instead
 * of the display, and any change to the time scale triggers a repaint.
 */
package sybevio.renderer.save;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;
import at.ac.tuwien.cs.timevis.ui.MouseTracker;
import at.ac.tuwien.cs.timevis.ui.TimeScalePainter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.Calendar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.layout.AxisLayout;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.display.PaintListener;

/**
 * Class for visualizing temperature time series data in a fisheye timescale.
 * 
 */
public class TimeDisplay extends Display {

	private static final String DATE_FIELD = "Date";
	private static final String TEMP_FIELD = "AvgTemp";
	private static final String DATA = "data";

	public final FisheyeTimeScale timeScale;
	private final TimeScalePainter timeScalePainter;
	private final MouseTracker mouseTracker;

	private Calendar rightNow;

	public TimeDisplay() {
		super(new Visualization());
		setSize(new Dimension(700, 400));
		// Must be set before the time scale is built, because both date getters read it.
		rightNow = Calendar.getInstance();
		// Display width minus one, which is 699 after the size set above; the resize listener
		// keeps this in step.
		timeScale = new FisheyeTimeScale(getEarliestDate(), getLatestDate(), getWidth() - 1);
		// Resizing then changes only the pixel width and keeps the date range.
		timeScale.setAdjustDateRangeOnResize(false);
		timeScale.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				getVisualization().repaint();
			}

		});

		timeScalePainter = new TimeScalePainter(this);
		timeScalePainter.setTimeScale(timeScale);

		mouseTracker = new MouseTracker(this, timeScale);

		// -- set up renderers --

		DefaultRendererFactory rf = new DefaultRendererFactory();
		LabelRenderer renderer = new LabelRenderer(TEMP_FIELD);
		renderer.setRoundedCorner(6, 6);
		rf.setDefaultRenderer(renderer);
		getVisualization().setRendererFactory(rf);

		addPaintListener(new PaintListener() {

			@Override
			public void postPaint(Display d, Graphics2D g) {
				mouseTracker.paintTimeAtPosition(g);
			}

			@Override
			public void prePaint(Display d, Graphics2D g) {
				// paint the time scale in screen coordinates
				g.transform(d.getInverseTransform());
				timeScalePainter.paint(g);
				// Restores the display transform so the items painted next use display coordinates
				// again.
				g.transform(d.getTransform());
			}
		});

		addControlListener(new PanControl());
		addControlListener(new ZoomControl());

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				timeScale.setDisplayWidth(getWidth() - 1);
			}
		});

		// -- set up processing actions --

		ActionList layout = new ActionList();
		layout.add(new AxisLayout(DATA, TEMP_FIELD, Constants.Y_AXIS));
		
		layout.add(new RepaintAction());
		getVisualization().putAction("layout", layout);
		getVisualization().run("layout");
	}

	
	private long getEarliestDate() {
		// 100000 ms before construction, so the scale spans 100 seconds and ends where
		// getLatestDate does.
		return rightNow.getTimeInMillis() - 100000;
	}

	private long getLatestDate() {
		 return rightNow.getTimeInMillis();
	}

	@Override
	public synchronized void pan(double dx, double dy) {
		// Relative and absolute panning behave the same here.
		panAbs(dx, dy);
	}

	@Override
	public synchronized void panAbs(double dx, double dy) {
		// horizontal panning moves the time scale, only vertical panning moves the display
		if (timeScale != null) {
			// timeScale is null until the constructor assigns it, so a call before then only pans
			// vertically.
			timeScale.pan((int) dx);
		}
		// dx is replaced by 0, so the display itself moves only vertically.
		super.panAbs(0, dy);
	}

	@Override
	public synchronized void zoom(Point2D p, double scale) {
		zoomAbs(p, scale);
	}

	@Override
	public synchronized void zoomAbs(Point2D p, double scale) {
		if (timeScale != null) {
			// There is no super call, so the display's own transform is not scaled and only the
			// time scale zooms.
			timeScale.zoom(scale);
		}
	}
}
