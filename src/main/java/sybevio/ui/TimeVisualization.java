/*
 * Holds a plan graph in the "activities" group, with nodes as PlanNode and edges as PlanEdge, and
 * defines two action lists. "layout" sets y positions with ActivityLayout, x positions with an
 * IntervalLayout driven by the time scale, then applies highlight colours and revalidates and
 * repaints the displays. "highlight" only recolours and repaints. Highlight state lives both in
 * the FOCUS_ITEMS focus group and in a per-node flag, and both setHighlighted and changes in the
 * search group feed it. setGraph and setTimeScale must both have been called before running
 * "layout" gives positioned items.
 */
package sybevio.ui;

import sybevio.model.SingleStepGraph;
import sybevio.renderer.ActivityEdgeRenderer;
import sybevio.renderer.ActivityNodeRenderer;
import sybevio.ui.layout.ActivityLayout;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;
import at.ac.tuwien.cs.timevis.prefuse.IntervalLayout;
import at.ac.tuwien.cs.timevis.prefuse.TimeLayout;

import java.awt.Color;
import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.data.Graph;
import prefuse.data.Schema;
import prefuse.data.Tuple;
import prefuse.data.event.TupleSetListener;
import prefuse.data.expression.Predicate;
import prefuse.data.search.PrefixSearchTupleSet;
import prefuse.data.search.SearchTupleSet;
import prefuse.data.tuple.TupleManager;
import prefuse.data.tuple.TupleSet;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.DefaultRendererFactory;
import prefuse.util.PrefuseLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.InGroupPredicate;

@SuppressWarnings("serial")
public class TimeVisualization extends Visualization {
	public static final String ACTIVITIES = "activities";
	/**
	 * Group names of the node and edge tables under the activities graph, built by
	 * PrefuseLib.getGroupName.
	 */
	public static final String NODES = PrefuseLib.getGroupName(ACTIVITIES, Graph.NODES);
	public static final String ACTIVITY_EDGES = PrefuseLib.getGroupName(ACTIVITIES, Graph.EDGES);
	private AbstractShapeRenderer nodeRenderer;
	private AbstractShapeRenderer edgeRenderer;
	private TimeLayout intervalLayout;
	private AdvancedTimeScale timeScale;
	private HighlightAction highlightAction;
	private boolean collapsed = false;

	public TimeVisualization() {
		// The node renderer reads the "title" and "collapsed_image" columns and the end x stored
		// in PlanNode.ENDX.
		nodeRenderer = new ActivityNodeRenderer("title", "collapsed_image", PlanNode.ENDX);
		nodeRenderer.setRenderType(AbstractShapeRenderer.RENDER_TYPE_DRAW_AND_FILL);
		edgeRenderer = new ActivityEdgeRenderer();

		DefaultRendererFactory rf = new DefaultRendererFactory(nodeRenderer);
		// Items in the edge group get the edge renderer; everything else falls back to the node
		// renderer.
		rf.add(new InGroupPredicate(ACTIVITY_EDGES), edgeRenderer);

		setRendererFactory(rf);
		highlightAction = new HighlightAction(NODES);
		/**
		 * using the timescale for layout
		 */
		intervalLayout = new IntervalLayout(NODES, "realStart", "realEnd", PlanNode.ENDX);
		ActionList al = new ActionList();

		/**
		 * ActivityLayout updates the y-position of the nodes, whereas the Interval Layout updates the x-position of
		 * nodes and edges
		 */
		al.add(new ActivityLayout("activities"));
		// update the x position
		al.add(intervalLayout);
		// Highlighting runs after the layouts so the colours apply to the freshly positioned
		// items.
		al.add(highlightAction);

		// Displays size themselves from item bounds, so they are revalidated before the repaint.
		al.add(new RepaintAndRevalidateAction());

		putAction("layout", al);

		al = new ActionList();
		al.add(highlightAction);
		al.add(new RepaintAction());
		putAction("highlight", al);

		/**
		 * Searching
		 */
		SearchTupleSet search = new PrefixSearchTupleSet();
		// Prefix search results form their own focus group, and any change to the matches reruns
		// "highlight".
		addFocusGroup(SEARCH_ITEMS, search);
		getGroup(SEARCH_ITEMS).addTupleSetListener(new TupleSetListener() {
			public void tupleSetChanged(TupleSet tset, Tuple[] added, Tuple[] removed) {
				runHighlight();
			}
		});

	}

	public void runLayout() {
		run("layout");
	}

	public void runHighlight() {
		run("highlight");
	}

	/**
	 * Toggles one node by plan id: if it is not highlighted it becomes the only focus item,
	 * otherwise the focus group is cleared; every other node loses its flag. Clicking the same id
	 * twice therefore highlights it and then clears it. When alien is false the id is also passed
	 * on through display 0, which must be a TimeDisplay.
	 */
	public void setHighlighted(String id, boolean alien) {
		Iterator iter = items(NODES);
		for (; iter.hasNext();) {
			PlanNode child = (PlanNode) iter.next();
			if (child.getPlan().getId().equals(id)) {
				TupleSet ts = getFocusGroup(Visualization.FOCUS_ITEMS);
				if (!child.getHighlight()) {
					ts.setTuple(child);
					child.setHighlight(true);
				} else {
					// clear empties the whole focus group, not just this node.
					ts.clear();
					child.setHighlight(false);
				}
			} else {
				child.setHighlight(false);
			}
		}
		if (!alien)
			((TimeDisplay)getDisplay(0)).setHighlight(id);
		run("highlight");
	}

	/**
	 * Expands the matching node only if it has subplans, but always expands all of its ancestors;
	 * no layout is run here.
	 */
	public void setExpanded(String id) {
		Iterator iter = items(NODES);
		for (; iter.hasNext();) {
			PlanNode child = (PlanNode) iter.next();
			if (child.getPlan().getId().equals(id)) {
				if (child.getSubPlans()) {
					child.setExpanded(true);
				}
				expandParents(child);
			}
		}

	}

	/**
	 * Recursion stops at the root, whose parent is null.
	 */
	private void expandParents(PlanNode child) {
		PlanNode parent = (PlanNode) child.getParent();
		if (parent != null) {
			parent.setExpanded(true);
			expandParents(parent);
		}

	}

	/**
	 * Follows prefuse's graph setup but installs TupleManagers that create PlanNode and PlanEdge
	 * items, which the PlanNode casts elsewhere in this class depend on. checkGroupExists rejects
	 * a name that is already in use.
	 */
	public synchronized VisualGraph addGraph(String group, Graph graph, Predicate filter, Schema nodeSchema, Schema edgeSchema) {
		checkGroupExists(group);

		String ngroup = PrefuseLib.getGroupName(group, Graph.NODES);
		String egroup = PrefuseLib.getGroupName(group, Graph.EDGES);

		// add the tables to the visualization
		VisualTable nt = addTable(ngroup, graph.getNodeTable(), filter, nodeSchema);
		VisualTable et = addTable(egroup, graph.getEdgeTable(), filter, edgeSchema);

		// set up the visual graph and add data to groups
		VisualGraph vg = new VisualGraph(nt, et, graph.isDirected(), graph.getNodeKeyField(), graph.getEdgeSourceField(), graph
				.getEdgeTargetField());
		vg.setVisualization(this);
		vg.setGroup(group);
		addDataGroup(group, vg, graph);

		// set up the TupleManagers
		TupleManager ntm = new TupleManager(nt, vg, PlanNode.class);
		TupleManager etm = new TupleManager(et, vg, PlanEdge.class);
		nt.setTupleManager(ntm);
		et.setTupleManager(etm);
		vg.setTupleManagers(ntm, etm);

		return vg;
	}

	public void setGraph(SingleStepGraph activityGraph) {

		// Adds to the standard visual item schema the columns read by the renderer and the node
		// items; highlight is stored as an int.
		Schema nodeSchema = PrefuseLib.getVisualItemSchema();
		nodeSchema.addColumn("collapsed_image", String.class);
		nodeSchema.addColumn("lineCapColor", int.class);
		nodeSchema.addColumn("maximumDurationColor", int.class);
		nodeSchema.addColumn("minimumDurationColor", int.class);
		nodeSchema.addColumn("highlight", int.class);
		// Clearing the old groups lets the ACTIVITIES name pass addGraph's duplicate check when
		// setGraph is called again.
		reset();
		addGraph(ACTIVITIES, activityGraph, null, nodeSchema, VisualItem.SCHEMA);
	}

	public VisualGraph getGraph() {
		// The data group registered by addGraph is the VisualGraph itself; before setGraph there
		// is no such group.
		return (VisualGraph) getGroup(ACTIVITIES);
	}

	public void setTimeScale(AdvancedTimeScale timeScale) {
		// The layout keeps its own reference, so it must be updated along with the field.
		intervalLayout.setTimeScale(timeScale);

		this.timeScale = timeScale;
	}

	public AdvancedTimeScale getTimeScale() {
		return timeScale;
	}

	public HighlightAction getHighlightAction() {
		return highlightAction;
	}

	class RepaintAndRevalidateAction extends RepaintAction {
		@Override
		public void run(double frac) {
			// Every attached display is revalidated before the repaint.
			for (int i = 0; i < getDisplayCount(); i++)
				getDisplay(i).revalidate();

			super.run(frac);
		}
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean getCollapsed() {
		return collapsed;
	}

	/**
	 * For each node, focus items get white text; all others get black text and lose their
	 * highlight flag, which brings the flags back in line with the focus group.
	 */
	public static class HighlightAction extends ItemAction {
		private final Logger log = Logger.getLogger(getClass());

		public HighlightAction(String group) {
			super(group);
		}

		public void process(VisualItem item, double frac) {
			TupleSet highlightItems = getVisualization().getFocusGroup(Visualization.FOCUS_ITEMS);
			PlanNode node = (PlanNode) item;
			// Without a focus group no colours are touched.
			if (highlightItems != null) {
				// is the current node highlighted?
				if (getVisualization().isInGroup(item, Visualization.FOCUS_ITEMS)) {
					// if yes, draw its text in white
					node.setTextColor(Color.WHITE.getRGB());
					log.debug("highlighting " + item);

				} else {

					node.setTextColor(Color.BLACK.getRGB());
					node.setHighlight(false);
				}
			}
		}

	}

}
