package sybevio.renderer.save;

import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;

import java.awt.Color;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataColorAction;
import prefuse.activity.Activity;
import prefuse.data.Graph;
import prefuse.data.Schema;
import prefuse.data.expression.Predicate;
import prefuse.data.tuple.TupleManager;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.PrefuseLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.InGroupPredicate;

/**
 * Stores the current plan management process as PrefuseGraph, used via the
 * DebugDisplay.
 * 
 */
public class DebugVisualization extends Visualization {

	public static final String PLANS = "plans";
	public static final String PLANS_NODES = PrefuseLib.getGroupName(PLANS, Graph.NODES);
	public static final String PLANS_EDGES = PrefuseLib.getGroupName(PLANS, Graph.EDGES);

	private LabelRenderer nodeRenderer;
	private EdgeRenderer edgeRenderer;

	// ------------------------------------------------------------------------

	/** Creates a new empty DebugVisualization. */
	public DebugVisualization() {

		// -- set up renderers --
		
		this.nodeRenderer = new LabelRenderer("title", "collapsed_image");
		// Plain straight lines with an arrowhead at the target end.
		this.edgeRenderer = new EdgeRenderer(Constants.EDGE_TYPE_LINE, Constants.EDGE_ARROW_FORWARD);

		// The label renderer is the fallback. Only items in PLANS_EDGES get the edge renderer.
		DefaultRendererFactory rf = new DefaultRendererFactory(nodeRenderer);

		rf.add(new InGroupPredicate(PLANS_EDGES), edgeRenderer);
		setRendererFactory(rf);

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

		//colors for edges
		int[] edge_palette = new int[] { 
				ColorLib.rgb(255, 180, 180), 
				ColorLib.rgb(190, 190, 255), 
				ColorLib.gray(0) };
		
		//Node color for fill
		DataColorAction fill = new DataColorAction(PLANS_NODES, "type", 0, VisualItem.FILLCOLOR, palette);

		// Edge stroke and fill use the same relationType palette, so a filled arrowhead matches
		// its line. Nominal relation values are mapped onto the three palette entries.
		DataColorAction edges = new DataColorAction(PLANS_EDGES, "relationType", 0, VisualItem.STROKECOLOR,
				edge_palette);
		ItemAction edgeColor = new DataColorAction(PLANS_EDGES, "relationType", 0, VisualItem.FILLCOLOR, edge_palette);

		ActionList color = new ActionList();
		color.add(fill);
		color.add(textColor);
		color.add(borderColor);
		color.add(edges);
		color.add(edgeColor);
		// The name "color" is run by runLayout and passed to DebugDisplay's toggler.
		putAction("color", color);


		// 2. Layout Action (repaints continuously)
		ActionList layout = new ActionList(Activity.INFINITY);
		layout.add(new RepaintAction());
		putAction("layout", layout);

		// -- set up the renderers --
		
		nodeRenderer.getImageFactory().preloadImages(items(), "image");
	}

	// ------------------------------------------------------------------------

	/**
	 * Switch the visualized graph -- removes any existing graphs and sets the
	 * visualized graph to be the input graph.
	 * 
	 * @param planGraph
	 *            the graph to visualize
	 */
	public void setGraph(Graph planGraph) {

		// ensure needed automatically added columns exist
		Schema nodeSchema = PrefuseLib.getVisualItemSchema();
		// The "collapsed_image" column feeds the node renderer's image field. A fresh schema is
		// built on every call.
		nodeSchema.addColumn("collapsed_image", String.class);

		// clear visualization and add new graph
		reset();
		addGraph(PLANS, planGraph, null, nodeSchema, VisualItem.SCHEMA);
	}

	/**
	 * @return the visualized plan graph
	 */
	public VisualGraph getGraph() {
		return (VisualGraph) getGroup(PLANS);
	}

	/**
	 * Convenience class -- used to ensure that the proper revalidate and repaint
	 * calls are made when rendering.
	 */
	class RepaintAndRevalidateAction extends RepaintAction {
		/**
		 * Revalidates every display attached to this visualization before repainting.
		 */
		@Override
		public void run(double frac) {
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
		// Both tables and the graph share these managers, so an item reached through any of them
		// is a PlanNode or PlanEdge.
		nt.setTupleManager(ntm);
		et.setTupleManager(etm);
		vg.setTupleManagers(ntm, etm);

		return vg;
	}

	public void runLayout() {
		// color first then alignment
		run("color");
		run("layout");

	}
}
