/*
 * Lays out a plan graph as a compact top-to-bottom tree, colours its edges gray and keeps one
 * highlighted node panned into view. addGraph makes the node and edge tables produce OverviewNode
 * and PlanEdge items, which setHighlighted and showChildren rely on when they cast. Every node and
 * edge reachable from the spanning-tree root is made visible when a graph is added. Running
 * "filter" lays out the tree, places collapsed subtrees and recolours, and the registered
 * follow-up "pan" then moves the display toward the focused item.
 */
package sybevio.ui.logicalView;

import sybevio.ui.PlanEdge;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.CollapsedSubtreeLayout;
import prefuse.action.layout.graph.NodeLinkTreeLayout;
import prefuse.data.Graph;
import prefuse.data.Schema;
import prefuse.data.Tree;
import prefuse.data.expression.Predicate;
import prefuse.data.tuple.TupleManager;
import prefuse.data.tuple.TupleSet;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.ShapeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.PrefuseLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.InGroupPredicate;

public class LogicalOverviewVisualization extends Visualization {
	
	private final Logger log = Logger.getLogger(getClass());
	
	public static final String PLANS = "plans";
	public static final String PLANS_NODES = PrefuseLib.getGroupName(PLANS, Graph.NODES);
	public static final String PLANS_EDGES = PrefuseLib.getGroupName(PLANS, Graph.EDGES);

	private ShapeRenderer nodeRenderer;
	private EdgeRenderer edgeRenderer;

	public LogicalPlanViewPanel panel;
	
	final String group = "mygroup";
	Tree ts;

	public LogicalOverviewVisualization() {
		super();

		// Nodes not in the edge group fall back to this shape renderer with size 10, and edges in
		// PLANS_EDGES get straight lines with no arrowheads.
		nodeRenderer = new ShapeRenderer(10);
		edgeRenderer = new EdgeRenderer(Constants.EDGE_TYPE_LINE, Constants.EDGE_ARROW_NONE);

		// set renderers
		DefaultRendererFactory rf = new DefaultRendererFactory(nodeRenderer);
		rf.add(new InGroupPredicate(PLANS_EDGES), edgeRenderer);

		setRendererFactory(rf);

		ts = new Tree();
		
		ColorAction edges = new ColorAction(PLANS_EDGES, VisualItem.STROKECOLOR, ColorLib.color(Color.GRAY));

		
		// define a categorical color palette
		int[] palette = new int[] { ColorLib.color(Color.BLACK), ColorLib.color(Color.GRAY) };

		// set up the actions
		ActionList color = new ActionList();
		color.add(edges);
		color.add(new RepaintAction());
		putAction("color", color);
				

		ActionList layout = new ActionList();
		getGroup("plans");
		
		// tree layout
		NodeLinkTreeLayout myTreeLayout = new NodeLinkTreeLayout(PLANS,Constants.ORIENT_TOP_BOTTOM, 20.0, 15.0, 10.0 );
		myTreeLayout.setLayoutAnchor(new Point(100,10));
		layout.add(myTreeLayout);
		layout.add(new RepaintAction());
		putAction("treeLayout", layout);
		
	    AutoPanAction autopan = new AutoPanAction();
		
		//CollapsedSubtreeLayout is the layout for collapsing a subtree, must be used after a treeLayout
		CollapsedSubtreeLayout subLayout = new CollapsedSubtreeLayout(PLANS,Constants.ORIENT_TOP_BOTTOM);
		putAction("subLayout", subLayout);


		/**
		 * ActionList filter - runs the tree layout, the collapsed subtree layout and the coloring
		 */
		ActionList filter = new ActionList();
		filter.add(myTreeLayout);
		filter.add(subLayout);
		filter.add(color);
		
		putAction("filter", filter);
		
		ActionList pan = new ActionList();
		pan.add(autopan);
		putAction("pan", pan);
		
		// Because "pan" always runs after "filter", every relayout also recentres the display on
		// the focused node.
		alwaysRunAfter("filter", "pan");
	}	

    public void runLayout(){
    	run("color");
		run("filter");
    }
    
	/**
	 * Every node is first reset to gray, and the node whose plan id equals the argument turns
	 * black and becomes the only focus tuple. If no id matches, the focus set is left unchanged.
	 */
	public void setHighlighted(String id) {
		Iterator iter = items(PLANS_NODES);
		while (iter.hasNext()) {
			
			OverviewNode child = (OverviewNode) (iter.next());
			child.setFillColor(ColorLib.color(Color.GRAY));
			if (child.getPlan().getId().equals(id)) {
				child.setFillColor(ColorLib.color(Color.BLACK));
				TupleSet ts = this.getFocusGroup(Visualization.FOCUS_ITEMS);
				ts.setTuple(child);
			}
		}
		run("color");
		run("filter");
	}

	/**
	 * Mirrors Visualization.addGraph, but installs custom tuple managers and sets visibility
	 * before returning.
	 */
	public synchronized VisualGraph addGraph(String group, Graph graph,
			Predicate filter, Schema nodeSchema, Schema edgeSchema) {
		
		checkGroupExists(group);
		String ngroup = PrefuseLib.getGroupName(group, Graph.NODES);
		String egroup = PrefuseLib.getGroupName(group, Graph.EDGES);
		VisualTable nt = addTable(ngroup, graph.getNodeTable(), filter,
				nodeSchema);
		VisualTable et = addTable(egroup, graph.getEdgeTable(), filter,
				edgeSchema);
		VisualGraph vg = new VisualGraph(nt, et, graph.isDirected(),
				graph.getNodeKeyField(), graph.getEdgeSourceField(), graph
						.getEdgeTargetField());
		vg.setVisualization(this);
		vg.setGroup(group); // passes through to edge and node tables
		addDataGroup(group, vg, graph);
		// These tuple managers make each row of the visual tables appear as an OverviewNode or a
		// PlanEdge, so the casts elsewhere in this class hold.
		TupleManager ntm = new TupleManager(nt, vg, OverviewNode.class);
		TupleManager etm = new TupleManager(et, vg, PlanEdge.class);
		nt.setTupleManager(ntm);
		et.setTupleManager(etm);
		vg.setTupleManagers(ntm, etm);
		
		setVisibility(vg);
		return vg;
	}

	/**
	 * Set a new Graph for this visualization. This method will remove any
	 * previously mapped graph data.
	 * 
	 * @param planGraph
	 *            the graph data
	 */
	public void setGraph(Graph planGraph) {
	
		Schema nodeSchema = PrefuseLib.getVisualItemSchema();

		// remove existing graph data
		reset();

		addGraph(PLANS, planGraph, null, nodeSchema, VisualItem.SCHEMA);
	}

	/**
	 * The root is made visible here because showChildren only marks the targets of the edges it
	 * follows.
	 */
	public void setVisibility(VisualGraph g) {

		Tree tree = g.getSpanningTree();
		
		OverviewNode rootNode = (OverviewNode) tree.getRoot();
		
		rootNode.setVisible(true);
		
		showChildren(rootNode);
	}

	/**
	 * Walks the out-edges depth first, making each edge and its target visible and then recursing
	 * into the target.
	 */
	public void showChildren(OverviewNode parent) {
		
		for (Iterator iter = parent.outEdges(); iter.hasNext();) {
			PlanEdge edge = (PlanEdge) (iter.next());
			edge.getRelation();
			OverviewNode child = (OverviewNode) edge.getTargetItem();
			edge.setVisible(true);
			child.setVisible(true);
			showChildren(child);
		}
	}
	
	/**
	 * Auto pan the view to keep the highlighted node focused.
	 */
	public class AutoPanAction extends Action
	{
		/**
		 * m_start is the absolute point at the display centre when the pan begins, m_end is the
		 * focused item's position, and m_cur is the scratch point for the current step.
		 */
		private Point2D m_start = new Point2D.Double();
		private Point2D m_end   = new Point2D.Double();
		private Point2D m_cur   = new Point2D.Double();
		
	    public void run(double frac) {
	        TupleSet ts = m_vis.getFocusGroup(Visualization.FOCUS_ITEMS);
	        // With no focused item there is nothing to pan to.
	        if ( ts.getTupleCount() == 0 ) return;
	        // At frac 0 the start point is taken from the centre of the first display, and the
	        // display jumps straight to the item.
	        if ( frac == 0.0 ) {
	            VisualItem vi = (VisualItem)ts.tuples().next();
	            
	            m_cur.setLocation(getVisualization().getDisplay(0).getWidth()/2,
	            		getVisualization().getDisplay(0).getHeight()/2);
	            
	            getVisualization().getDisplay(0).getAbsoluteCoordinate(m_cur, m_start);
	            
	            m_end.setLocation(vi.getX(), vi.getY()); //coord
	            
	            getVisualization().getDisplay(0).panToAbs(m_end);
	        } else {
	            // Linear interpolation: with start (0,0), end (100,50) and frac 0.5, the display
	            // pans to (50,25).
	            m_cur.setLocation(m_start.getX() + frac*(m_end.getX() - m_start.getX()),
	            				  m_start.getY() + frac*(m_end.getY() - m_start.getY()));
	            getVisualization().getDisplay(0).panToAbs(m_cur);
	        }
	    }
	}
}
