package sybevio.ui.logicalView;

import sybevio.model.SingleStepRelation;
import sybevio.renderer.AsbruEdgeRenderer;
import sybevio.renderer.CyclicalPlanRenderer;
import sybevio.renderer.IfThenElseRenderer;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;
import sybevio.ui.layout.FullLogicalLayout;
import sybevio.utils.ColorManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.action.animate.ColorAnimator;
import prefuse.action.assignment.ColorAction;
import prefuse.data.Graph;
import prefuse.data.Schema;
import prefuse.data.Tree;
import prefuse.data.expression.Predicate;
import prefuse.data.expression.parser.ExpressionParser;
import prefuse.data.tuple.TupleManager;
import prefuse.data.tuple.TupleSet;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.PrefuseLib;
import prefuse.util.display.DisplayLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.InGroupPredicate;

/**
 * The visualization for the top level logical plan view. 
 * 
 *
 */
public class LogicalVisualization extends Visualization {

	// -- 1. group and action name constants ---------------------------------	
	/** Plans group name */
	public final static String PLANS = "plans";
	/** Nodes table group name */
	public final static String PLANS_NODES = PrefuseLib.getGroupName(PLANS, Graph.NODES);
	
	/** Edges group name */
	public final static String PLANS_EDGES = PrefuseLib.getGroupName(PLANS, Graph.EDGES);
	
	private final Logger log = Logger.getLogger(getClass());

	
	// -- Renderers ---------------------------------------------------------
	/** Renderer general plan nodes */
	private LabelRenderer nodeRenderer 
		= new LabelRenderer("title", "collapsed_image");

	/** Renderer for edges */
	private AsbruEdgeRenderer edgeRenderer;
	/** Renderer for ask plans */
	private LabelRenderer askRenderer;
	/** Renderer for variable assignment plans */
	private LabelRenderer variableAssignmentRenderer;
	/** Renderer for user-performed plans */
	private LabelRenderer userPerformedRenderer;
	/** Renderer for cyclical plans */
	private CyclicalPlanRenderer cycRenderer;
	/** Renderer for if-then-else */
	private AbstractShapeRenderer ifThenElseRenderer;

	/** Panel to draw in for top level*/
	public JComponent panel;
	/** Overview visualization */
	public LogicalOverviewVisualization oview;
	
	/** Zoom action */
	public ZoomInAction zoomToItem;
	/** Zoom out action */
	public ZoomOutAction zoomOutItem;

	
	
	/**
	 * Initialization of the visualization. Prepares all actions and renderers for the displays
	 * 
	 */
	public LogicalVisualization(){
		 

		// -- 2. the renderers and renderer factory ------------------------------
		
		nodeRenderer.setRoundedCorner(8,8);
		askRenderer = new LabelRenderer("askParmeter", "ask_image");
		variableAssignmentRenderer= new LabelRenderer("assignexpression");
		userPerformedRenderer = new LabelRenderer("title", "user_image");
		ifThenElseRenderer = new IfThenElseRenderer("ifcondition");
		cycRenderer = new CyclicalPlanRenderer("title", "collapsed_image", "cyctext", "cyclic_image");

        
        // ** conditions ***********************************************************************************************
		// ask plans
		Predicate ask = ExpressionParser.predicate(
				new StringBuilder("INGROUP('").append(PLANS_NODES)
					.append("') AND type == 'ask'").toString());
		
		// if-then-else plans
		Predicate ifThenElse = ExpressionParser.predicate(
				new StringBuilder("INGROUP('").append(PLANS_NODES)
					.append("') AND type == 'ifThenElse'").toString());
		
		// variable assignment plans
		Predicate assignment = ExpressionParser.predicate(
				new StringBuilder("INGROUP('").append(PLANS_NODES)
					.append("') AND type == 'variableAssignment'").toString());
		
		// plans having cyclic relations
		Predicate cyclicalPlan = ExpressionParser.predicate(
				new StringBuilder("INGROUP('").append(PLANS_NODES)
				.append("') AND cyclic == TRUE").toString());
		
		// plans which must be performed by the user
		Predicate userPerformedPlan = ExpressionParser.predicate(
				new StringBuilder("INGROUP('").append(PLANS_NODES)
				.append("') AND user_performed == TRUE").toString());
		
		//default edge renderer
		edgeRenderer = new AsbruEdgeRenderer();

		// create a new default renderer factory
        // return our nodeRenderer as default
        DefaultRendererFactory rf = new DefaultRendererFactory(nodeRenderer);
        // Prefuse checks these rules in the order they are added, and the first match wins. A node
        // that is both ask and cyclic therefore gets askRenderer, and a node matching no rule
        // falls back to nodeRenderer.
        rf.add(new InGroupPredicate(PLANS_EDGES), edgeRenderer);
        rf.add(ask, askRenderer);
        rf.add(ifThenElse, ifThenElseRenderer);
        rf.add(assignment, variableAssignmentRenderer);
        rf.add(cyclicalPlan, cycRenderer);
        rf.add(userPerformedPlan, userPerformedRenderer);
        
		setRendererFactory(rf);
		
		
		// ** color & fonts ********************************************************************************************
		
		// NODE COLORS
		ItemAction textColor = new ColorAction(PLANS_NODES, VisualItem.TEXTCOLOR, ColorLib.color(Color.BLACK));
        ItemAction borderColor = new ColorAction(PLANS_NODES, VisualItem.STROKECOLOR, ColorLib.color(Color.BLACK));
        
        // EDGES
        ColorAction edges = new ColorAction(PLANS_EDGES, VisualItem.STROKECOLOR, 
                ColorLib.color(Color.BLACK));
        
        ItemAction edgeColor = new ColorAction(PLANS_EDGES, 
                VisualItem.FILLCOLOR, ColorLib.color(Color.BLACK));

        
        
        /** ACTIONS ****************************************************************************************/

        // recolor
        ActionList color = new ActionList();
        color.add(borderColor);
        color.add(edges);
        color.add(edgeColor);
        putAction("color", color);
        
        // zoom actions and animation
        zoomToItem = new ZoomInAction(750);
        // The list's 750 ms duration sets the frac given to each member, and ColorAnimator
        // interpolates start to end colors over it.
        ActionList zoomIn = new ActionList(750);
        zoomIn.add(new ColorAnimator(PLANS_NODES));
        zoomIn.add(zoomToItem);
        zoomIn.add(new RepaintAction());
        putAction("zoomIn", zoomIn);
        
        // zoom out actions and animation
        ActionList zoomOut = new ActionList(750);
        zoomOutItem = new ZoomOutAction(750);
        zoomOut.add(new ColorAnimator(PLANS_NODES));
        zoomOut.add(zoomOutItem);
        putAction("zoomOut", zoomOut);
        

        // layout
        ActionList layout = new ActionList();
        layout.add(new FullLogicalLayout(PLANS));
        layout.add(new RepaintAndRevalidateAction());
        putAction("layout", layout);

        // restore visual attributes
        ActionList restore = new ActionList();
        restore.add(new RestoreStatesAction(PLANS));
        putAction("restore", restore);

        // PRELOADING IMAGES
        nodeRenderer.getImageFactory().preloadImages(items(), "collapsed_image");
        askRenderer.getImageFactory().preloadImages(items(), "ask_image");

		// ColorAction for highlighting of plans on all views
		HighlightAction highlightAction = new HighlightAction(PLANS_NODES);
		// The 10 ms duration makes the highlight apply almost at once.
		ActionList al = new ActionList(10);
		al.add(highlightAction);
		al.add(new RepaintAction());
		putAction("highlight", al);

	
	} // end of constructor
	
	// -- methods ------------------------------------------------------------

   /** Set the panel of this visualization. */
    public void setPanel(JComponent panel) {
        this.panel = panel;
    }
    
   /** Set the overview component for this visualization. 
    * 
    * @param overview the overview visualization
    */
    public void setOverview(LogicalOverviewVisualization overview)
    {
    	this.oview = overview;
    }
    
    
    /** Run the layout. */
    public void runLayout() {
        // Unlike setExpanded, these three lists are started separately rather than chained.
        run("layout");
        run("restore");
        run("color");
    }
    
    
    /**
     * Setup all items of the logical plan-view, i.e. the nodes and edges 
     * @param planGraph the graph containing all plans
     */
	public void setGraph(Graph planGraph) {

		// -- 3. the plan structure ----------------------------------------------
		
        // add visual data groups
        Schema nodeSchema = PrefuseLib.getVisualItemSchema();
        // Renderers and preloading read these columns by these exact names, matching the
        // LabelRenderer constructor arguments.
        nodeSchema.addColumn("collapsed_image", String.class);
        nodeSchema.addColumn("cyclic_image", String.class);
        nodeSchema.addColumn("ask_image", String.class);
        nodeSchema.addColumn("user_image", String.class);
        
        // reset() drops every group first. Without it, a second call would fail in
        // checkGroupExists because PLANS is already registered.
        reset();
					
        addGraph(PLANS, planGraph, null, nodeSchema, VisualItem.SCHEMA );
		
        
	}
	
	
	/** Overridden to create {@link PlanNode} and {@link PlanEdge} items
	 * and to set the initial visibility.
	 * */
	public synchronized VisualGraph addGraph(String group, Graph graph,
											Predicate filter,
											Schema nodeSchema,
											Schema edgeSchema)
	{
		checkGroupExists(group);

		// create node and edge tables
		String ngroup = PrefuseLib.getGroupName(group, Graph.NODES);
		String egroup = PrefuseLib.getGroupName(group, Graph.EDGES);
		VisualTable nt = addTable(ngroup, graph.getNodeTable(), filter, nodeSchema);
		VisualTable et = addTable(egroup, graph.getEdgeTable(), filter, edgeSchema);
	
		// create graph and add to group
		VisualGraph vg = new VisualGraph(nt, et, graph.isDirected(),
				graph.getNodeKeyField(), graph.getEdgeSourceField(),
				graph.getEdgeTargetField());
		vg.setVisualization(this);
		vg.setGroup(group);
		addDataGroup(group, vg, graph);
		
		// These tuple managers make every node item a PlanNode and every edge item a PlanEdge. All
		// casts in this class depend on them being installed before any item is fetched.
		TupleManager ntm = new TupleManager(nt, vg, PlanNode.class);
		TupleManager etm = new TupleManager(et, vg, PlanEdge.class);
		nt.setTupleManager(ntm);
		et.setTupleManager(etm);
		vg.setTupleManagers(ntm, etm);

		// This runs last because setVisibility casts the root to PlanNode.
		setVisibility(vg);
	
		// return the graph
		return vg;
	}
	
    
    /**
     * show the root of the spanning tree and hide all its descendants 
     * @param g the graph whose visibility is set
     */
    public void setVisibility(VisualGraph g)
    {
    	Tree tree = g.getSpanningTree();
    	PlanNode rootNode = (PlanNode)tree.getRoot();
        rootNode.setVisible(true);
        hideChildren(rootNode);
    }
    
    public void collapseAll(VisualGraph g)
    {
    	TupleSet nodeSet = g.getNodes();
    	Iterator iter = nodeSet.tuples();
    	while (iter.hasNext())
    	{
    		PlanNode tempNode = (PlanNode) iter.next();
    		tempNode.setExpanded(false);
    	}
    }
    
    public void hideChildren(PlanNode parent)
    {
    	// The recursion keeps no visited set, so it ends only if no directed cycle is reachable
    	// from parent. Every relation kind ends the same way, with the edge and its target hidden.
    	Iterator iter = parent.outEdges();
    	while (iter.hasNext()) {
    		PlanEdge edge = (PlanEdge)iter.next();
    		SingleStepRelation rel = edge.getRelation();
    		PlanNode child = (PlanNode)edge.getTargetItem();
    		if (rel.isParentChildRelation())
    		{
    			edge.setVisible(false);
    			child.setVisible(false);
    		} else if (rel.isHasSuccessor()) {
    				edge.setVisible(false);
        			child.setVisible(false);
    		} else {
    			edge.setVisible(false);
    			child.setVisible(false);
    		}
    		
    		// set children as invisible
    		this.hideChildren(child);
    	}
    }
           
    
    
    public void setHighlighted(String id, boolean alien)
    {
    	Iterator iter = this.items(PLANS_NODES);
    	
    	while (iter.hasNext()) {
    		PlanNode child = (PlanNode)iter.next();
    		// This toggles every node whose plan id matches and clears all others. setTuple
    		// replaces the focus set with this one node, while clear empties it.
    		if (child.getPlan().getId().equals(id)) {
    						
    			TupleSet ts = getFocusGroup(FOCUS_ITEMS);
    			
    			// if node is already marked as highlighted, make it seen not marked and remove from focus set
    			if (child.getHighlight()) {
    				ts.clear();
    				child.setHighlight(false);
    				log.debug("de-highlighting " + child);
    			} else {
    				// otherwise, mark node and put in focus set
    				ts.setTuple(child);
    				child.setHighlight(true);
        			log.debug("highlighting " + child);
    			}
    			
    		} else {
    			child.setHighlight(false);
    		}
    	}
    	
    	// don't signal if highlight was performed by logical view
    	if (!alien)
    	{
    		// With alien false, panel must already be a LogicalPlanViewPanel set through setPanel.
    		LogicalPlanViewPanel comp = (LogicalPlanViewPanel)panel;
    		comp.setHighlight(id);
    	}
    	
    	// This runs even when no id matched, so text colors always follow the current focus set.
    	run("highlight");
    }
    
    public void setExpanded(String id)
    {
    	Iterator iter = this.items(PLANS_NODES);
    	
    	while (iter.hasNext()) {
    		PlanNode child = (PlanNode)iter.next();
    		if (child.getPlan().getId().equals(id)) {
    			child.setExpanded(true);
    			((LogicalPlanViewPanel)panel).createLogicalView(child);
    		}
    	}
    	// These links form the chain layout, color, restore, highlight. Restore sets text and
    	// stroke back to black and then recolors the then and else branches, so it must come after
    	// color or the branch colors would be lost. Highlight comes last so the white focus text
    	// survives restore.
    	runAfter("layout", "color");
    	runAfter("color", "restore");
    	runAfter("restore", "highlight");
    	
    	run("layout");
    }
    
    
    public String getHighlighted()
    {
    	Iterator iter = this.items(PLANS_NODES);
    	// This stays empty when no node is highlighted. If several are highlighted, the last one
    	// iterated wins.
    	String highlight = "";
    	
    	while (iter.hasNext()) {
    		PlanNode child = (PlanNode)iter.next();
    		if (child.getHighlight())
    			highlight = child.getPlan().getId();
    	}
    	return highlight;
    }
    
    public VisualGraph getGraph()
    {
    	// This is null until setGraph has added the PLANS group.
    	return (VisualGraph) getGroup(PLANS);
    }
    
    
    
    // ------------------------------------------------------------------------
 
    /** Repaint and revalidate all displays. */
    class RepaintAndRevalidateAction extends RepaintAction {
        public void run(double frac) {
            // Each display is revalidated so Swing lays it out again after the layout change,
            // before the repaint.
            for ( int i=0; i<getDisplayCount(); ++i )
                getDisplay(i).revalidate();
            super.run(frac);
        }
    } // end of inner class RepaintAndRevalidateAction



    /**
     * Zoom in action on a {@link PlanNode}. The zoom goes in the {@link LogicalPlanViewPanel}.
     *
     */
    public class ZoomInAction extends Action {
    	
        private Display display;
        private VisualItem myItem;
        private double zoom = 1.3;
        Rectangle2D bounds;
        
        boolean started = false;
       
       /**
    	* Create a new zoom in action.
    	*/
	   public ZoomInAction(long duration) {
           super(duration);
       }
      	
       public void setDisplay(Display d) {
           this.display = d;
           bounds = display.getBounds();
       }
    	
       public void setItem(VisualItem i)
       {
           this.myItem = i;
           // This overwrites the bounds taken in setDisplay with those of display 0 of the item's
           // visualization. The later call wins.
           bounds = i.getVisualization().getDisplay(0).getBounds();
       }
    	
       public void run(double frac) {

            Point p = new Point((int)myItem.getX(), (int)myItem.getY());

            // Several early steps can have frac <= 0.1, and started keeps the pan and zoom to one
            // start. The 600 ms animation runs as its own activity and ends before this 750 ms
            // action reaches frac 1.0.
            if (frac <=0.1 && !started)
            {
            	// let overview be zoomed out
           	 ((LogicalVisualization)myItem.getVisualization()).zoomOutItem.bounds = bounds;
           	 
           	 // fixed value for new zoom level
           	 display.animatePanAndZoomToAbs(p, 50, 600);
           	 started = true;
            }
           
       // at last animation: restore zoom level
            if (frac == 1.0) {
            	
           	 // This block needs the final step to receive exactly 1.0. It snaps the view back to
           	 // the bounds saved by setItem.
           	 log.debug("reached, restoring zoom.. bounds= "+bounds);
           	 DisplayLib.fitViewToBounds(display, bounds, 0);
           	 // collapse all nodes and set this node as expanded
           	 ((LogicalVisualization)myItem.getVisualization()).collapseAll(((LogicalVisualization)myItem.getVisualization()).getGraph());
           	 // The item is expanded after collapseAll, since collapseAll clears every node.
           	 myItem.setExpanded(true);
           	 ((LogicalVisualization)myItem.getVisualization()).oview.setHighlighted(((PlanNode)myItem).getPlan().getId());
           	 started = false;
           	 
           	 // create child nodes and redo layout
           	 ((LogicalPlanViewPanel)((LogicalVisualization)getVisualization()).panel).createLogicalView((PlanNode)myItem);
            }
        }
    } // end of class ZoomInAction
    
    /**
     * Zoom out action on a {@link PlanNode}. 
     * See {@link ZoomInAction} for details.
     *
     */
    public class ZoomOutAction extends Action {
    	
        private Display display;
        private VisualItem myItem;
        private double zoom = 1.0;
        public Rectangle2D bounds;
        public boolean started = false;
        public Point p;
       
       /**
    	* Create a new zoom out action.
    	*/
	   public ZoomOutAction(long duration) {
           super(duration);
       }
    	
       public void setDisplay(Display d) {
           this.display = d;
       }
    	
       public void setItem(VisualItem i)
       {
           this.myItem = i;
       }
    	
       public void run(double frac) {

           if (frac <= 0.1 && !started) {
           	// started is set first, so later steps that still have frac <= 0.1 skip this block.
           	started = true;
           	// save bounds for overview
           	bounds = (Rectangle2D)this.getVisualization().getDisplay(0).getBounds().clone();
           	
           	Point p = new Point((int)myItem.getX(), (int)myItem.getY());
           	Point2D p3 = new Point();
           	Point2D p4 = new Point();
        	
    		   // p3 is the absolute point under the display center, taken before zoomAbs changes
    		   // the transform.
    		   Point2D p2 = new Point((int)bounds.getCenterX(), (int)bounds.getCenterY());
    		   getVisualization().getDisplay(0).getAbsoluteCoordinate(p2, p3);
    		   getVisualization().getDisplay(0).getAbsoluteCoordinate(p, p4);
    		   
    		   // The factor 50 is applied at once, anchored at the item. The animation below then
    		   // zooms back out from there.
    		   display.zoomAbs(p4, 50);
    		   log.debug("should zoom out.. from "+myItem);
    		   log.debug(p2+" abs:"+p3);
    		   // 1/getScale() is a relative factor that brings the scale back to 1.0. At scale 50
    		   // it is 0.02, and 50 × 0.02 = 1.
    		   display.animatePanAndZoomToAbs(p3, 1/display.getScale(), 650);
           }
       // at last animation: collapse all nodes
            if (frac == 1.0) {
           	 // collapse all nodes
           	 ((LogicalVisualization)myItem.getVisualization()).collapseAll(((LogicalVisualization)myItem.getVisualization()).getGraph());
           	 // keep the plan that the caption now shows expanded, as ZoomInAction does
           	 ((LogicalPlanViewPanel)panel).plan.setExpanded(true);
           	 // Resetting started lets the next run repeat the start block.
           	 started = false;
            }
        }
    } // end of class ZoomOutAction
    
    
    class RestoreStatesAction extends prefuse.action.ItemAction {
        public RestoreStatesAction(String group) {
            super(group);
        }
        /**
         * Start, end and current values are set alike, so interpolation between them shows no
         * change.
         */
        public void process(prefuse.visual.VisualItem item, double frac) {
        	item.setStartVisible(true);
        	item.setEndVisible(true);
        	item.setStartSize(1.0);
        	item.setEndSize(1.0);
            // Group membership is checked first, so the PlanNode cast only happens for nodes. Only
            // plan and planActivation nodes get a per-id fill, and other nodes keep their fill.
            if (item.isInGroup(PLANS_NODES) && ("planActivation".equals(((PlanNode)item).getPlan().getType()) || 
            		"plan".equals(((PlanNode)item).getPlan().getType()))) {
            	item.setStartFillColor(
                	ColorManager.getColorFor(((PlanNode)item).getPlan().getId()).getRGB());
                item.setEndFillColor(
                    	ColorManager.getColorFor(((PlanNode)item).getPlan().getId()).getRGB());
                item.setFillColor(
                    	ColorManager.getColorFor(((PlanNode)item).getPlan().getId()).getRGB());
            }

            item.setStartTextColor(
            		Color.BLACK.getRGB());
            item.setEndTextColor(
            		Color.BLACK.getRGB());
            item.setTextColor(
            		Color.BLACK.getRGB());
            item.setStartStrokeColor(
            		Color.BLACK.getRGB());
            item.setEndStrokeColor(
            		Color.BLACK.getRGB());
            item.setStrokeColor(
            		Color.BLACK.getRGB());
            // Branch colors are applied after the black stroke so they override it. Only the
            // current stroke changes; start and end strokes stay black.
            if (item.isInGroup(PLANS_EDGES) && 
            		"is_than_branch".equals(((PlanEdge)item).getRelation().getType()))
            item.setStrokeColor(ColorLib.getColor(0, 138, 80).getRGB());
            else
            if (item.isInGroup(PLANS_EDGES) && 
            		"is_else_branch".equals(((PlanEdge)item).getRelation().getType()))
            item.setStrokeColor(Color.RED.getRGB());
            
            
        }
    }
    
    
    public static class HighlightAction extends ItemAction 
    {
        private final Logger log = Logger.getLogger(getClass());

    	public HighlightAction(String group)
        {
            super(group);
        }
        
        /*
         *@see prefuse.action.ItemAction#process(prefuse.visual.VisualItem, double)
         */
        public void process(VisualItem item, double frac)
        {
        	// Only text color changes: white for focus items and black otherwise. Nothing happens
        	// if the focus group is missing.
        	TupleSet highlightItems = this.getVisualization().getFocusGroup(LogicalVisualization.FOCUS_ITEMS);
        	// The cast needs the group to hold only PlanNode items, as PLANS_NODES does after
        	// addGraph.
        	PlanNode node = (PlanNode)item;
    		
        	if (highlightItems != null)        		
        	{       		
	    		if (this.getVisualization().isInGroup(item, Visualization.FOCUS_ITEMS))
	    		{
	    			node.setTextColor(java.awt.Color.WHITE.getRGB());
	    			
	    		} else {
	    			
	    			node.setTextColor(Color.BLACK.getRGB());
	    		}   
        	}
        }
    }
    
    
    

} // end of LogicalVisualization
