/*
 * Shows the logical plan visualization in a prefuse display, with pan, drag and expand-toggle
 * controls attached. A resize listener reruns the visualization's "layout" action so node
 * positions follow the component's size.
 */
package sybevio.ui.logicalView;

import sybevio.ui.PlanNode;
import sybevio.ui.control.ExpandedStateToggler;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import prefuse.Display;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;

/***************************************************************************************
 * Class inheriting Display (prefuse) responsible for displaying Logical 
 * Visualization View
 *
 */
public class LogicalDisplay extends Display {

	public LogicalDisplay() {
		this(null);
	}
	
	/**
	 * A null argument is replaced by a new LogicalVisualization, which is the path the no-argument
	 * constructor takes.
	 */
	public LogicalDisplay(LogicalVisualization planVisualization) {
		if (planVisualization == null)
			planVisualization = new LogicalVisualization();
		setVisualization(planVisualization);
		
		addControlListener(new ExpandedStateToggler(LogicalVisualization.PLANS_NODES, "color"));
		addControlListener(new PanControl());
		addControlListener(new DragControl());
		addComponentListener(new ResizeHandler());
		
		// The zoom items act on a display, so they are bound to this one once the visualization is
		// set.
		planVisualization.zoomToItem.setDisplay(this);
		planVisualization.zoomOutItem.setDisplay(this);
		
		// The logical view is built only when the visualization already has a panel, starting from
		// the spanning-tree root, which the cast requires to be a PlanNode.
		if (planVisualization.panel != null)
			((LogicalPlanViewPanel)planVisualization.panel).createLogicalView((PlanNode)planVisualization.getGraph().getSpanningTree().getRoot());
	}
	
	class ResizeHandler extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			getVisualization().run("layout");
		}
	} // end of inner class ResizeHandler
	
} // end of LogicalDisplay class
