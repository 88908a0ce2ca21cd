/*
 * Positions and shows the part of a plan graph that belongs to one expanded node, and does nothing
 * while the visualization's zoom-out item has started. Each run hides every node and edge and
 * picks the first node flagged expanded, or else the layout root. If none of that node's direct
 * children is of type "ifThenElse", they are stacked in the display center; otherwise the first
 * child's successor chain is drawn as a flow chart, with then/else branches one column to the
 * right. The flow-chart methods share ypos_flowchart, xpos_flowchart, maxx and lastThenNode as a
 * running cursor, so their call order decides the positions.
 */
package sybevio.ui.layout;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepRelation;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;
import sybevio.ui.logicalView.LogicalVisualization;

import java.awt.Point;
import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.action.layout.graph.TreeLayout;
import prefuse.data.tuple.TupleSet;
import prefuse.visual.VisualGraph;

public class FullLogicalLayout extends TreeLayout {
	private final Logger log = Logger.getLogger(this.getClass());

	PlanNode rootNode;
	/**
	 * Top edge for the next flow-chart node; during one flow-chart pass it only grows.
	 */
	private double ypos_flowchart;
	/**
	 * Center x of the current flow-chart column; branch code adds maxx + xoffset before recursing
	 * and subtracts it after, so nested branches end up one column further right each level.
	 */
	private double xpos_flowchart;

	/**
	 * Vertical gap between consecutive flow-chart nodes.
	 */
	private double yoffset = 40.;

	/**
	 * Horizontal gap added to maxx to get the distance between a column and its branch column.
	 */
	private double xoffset = 60.;

	/**
	 * Widest width found by getMaxX, also used as the column width for every branch shift.
	 */
	private double maxx = 0;

	/**
	 * Last node of the most recent then-branch chain, read by a later else branch; only
	 * positionNormal assigns it, and nothing resets it between runs.
	 */
	private PlanNode lastThenNode;

	public FullLogicalLayout(String group) {
		super(group);
	}

	/**
	 * Actually layouts the graph.
	 * 
	 * @see prefuse.action.Action#run(double)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run(double frac) {
		// While the zoom-out item has started, positions and visibility are left untouched.
		if (!((LogicalVisualization) getVisualization()).zoomOutItem.started) {
			VisualGraph g = (VisualGraph) this.getVisualization().getGroup(this.getGroup());
			if (g == null) {
				log.debug("cannot layout without graph");
				return;
			}
			rootNode = (PlanNode) this.getLayoutRoot();
			// Set rootNode starting y and x positions
			rootNode.setY((this.getVisualization().getDisplay(0).getDisplayY() + this.getVisualization().getDisplay(0).getHeight() / 2));
			rootNode.setX((this.getVisualization().getDisplay(0).getDisplayX() + this.getVisualization().getDisplay(0).getWidth() / 2));
			Point p = new Point(this.getVisualization().getDisplay(0).getHeight() / 2, this.getVisualization().getDisplay(0).getWidth() / 2);

			// With no node flagged expanded, the layout root's children are shown instead.
			PlanNode expanded = findExpanded(g);
			if (expanded == null) {
				expanded = rootNode;
			}
			if (expanded == null) {
				hideAll(g);
				rootNode.setExpanded(true);
				if (isChildPlan(rootNode)) {
					showDirectChildren(rootNode);
				} else {
					showFlowChartLayout(rootNode);
				}
			} else {
				// hide other nodes
				hideAll(g);
				// Plain children are stacked; an "ifThenElse" child switches to the flow chart.
				if (isChildPlan(expanded)) {
					showDirectChildren(expanded);
				} else {
					showFlowChartLayout(expanded);
				}
			}
		}
	}

	/**
	 * Returns false as soon as a parent-child edge leads to a node whose plan type is
	 * "ifThenElse"; with no such child, or no out-edges, it returns true.
	 */
	private boolean isChildPlan(PlanNode expanded) {
		for (Iterator iter = expanded.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				if ("ifThenElse".equals(child.getPlan().getType())) {
					// an if-then-else child needs the flow chart layout
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each run starts with nothing shown; the show methods then turn on only what they lay out.
	 */
	private void hideAll(VisualGraph g) {
		// Set all nodes to invisible
		TupleSet nodeSet = g.getNodes();
		for (Iterator iter = nodeSet.tuples(); iter.hasNext();) {
			PlanNode tempNode = (PlanNode) iter.next();
			tempNode.setVisible(false);
		}
		// Set all edges to invisible
		TupleSet edgeSet = g.getEdges();
		for (Iterator iter = edgeSet.tuples(); iter.hasNext();) {
			PlanEdge tempEdge = (PlanEdge) iter.next();
			tempEdge.setVisible(false);
		}
	}

	/**
	 * Returns the first flagged node in the node set's iteration order, or null; later flagged
	 * nodes are ignored.
	 */
	private PlanNode findExpanded(VisualGraph g) {
		// Look for the (single) expanded node
		TupleSet nodeSet = g.getNodes();
		for (Iterator iter = nodeSet.tuples(); iter.hasNext();) {
			PlanNode tempNode = (PlanNode) iter.next();
			if (tempNode.isExpanded()) {
				return tempNode;
			}
		}
		return null;
	}

	/**
	 * Shows the parent's parent-child targets in one centered column; every out-edge and every
	 * other target is hidden.
	 */
	private void showDirectChildren(PlanNode parent) {
		// First show all children
		int numChildren = 0;
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				edge.setVisible(false);
				child.setVisible(true);
				// Only under sequential subplan order does the first child's chain get its edges
				// shown.
				if (parent.getPlan().getSubplanOrder() == SingleStep.SEQUENTIALLY && numChildren == 0) {
					layoutSuccessors(child, true);
				}
				numChildren++;
			} else if ((rel.isHasSuccessor())) {
				edge.setVisible(false);
				child.setVisible(false);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}
		}
		// Stores the display center for the zoom-out item; any exception here is ignored and
		// layout continues.
		try {
			((LogicalVisualization) getVisualization()).zoomOutItem.p = new Point();
			((LogicalVisualization) getVisualization()).zoomOutItem.p.x = (this.getVisualization().getDisplay(0).getWidth() / 2 + this.getVisualization().getDisplay(0).getX());
			((LogicalVisualization) getVisualization()).zoomOutItem.p.y = (this.getVisualization().getDisplay(0).getHeight() / 2 + this.getVisualization().getDisplay(0).getY());
		} catch (Exception e) {
		}
		// now layout the children
		double dy = this.getVisualization().getDisplay(0).getHeight() / (numChildren + 1);
		// dy comes from integer division, giving numChildren + 1 equal gaps; e.g. height 500 and 2
		// children give dy 166, placing the children at displayY + 166 and + 332.
		double ypos = this.getVisualization().getDisplay(0).getDisplayY() + dy;
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				child.setY(ypos);
				child.setX(this.getVisualization().getDisplay(0).getDisplayX() + this.getVisualization().getDisplay(0).getWidth() / 2);
				ypos += dy;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void showFlowChartLayout(PlanNode parent) {
		int numChildren = 0;
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				edge.setVisible(false);
				child.setVisible(true);
				// Layout successors
				if (parent.getPlan().getSubplanOrder() == SingleStep.SEQUENTIALLY && numChildren == 0) {
					layoutSuccessors(child, true);
				} else if (numChildren == 0) {
					layoutSuccessors(child, false);
				}
				numChildren++;
			} else if ((rel.isHasSuccessor())) {
				edge.setVisible(false);
				child.setVisible(false);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}
		}

		ypos_flowchart = this.getVisualization().getDisplay(0).getDisplayY();

		// Replaced by the first parent-child target in out-edge order; only that child and what
		// hangs off it are positioned.
		PlanNode firstChild = new PlanNode();
		PlanEdge edge;
		SingleStepRelation rel;
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			edge = (PlanEdge) iter.next();
			rel = edge.getRelation();
			firstChild = (PlanNode) edge.getTargetItem();
			// .. step one down
			if ((rel.isParentChildRelation())) {
				// maxx must be reset because getMaxX only raises it; e.g. chain widths 80, 120,
				// 100 give maxx 120, a column center at displayX + 60 and branches 180 further
				// right.
				maxx = 0;
				getMaxX(firstChild);
				xpos_flowchart = this.getVisualization().getDisplay(0).getDisplayX() + maxx * .5;
				// Positions are centers, so half the height is added to put the top edge at the
				// cursor.
				firstChild.setY(ypos_flowchart + firstChild.getBounds().getHeight() * .5);
				firstChild.setX(xpos_flowchart);
				break;
			}
		}
		// Branches hanging directly off the first child are placed before its successors, and the
		// cursor drops past each branch's last successor.
		for (Iterator iter = firstChild.outEdges(); iter.hasNext();) {
			edge = (PlanEdge) iter.next();
			rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();

			if (rel.isThenBranch()) {
				xpos_flowchart += maxx + xoffset;
				positionNormal(child);
				ypos_flowchart += getLastSuccessor(child).getBounds().getHeight() + yoffset;
				xpos_flowchart -= maxx + xoffset;
			} else if (rel.isElseBranch()) {
				// An else branch first drops by its own first node's height, which a then branch
				// does not.
				ypos_flowchart += child.getBounds().getHeight() + yoffset;
				xpos_flowchart += maxx + xoffset;
				positionNormal(child);
				ypos_flowchart += getLastSuccessor(child).getBounds().getHeight() + yoffset;
				xpos_flowchart -= maxx + xoffset;

			}

		}
		// The first child's successors go in the main column below everything placed so far.
		for (Iterator iter = firstChild.outEdges(); iter.hasNext();) {
			edge = (PlanEdge) iter.next();
			rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isHasSuccessor())) {
				ypos_flowchart += firstChild.getBounds().getHeight() + yoffset;
				positionNormal(child);
			}
		}
	}

	/**
	 * Follows only hasSuccessor edges, so nodes inside branches do not widen the column.
	 */
	private void getMaxX(PlanNode parent) {
		if (parent.getBounds().getWidth() > maxx) {
			maxx = parent.getBounds().getWidth();
		}
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			PlanNode child = (PlanNode) edge.getTargetItem();
			SingleStepRelation rel = edge.getRelation();
			if ((rel.isHasSuccessor())) {
				getMaxX(child);
			}
		}
	}

	/**
	 * Places the node's top at the cursor, then its branches one column right, then its successors
	 * below.
	 */
	private void positionNormal(PlanNode child) {
		child.setY(ypos_flowchart + child.getBounds().getHeight() * .5);
		child.setX(xpos_flowchart);
		for (Iterator iter = child.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode nextChild = (PlanNode) edge.getTargetItem();
			if (rel.isThenBranch()) {
				xpos_flowchart += maxx + xoffset;
				positionNormal(nextChild);
				// A following else branch starts below this then chain's last node.
				lastThenNode = getLastSuccessor(nextChild);
				xpos_flowchart -= maxx + xoffset;
			} else if (rel.isElseBranch()) {
				xpos_flowchart += maxx + xoffset;
				if (lastThenNode != null) {
					ypos_flowchart += lastThenNode.getBounds().getHeight() + yoffset;
				}
				positionNormal(nextChild);
				xpos_flowchart -= maxx + xoffset;
			}
		}
		for (Iterator iter = child.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode nextChild = (PlanNode) edge.getTargetItem();
			if ((rel.isHasSuccessor())) {
				// The step down starts from the cursor as already moved by any branches of this
				// node.
				ypos_flowchart += child.getBounds().getHeight() + yoffset;
				positionNormal(nextChild);
			}
		}
	}

	/**
	 * Follows the first hasSuccessor edge at each node to the chain's end; a node without one is
	 * returned itself.
	 */
	PlanNode getLastSuccessor(PlanNode parent) {
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode nextChild = (PlanNode) edge.getTargetItem();
			if ((rel.isHasSuccessor())) {
				return getLastSuccessor(nextChild);
			}
		}
		return parent;

	}

	/**
	 * Hides every edge and target reachable through any out-edge; the expanded argument is passed
	 * along but never read.
	 */
	private void layoutChildren(PlanNode parent, boolean expanded) {
		// Hide all descendants
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isParentChildRelation())) {
				edge.setVisible(false);
				child.setVisible(false);
				layoutChildren(child, expanded);
			} else if ((rel.isHasSuccessor())) {
				edge.setVisible(false);
				child.setVisible(false);
				layoutChildren(child, expanded);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}
			layoutChildren(child, expanded);
		}
	}

	/**
	 * Sets only edge visibility along a successor chain: successor edges take visible,
	 * then/else/end-branch edges are always shown, and then/else subtrees are walked with true.
	 */
	private void layoutSuccessors(PlanNode first, boolean visible) {
		boolean hasElse = false;
		for (Iterator iter = first.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();
			if ((rel.isHasSuccessor())) {
				// Suppresses only successor edges that come after an else edge in this node's
				// out-edge order; their chains are still walked.
				if (!hasElse) {
					edge.setVisible(visible);
				}
				layoutSuccessors(child, visible);

			} else if ((rel.isEndBranchRelation())) {
				edge.setVisible(true);
			} else if ((rel.isThenBranch())) {
				edge.setVisible(true);
				layoutSuccessors(child, true);
			} else if ((rel.isElseBranch())) {
				edge.setVisible(true);
				layoutSuccessors(child, true);
				hasElse = true;
			}
		}
	}

}
