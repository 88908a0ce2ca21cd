/*
 * Creates a new SingleStepGraph for a plan node and steps over the node's outgoing edges when the
 * plan has subplans; it returns that new graph, not the one passed in.
 */
package sybevio.model;

import sybevio.ui.PlanNode;

import java.util.Iterator;

import javax.swing.ImageIcon;

public class PlanGraphFactory {
	
	static ImageIcon img_cyclical = new ImageIcon("images/cyclical_small.gif");

	
	public static SingleStepGraph createPlanGraph(PlanNode plan, SingleStepGraph graph) {
		int xPos = 10;
		int yPos = 10;
		
		SingleStepGraph tempGraph = new SingleStepGraph();
		
		if (plan.getPlan().getHasSubplans()) {
			Iterator iter = plan.outEdges();
			while (iter.hasNext()) {
				// outgoing edges are not processed yet
				iter.next();
			}
		}
		return tempGraph;
	}
	
	
}
