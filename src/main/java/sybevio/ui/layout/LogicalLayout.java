/*
 * A layout action whose run only logs the layout root's plan, returning early when the group has
 * no graph; it sets no positions or visibility. Two recursive helpers walk out-edges: one hides
 * everything reachable, the other shows children selectively and keeps them visible only below
 * expanded nodes.
 */
package sybevio.ui.layout;

import sybevio.model.SingleStepRelation;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;

import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.action.layout.graph.TreeLayout;
import prefuse.visual.VisualGraph;

public class LogicalLayout extends TreeLayout {
	private final Logger log = Logger.getLogger(this.getClass());

	public LogicalLayout(String group) {
		super(group);
	}

	/**
	 * Logs the layout root; positions nothing.
	 * 
	 * @see prefuse.action.Action#run(double)
	 */
	@Override
	public void run(double frac) {
		VisualGraph g = (VisualGraph) this.getVisualization().getGroup(this.getGroup());
		if (g == null) {
			log.debug("cannot layout without graph");
			return;
		}

		PlanNode rootNode = (PlanNode) this.getLayoutRoot();

		log.debug("laying out root:" + rootNode.getPlan());
	}

	/**
	 * Hides each edge and target reachable through any out-edge, whatever its relation.
	 */
	private void hideChildren(PlanNode parent) {
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				edge.setVisible(false);
				child.setVisible(false);
			} else if ((rel.isHasSuccessor())) {
				edge.setVisible(false);
				child.setVisible(false);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}
			hideChildren(child);
		}
	}

	/**
	 * Parent-child edges and targets take visible; successor targets take visible with their edges
	 * hidden; all other edges and targets are hidden.
	 */
	private void layoutChildren(PlanNode parent, boolean visible) {
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				edge.setVisible(visible);
				child.setVisible(visible);
			} else if ((rel.isHasSuccessor())) {
				edge.setVisible(false);
				child.setVisible(visible);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}
			// Once false, visibility stays false for the whole subtree below a child that is not
			// expanded.
			layoutChildren(child, visible & (child.isExpanded()));
		}
	}
}
