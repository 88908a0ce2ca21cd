package sybevio.renderer.save;

import sybevio.model.SingleStepRelation;
import sybevio.renderer.PlanRenderer;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;
import sybevio.ui.layout.LogicalLayout;

import java.awt.Color;
import java.util.Iterator;

import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataColorAction;
import prefuse.data.Graph;
import prefuse.data.Schema;
import prefuse.data.Tree;
import prefuse.data.expression.Predicate;
import prefuse.data.tuple.TupleManager;
import prefuse.render.DefaultRendererFactory;
import prefuse.util.ColorLib;
import prefuse.util.PrefuseLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;

/**
 * Stores the current plan management process as PrefuseGraph.
 * 
 */
public class LogicalTopVisualization extends Visualization {

	public static final String PLANS = "plans";
	public static final String PLANS_NODES = PrefuseLib.getGroupName(PLANS, Graph.NODES);

	private PlanRenderer nodeRenderer;

	// ------------------------------------------------------------------------

	/** Creates a new empty LogicalTopVisualization. */
	public LogicalTopVisualization() {

		// -- set up renderers --

		nodeRenderer = new PlanRenderer();

		// One PlanRenderer draws every item, edges included.
		setRendererFactory(new DefaultRendererFactory(nodeRenderer));

		// -- set up processing actions --

		//
		// 1. Color Actions
		//
		ItemAction textColor = new ColorAction(PLANS_NODES, VisualItem.TEXTCOLOR, ColorLib.color(Color.BLACK));
		ItemAction borderColor = new ColorAction(PLANS_NODES, VisualItem.STROKECOLOR, ColorLib.color(Color.BLACK));

		// colors for nodes
		int[] palette = new int[] {
				ColorLib.rgb(255, 180, 180),
				ColorLib.rgb(190, 190, 255)
		};

		// colors for edges
		int[] edge_palette = new int[] {
				ColorLib.rgb(255, 180, 180),
				ColorLib.rgb(190, 190, 255),
				ColorLib.gray(0) };

		// Node color for fill
		DataColorAction fill = new DataColorAction(PLANS_NODES, "type", 0, VisualItem.FILLCOLOR, palette);

		ActionList color = new ActionList();
		color.add(fill);
		color.add(textColor);
		color.add(borderColor);
		putAction("color", color);

		// 2. Layout Action

		ActionList layout = new ActionList();
		layout.add(new LogicalLayout("plans"));
		layout.add(new RepaintAction());
		putAction("layout", layout);

		// -- set up the renderers --

		nodeRenderer.getImageFactory().preloadImages(items(), "collapsed_image");
		// Every run of "color" is followed by "layout", so colors are assigned before positions
		// are computed.
		alwaysRunAfter("color", "layout");
	}

	// ------------------------------------------------------------------------

	/**
	 * @return the visualized plan graph
	 */
	public VisualGraph getGraph() {
		return (VisualGraph) getGroup(PLANS);
	}

	/**
	 * Convenience class -- used to ensure that the proper revalidate and repaint calls are made when rendering.
	 */
	class RepaintAndRevalidateAction extends RepaintAction {
		@Override
		public void run(final double frac) {
			for (int i = 0; i < getDisplayCount(); i++) {
				getDisplay(i).revalidate();
			}
			super.run(frac);
		}
	}

	@Override
	public synchronized VisualGraph addGraph(final String group, final Graph graph, final Predicate filter,
			final Schema nodeSchema, final Schema edgeSchema) {
		checkGroupExists(group);
		String ngroup = PrefuseLib.getGroupName(group, Graph.NODES);
		String egroup = PrefuseLib.getGroupName(group, Graph.EDGES);

		VisualTable nt = addTable(ngroup, graph.getNodeTable(), filter, nodeSchema);
		VisualTable et = addTable(egroup, graph.getEdgeTable(), filter, edgeSchema);
		VisualGraph vg = new VisualGraph(nt, et, graph.isDirected(), graph.getNodeKeyField(),
				graph.getEdgeSourceField(), graph.getEdgeTargetField());
		vg.setVisualization(this);
		vg.setGroup(group);
		addDataGroup(group, vg, graph);

		// items of this graph are created as PlanNode / PlanEdge instances
		TupleManager ntm = new TupleManager(nt, vg, PlanNode.class);
		TupleManager etm = new TupleManager(et, vg, PlanEdge.class);
		nt.setTupleManager(ntm);
		et.setTupleManager(etm);
		vg.setTupleManagers(ntm, etm);
		// This must follow the tuple-manager setup, because setVisibility casts items to PlanNode
		// and PlanEdge.
		setVisibility(vg);
		return vg;
	}

	/**
	 * Shows only the spanning-tree root. Every node and edge reachable through its out-edges is
	 * hidden.
	 */
	private void setVisibility(VisualGraph g) {
		Tree tree = g.getSpanningTree();

		PlanNode rootNode = (PlanNode) tree.getRoot();

		rootNode.setVisible(true);

		hideChildren(rootNode);

	}

	/**
	 * Hides everything, root included, then reveals the direct children of parentNode.
	 */
	private void setVisibility(VisualGraph g, PlanNode parentNode) {
		Tree tree = g.getSpanningTree();

		PlanNode rootNode = (PlanNode) tree.getRoot();

		rootNode.setVisible(false);

		hideChildren(rootNode);

		showDirectChildren(parentNode);

	}

	/**
	 * Every out-edge stays hidden. A target node becomes visible only through a parent-child or
	 * successor relation.
	 */
	private void showDirectChildren(PlanNode parent) {
		Iterator iter = parent.outEdges();
		while (iter.hasNext()) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();

			if (rel.isParentChildRelation()) {
				edge.setVisible(false);
				child.setVisible(true);

			}
			// set successor nodes visible
			else if (rel.isHasSuccessor()) {
				edge.setVisible(false);
				child.setVisible(true);
			} else {
				edge.setVisible(false);
				child.setVisible(false);
			}

		}
	}

	/**
	 * Walks out-edges depth-first. Every edge and target below the parent is hidden, whatever the
	 * relation type.
	 */
	private void hideChildren(PlanNode parent) {
		Iterator iter = parent.outEdges();
		while (iter.hasNext()) {
			PlanEdge edge = (PlanEdge) iter.next();
			SingleStepRelation rel = edge.getRelation();
			PlanNode child = (PlanNode) edge.getTargetItem();

			if (rel.isParentChildRelation()) {
				edge.setVisible(false);
				child.setVisible(false);

			}
			// set successor edges / nodes not visible
			else if (rel.isHasSuccessor()) {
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
	 * Switch the visualized graph -- removes any existing graphs and sets the visualized graph to be the input graph.
	 * 
	 * @param planGraph
	 *            the graph to visualize
	 */
	public void setGraph(Graph planGraph) {

		// ensure needed automatically added columns exist
		Schema nodeSchema = PrefuseLib.getVisualItemSchema();
		// Same column setup as DebugVisualization: "collapsed_image" is the image field used by
		// PlanRenderer.
		nodeSchema.addColumn("collapsed_image", String.class);

		// clear visualization and add new graph
		reset();
		addGraph(PLANS, planGraph, null, nodeSchema, VisualItem.SCHEMA);
	}
}
