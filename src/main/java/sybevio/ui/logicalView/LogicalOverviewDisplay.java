/*
 * Builds a small 200x150 overview display for a LogicalOverviewVisualization, with pan, zoom,
 * tooltip and expand-toggle controls. It then lays out the tree and highlights the node with id
 * "Id0".
 */
package sybevio.ui.logicalView;

import sybevio.event.EventRouter;
import sybevio.ui.control.OverviewExpandedStateToggler;
import sybevio.ui.control.TooltipCreator;

import javax.swing.ToolTipManager;

import prefuse.Display;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;

public class LogicalOverviewDisplay extends Display {

	public EventRouter listener;
	
	public LogicalOverviewDisplay() {
		this(null, null);
	}
	
	public LogicalOverviewDisplay(LogicalOverviewVisualization planVisualization, EventRouter listener) {
		LogicalOverviewVisualization visualization = (planVisualization!=null)?planVisualization:new LogicalOverviewVisualization();
		setVisualization(visualization);
		
		this.listener = listener;
		
		setSize(200,150);
		addControlListener(new PanControl());
		addControlListener(new ZoomControl());
		addControlListener(new TooltipCreator());
		// These ToolTipManager settings belong to the shared Swing instance, so the zero initial
		// delay and the never-expiring tooltips also apply to every other component in the
		// application.
		ToolTipManager.sharedInstance().registerComponent(this);
		ToolTipManager.sharedInstance().setInitialDelay(0);
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		addControlListener(new OverviewExpandedStateToggler("plans", "layout"));
		
		setHighQuality(false);

		// The layout has to run before highlighting, because the pan that follows "filter" reads
		// the focused node's position.
		visualization.runLayout();
		visualization.setHighlighted("Id0");
		
	}
}
