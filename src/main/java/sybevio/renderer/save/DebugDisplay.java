package sybevio.renderer.save;

import sybevio.ui.control.ExpandedStateToggler;
import sybevio.ui.logicalView.LogicalVisualization;

import prefuse.Display;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;

public class DebugDisplay extends Display {

	/**
	 * Create a new DebugDisplay.
	 * 
	 * @param visualization
	 *            the visualization to show, or null for a new DebugVisualization
	 */
	public DebugDisplay(DebugVisualization visualization) {
		super();

		// A null argument gets a fresh DebugVisualization.
		setVisualization((visualization != null) ? visualization : new DebugVisualization());
		// The toggler is given the action name "color", which DebugVisualization registers.
		addControlListener(new ExpandedStateToggler(LogicalVisualization.PLANS_NODES, "color"));
		setSize(700, 600);

		addControlListener(new DragControl());
		addControlListener(new ZoomControl());
		addControlListener(new WheelZoomControl());
		addControlListener(new PanControl());

	}

	/**
	 * Create a new DebugDisplay with a new DebugVisualization.
	 */
	public DebugDisplay() {
		this(null);
	}

}
