package sybevio.ui;

import sybevio.model.SingleStepRelation;
import sybevio.renderer.AsbruEdgeRenderer;
import sybevio.renderer.CyclicalPlanRenderer;
import sybevio.renderer.IfThenElseRenderer;
import sybevio.renderer.PlanRenderer;
import sybevio.ui.layout.FishEyeLogicalLayout;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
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
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;
import prefuse.visual.expression.InGroupPredicate;

/**
 * Contains the logical ASBRU plan graph.
 * 
 *
 */
public class LogicalFishEyeVisualization extends Visualization {

	private final Logger log =Logger.getLogger(getClass());
	
    public static final String PLANS       = "plans";
    public static final String PLANS_NODES = 
        PrefuseLib.getGroupName(PLANS, Graph.NODES);
    public static final String PLANS_EDGES = 
        PrefuseLib.getGroupName(PLANS, Graph.EDGES);
    
    public PlanRenderer nodeRenderer = new PlanRenderer("title","collapsed_image");
    private AsbruEdgeRenderer edgeRenderer;
    private LabelRenderer askRenderer;
    
    private LabelRenderer variableAssignmentRenderer;
    private LabelRenderer userPerformedRenderer;
    private CyclicalPlanRenderer cycRenderer;
    private AbstractShapeRenderer ifThenElseRenderer;
    
    //which panel we are contained in
    public JComponent panel;
    
    
    /**
     * Constructs a new Visualization.
     */
    public LogicalFishEyeVisualization() {    	
    		
        // set up the renderers       
        nodeRenderer.setRoundedCorner(8,8);
        
        askRenderer = new LabelRenderer("askParmeter","ask_image");
        variableAssignmentRenderer = new LabelRenderer("assignexpression");
        
        userPerformedRenderer = new LabelRenderer("title","user_image");       
        
        ifThenElseRenderer = new IfThenElseRenderer("ifcondition");
        
        cycRenderer = new CyclicalPlanRenderer("title","collapsed_image","cyctext","cyclic_image");
        
        // Predicates we need to determine what will be rendered
        // and in which way
        Predicate ask           = ExpressionParser.predicate(
                "INGROUP('"+PLANS_NODES+"') AND type == 'ask'");
        Predicate ifThenElse    = ExpressionParser.predicate(
                "INGROUP('"+PLANS_NODES+"') AND type == 'ifThenElse'");
        Predicate assignment      = ExpressionParser.predicate(
                "INGROUP('"+PLANS_NODES+"') AND type == 'variableAssignment'");
        Predicate cyclicalPlan =ExpressionParser.predicate(
                "INGROUP('"+PLANS_NODES+"') AND cyclic == TRUE");
        Predicate userPerformedPlan =ExpressionParser.predicate(
                "INGROUP('"+PLANS_NODES+"') AND user_performed == TRUE");
        
        //create draw-renderer for edges
        edgeRenderer = new AsbruEdgeRenderer();
       
        
        // DefaultRendererFactory tries the rules in the order added and uses the first match,
        // falling back to nodeRenderer. So ask, ifThenElse and variableAssignment nodes keep their
        // own renderer even when cyclic or user_performed, and a cyclic node wins over a
        // user_performed one.
        DefaultRendererFactory rf = new DefaultRendererFactory(nodeRenderer);        
        rf.add(new InGroupPredicate(PLANS_EDGES), edgeRenderer); 
        rf.add(ask, askRenderer);
        rf.add(ifThenElse, ifThenElseRenderer);
        rf.add(assignment, variableAssignmentRenderer);
        rf.add(cyclicalPlan, cycRenderer);
        rf.add(userPerformedPlan, userPerformedRenderer);
        setRendererFactory(rf);
        
         
      
        // preset the color settings
        new ColorAction(PLANS_NODES, VisualItem.TEXTCOLOR, ColorLib.color(Color.BLACK ));
        ItemAction borderColor =  new ColorAction(PLANS_NODES, VisualItem.STROKECOLOR , ColorLib.color(Color.BLACK ));       
               
        // use black for visible edges
        int[] palette = new int[] { ColorLib.rgb(255,180,180), ColorLib.rgb(190,190,255) };
        int[] edge_palette =new int[] { ColorLib.rgb(255,180,180), ColorLib.rgb(190,190,255), ColorLib.gray(0) };
                
        // Edges get a black stroke and a black fill.
        ColorAction edges = new ColorAction(PLANS_EDGES, VisualItem.STROKECOLOR, ColorLib.color(Color.BLACK));
        ItemAction edgeColor = new ColorAction(PLANS_EDGES, VisualItem.FILLCOLOR, ColorLib.color(Color.BLACK));
        
        ActionList color = new ActionList();
        color.add(borderColor);
        color.add(edges);
        color.add(edgeColor);
        
        putAction("color", color);
        
        // prompts the containing panel to lay out the next level
        ActionList layoutNext = new ActionList();
        layoutNext.add(new LayoutNext());
        putAction("layoutnext",layoutNext);
        
        // preset some parameters        
        ActionList nothing = new ActionList(150);
        putAction("nothing", nothing);
                
        ActionList layout = new ActionList();
        
        layout.add(new FishEyeLogicalLayout(PLANS));
        
       
        // Revalidation follows the layout so the displays pick up the new bounds before
        // repainting.
        layout.add(new RepaintAndRevalidateAction());
        
        putAction("layout", layout);
        
        ActionList restore = new ActionList();
        // Runs after "color" (see runLayout), so the branch colors it sets are not overwritten by
        // the black edge stroke.
        restore.add(new RestoreStatesAction(PLANS));
        putAction("restore",restore);
        
        
        // Prefetches some images
        nodeRenderer.getImageFactory().preloadImages(items(),"collapsed_image");
        askRenderer.getImageFactory().preloadImages(items(),"ask_image");
        
        // Create the highlighting action      
        HighlightAction highlightAction = new HighlightAction(PLANS_NODES);       
              
        // Add the bevaviours to the list of actions            
        ActionList al = new ActionList(10);	        	        	        	        
        al.add(highlightAction);        
        al.add(new RepaintAction());        
        
        putAction("highlight",al);
               
    }
    
    
    /**
     * Sets the panel which contains this visualization.
     * @param panel the Panel which contains this visualization
     */
    public void setPanel(JComponent panel){
    	this.panel=panel;
    }
    
    
    /**
     * Starts the layout of the graph.
     * Does 
     * 1. Layout of the nodes
     * 2. Coloring of nodes, foci and edges
     * 3. Restores the states of the elements (edges)
     * 4. highlighting of the currently chosen node
     * 
     * Use this method as a convenience function to call these actions.
     * 
     */
    public void runLayout(){    
    	
    	// runAfter links fire only once. The chain nothing, layout, color, restore, highlight is
    	// therefore registered anew on every call and then started by running "nothing".
    	runAfter("nothing","layout");
        runAfter("layout", "color");
        runAfter("color", "restore");
        runAfter("restore", "highlight");
        
        run("nothing");
                
    }

 
    /**
     * Rebuilds the layout. Runs the same actions as
     * {@link #runLayout()} and afterwards prompts the
     * containing panel to lay out the next level.
     */
    public void runRebuildLayout() {
    	runAfter("nothing","layout");
        runAfter("layout", "color");
        runAfter("color", "restore");
        runAfter("restore", "highlight");
        // Same chain as runLayout plus layoutnext, which calls the containing panel. setPanel must
        // have been called before.
        runAfter("highlight", "layoutnext");        
        run("nothing");
    }
    
    
    
    /**
     * Constructs a PrefuseGraphWrapper from the graph to draw
     * and adds the nodes and edges to this graph.
     * 
     * @param planGraph the graph to draw (<tt>prefuse.data.Graph</tt>)
     */
    public void setGraph(Graph planGraph){ 
    	
    	// Adds the image path columns that the renderers read to the node schema. Edges use the
    	// plain visual item schema.
    	Schema nodeSchema = PrefuseLib.getVisualItemSchema();
    	nodeSchema.addColumn("collapsed_image", String.class);
    	nodeSchema.addColumn("cyclic_image", String.class);
    	nodeSchema.addColumn("ask_image", String.class);
    	nodeSchema.addColumn("user_image", String.class);
    	// reset() drops the previous groups. addGraph rejects a group name already in use, so
    	// setGraph could not be called a second time without this.
    	reset();    	        	
    	addGraph(PLANS, planGraph, null, nodeSchema, VisualItem.SCHEMA);
    	
    }
    
    /* (non-Javadoc)
	 * @see prefuse.Visualization#addGraph(java.lang.String, prefuse.data.Graph, prefuse.data.expression.Predicate, prefuse.data.Schema, prefuse.data.Schema)
	 * instantiate Plans in tuple manager
	 */
    @Override
	public synchronized VisualGraph addGraph(String group, Graph graph, 
            Predicate filter, Schema nodeSchema,Schema edgeSchema)
    {
        checkGroupExists(group);

        // create the node and edge tables
        String ngroup = PrefuseLib.getGroupName(group, Graph.NODES);
        String egroup = PrefuseLib.getGroupName(group, Graph.EDGES);
        VisualTable nt = addTable(ngroup, graph.getNodeTable(), filter, nodeSchema);
        VisualTable et = addTable(egroup, graph.getEdgeTable(), filter, edgeSchema);

        // create the graph wrapper
        VisualGraph vg = new VisualGraph(nt, et, graph.isDirected(),
            graph.getNodeKeyField(), graph.getEdgeSourceField(),
            graph.getEdgeTargetField());
        vg.setVisualization(this);
        vg.setGroup(group);
        addDataGroup(group, vg, graph);

        // setup tuple managers
        TupleManager ntm = new TupleManager(nt, vg, PlanNode.class);
        TupleManager etm = new TupleManager(et, vg, PlanEdge.class);
        nt.setTupleManager(ntm);
        et.setTupleManager(etm);
        vg.setTupleManagers(ntm, etm);
        
        // only the root node is visible at the beginning
        setVisibility(vg);
        
        return vg;
    }
    
    /**
     * Returns the plan with the given id from the graph.
     * 
     * @param id the plan id
     * @return the corresponding plan (<tt>prefuse.data.Node</tt>)
     */
    public PlanNode getPlan(String id){
    	
    	PlanNode child;
    	PlanNode result =null;
    	// Linear scan. Returns the first node whose plan id matches, or null.
    	for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
			child = (PlanNode) iter.next();
			if (child.getPlan().getId().equals(id)){
				result=child;
				break;
			}
				
    	} 
    	return result;
    }
    
    /**
     * Returns the opened plan from the graph.
     * 
     * @return the opened plan (<tt>prefuse.data.Node</tt>)
     */
    public PlanNode getOpen(){
    	
    	PlanNode child;
    	PlanNode result =null;
    	// First open node in iteration order, or null.
    	for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
			child = (PlanNode) iter.next();
			if (child.isOpen()){
				result=child;
				break;
			}
				
    	} 
    	return result;
    }
    
    /**
     * Collapses all nodes and expands the first plan activation
     * node with the given id.
     * 
     * @param id the plan id
     */
    public void setExpanded(String id){
    	
    	// Every node is collapsed first, so at most one node is expanded afterwards. If no plan
    	// activation has the id, none is expanded.
    	collapseAll(getGraph());
    	
    	PlanNode child;
    	
    	for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
			child = (PlanNode) iter.next();
			    		
    		// Only plan activation nodes can be expanded here; other node types with the same id
    		// are skipped.
    		if (child.getPlan().getType().equals("planActivation")){
	    		if ( child.getPlan().getId().equals(id)){
	    			child.setExpanded(true);
	    			break;
	    		}
    		}
			
    	} 

    	
    }
    
    /**
     * Returns the expanded node of the global fisheye view
     * @return the expanded node, or null if no node is expanded
     */
    public PlanNode getExpanded(){
    	
    	PlanNode result=null;
    	TupleSet tempSet = getGraph().getNodes();
    	PlanNode tempNode;
    	
    	for (Iterator iter = tempSet.tuples(); iter.hasNext();) {
			tempNode = (PlanNode) iter.next();
			if (tempNode.isExpanded()){
				result=tempNode;
				break;
			}			
		}
    	
    	return result;
    	
    }
    
	
	/**
	 * Opens the plan activation node with the given id
	 * and closes all other plan activation nodes.
     *  
	 * @param id the id of the plan that was clicked
	 */
	public void setOpen(String id) {
			PlanNode child;			
    		    			    		
    		for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
    			child = (PlanNode) iter.next();
    			
    			// Other node types keep their open state. Every plan activation is closed, and
    			// every one with the given id is opened, since the loop does not stop at a match.
    			// An unknown id leaves all of them closed.
    			if (child.getPlan().getType().equals("planActivation")){
    				//close all nodes 
    				child.setOpen(false);  				
		    		if ( child.getPlan().getId().equals(id)){  	
		    			//open the clicked node
		    			child.setOpen(true);		    			
		    			
		    		}
	    		}
			
	    	} 
		
	}

	
	/**
	 * Highlights the plan with the given id and de-highlights
	 * all other nodes. If the plan was already highlighted,
	 * it is de-highlighted.
	 * 
	 * There can only be one highlighted node at once.
	 * @param id the id of the plan to be highlighted
	 * @param alien true if the focus was set outside this view,
	 * false if the focus was set inside the view
	 */
	public void setHighlighted(String id, boolean alien){
		PlanNode child;
    	
    	for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
			child = (PlanNode) iter.next();
			
    		if ( child.getPlan().getId().equals(id)){
    			
    			// setTuple replaces the whole focus group, keeping at most one focus item. A
    			// second call with the same id clears the group and removes the highlight again.
    			TupleSet ts = getFocusGroup(FOCUS_ITEMS);
    			if (!child.getHighlight()) {
    				//add node to focus group    					
    				ts.setTuple(child);
    				//set as highlighted
    				child.setHighlight(true);
    				log.debug("highlighting "+child);
    			}
    			else {
    				ts.clear();
    				child.setHighlight(false);//remove the node from the focus
    				log.debug("de-highlighting "+child);
    			}
    			
    			
    		}else{    			
    			// All other nodes lose the highlight, so at most one node stays highlighted.
    			child.setHighlight(false);
    		}    				
    		 
    	} 
    	// Only a focus set inside this view is passed on to the panel, which must be a
    	// LogicalFishEyeViewPanel. A focus coming from outside is not sent back.
    	if (!alien)
    		((LogicalFishEyeViewPanel)panel).setHighlight(id);
    	// Recolours the text of all nodes from the new focus group.
    	run("highlight");
    			
	}
	
	/**
	 * Returns the id of the currently highlighted plan or
	 * an empty String if no Node is currently highlighted.
	 * @return the id of the currently highlighted plan or
	 * an empty String if no Node is currently highlighted
	 */
	public String getHighlighted(){
		
		PlanNode child;
		// No break: with several highlighted nodes the last one found would be returned.
		// setHighlighted keeps it to one.
		String highlight="";
		for (Iterator iter = items(PLANS_NODES); iter.hasNext();) {
			 child = (PlanNode) iter.next();
			 if (child.getHighlight())
		        	highlight=child.getPlan().getId();
			 
		} 
		return highlight;
	}
	
	

	/**
	 * Sets the initial visibility of the nodes of the given
	 * VisualGraph.
	 * 
	 * At startup, only the root node will be visible;
	 * all other nodes and edges are hidden.
	 * 
	 * @param g the graph that should be opened
	 */
	public void setVisibility(VisualGraph g){
		
		 Tree tree = g.getSpanningTree();        
	     // The root stays visible and everything reachable from it is hidden. The cast holds
	     // because the tuple manager set up in addGraph creates PlanNode objects.
	     PlanNode rootNode = (PlanNode)tree.getRoot();
	     
	     //make root visible
	     rootNode.setVisible(true);
	     //hide all children
	     hideChildren(rootNode);
	                
	}
	
	/**
	 * Collapses all nodes in the given VisualGraph.
	 * 
	 * @param g the graph
	 */			
	public void collapseAll(VisualGraph g){
		
		TupleSet tempSet = g.getNodes();
		PlanNode tempNode;
		
		for (Iterator iter = tempSet.tuples(); iter.hasNext();) {
			tempNode = (PlanNode) iter.next();
			tempNode.setExpanded(false);
		}
		
	}
	
	/**
	 * Collapses all nodes using the provided Tree
	 * @param t the tree
	 */
	public void collapseAll(Tree t) {
        for ( Iterator iter = t.nodes(); iter.hasNext(); ) {
            PlanNode n = (PlanNode)iter.next();
           
            n.setExpanded( false );
                
		}              
	}
	
	
	/**
	 * Closes all nodes in the given VisualGraph.
	 * 
	 * @param g the graph to close
	 */	
	public void closeAll(VisualGraph g){
	
		TupleSet tempSet = g.getNodes();
		PlanNode tempNode;
		
		for (Iterator iter = tempSet.tuples(); iter.hasNext();) {
			tempNode = (PlanNode) iter.next();
			tempNode.setOpen(false);
		}
		
		
	}
	
	/**
	 * Makes all children and all their children and so on invisible
	 * for the given parent node.
	 * 
	 * @param parent the parentNode
	 */
	public void hideChildren(PlanNode parent){
        
        // All three relation kinds hide edge and target alike. The recursion follows every out
        // edge without tracking visited nodes, so it ends only if no cycle is reachable from
        // parent.
        Iterator i = parent.outEdges();
        
        while (i.hasNext()){
        	PlanEdge edge = (PlanEdge)i.next();
        	SingleStepRelation rel = edge.getRelation();
        	
        	PlanNode child = (PlanNode)edge.getTargetItem(); 
        	    	
        	if (rel.isParentChildRelation()){
                // if its a child relation, make edge and child invisible
        		edge.setVisible(false);
        		child.setVisible(false);
            }else if(rel.isHasSuccessor()){
            	edge.setVisible(false);
            	child.setVisible(false);
            }else {
            	edge.setVisible(false);
            	child.setVisible(false);
            }
        	hideChildren(child);
        }
	}
	
	/**
	 * ONLY the children of the given parent node will 
	 * be set to be visible
	 * 
	 * @param g the VisualGraph
	 * @param parentNode the parentNode to be expanded
	 */
	private void setVisibility(VisualGraph g, PlanNode parentNode){
		 Tree tree = g.getSpanningTree();        
	     PlanNode rootNode = (PlanNode)tree.getRoot();
	     
	     //make root invisible
	     rootNode.setVisible(false);
	     //hide all children
	     hideChildren(rootNode);
	     //unhide direct children
	     showDirectChildren(parentNode);
	     
	}
	
	public void showDirectChildren(PlanNode parent){
	    
	    // Shows one level only. Children over parent-child and successor relations become visible,
	    // targets of other relations are hidden, and all edges stay hidden. Deeper nodes keep
	    // their visibility.
	    Iterator i = parent.outEdges();
	    
	    while (i.hasNext()){
	    		    	
	    	PlanEdge edge = (PlanEdge)i.next();
	    	SingleStepRelation rel = edge.getRelation();
	    	
	    	PlanNode child = (PlanNode)edge.getTargetItem(); 
	    	    	
	    	if (rel.isParentChildRelation()){
	            // if its a child relation, hide the edge and show the child
	    		edge.setVisible(false);
	    		child.setVisible(true);
	        }else if(rel.isHasSuccessor()){
	        	edge.setVisible(false);
	        	child.setVisible(true);// now show successors as well
	        }else {
	        	edge.setVisible(false);
	        	child.setVisible(false);
	        }	    	
	    }         
 }
	
	/**
	 * Returns the graph this visualization draws.
	 * @return the plan graph
	 */
    public VisualGraph getGraph(){
        // Returns null until setGraph has added the PLANS group.
        return ((VisualGraph)getGroup(PLANS));    
    }
    
    /**
     * Action switch between highlight and no highlight
     * for nodes due to selection of a node.
     *
     */
    public static class HighlightAction extends ItemAction {
        
    	private final Logger log = Logger.getLogger(getClass());
               
        public HighlightAction(String r) {
            super(r);
        }
        
        public void process(VisualItem item, double frac) {        	
        	TupleSet highlightItems = getVisualization().getFocusGroup(FOCUS_ITEMS);
        	PlanNode node = ((PlanNode)item);
        	
        	// White text marks nodes in the focus group and black text all others. Without a focus
        	// group, text colors are left unchanged.
        	if (highlightItems != null){            	
        		if (getVisualization().isInGroup(item,FOCUS_ITEMS)){   
        			node.setTextColor(Color.WHITE.getRGB());    			
        		}else {
        			node.setTextColor(Color.BLACK.getRGB());
        		}
        	}
        		
        }
        
    }
    
    /*
     * Restores the stroke colors of the items and colors
     * the then/else branch edges
     */
    class RestoreStatesAction extends ItemAction {

        public RestoreStatesAction(String group) {
            super(group);
        }

        public void process(VisualItem item, double frac) {
            // Every node and edge gets a black stroke first. Then then-branch edges turn green and
            // else-branch edges red.
            item.setStrokeColor(Color.BLACK.getRGB()); //so that Labels are kept black
            
            // The else below binds to the inner if, so both relation type checks apply to edges
            // only.
            if ( item.isInGroup(PLANS_EDGES))
            if ("is_than_branch".equals(((PlanEdge)item).getRelation().getType()))
                item.setStrokeColor(ColorLib.getColor(0,138,80).getRGB());
            else
            if ("is_else_branch".equals(((PlanEdge)item).getRelation().getType()))
                item.setStrokeColor(Color.RED.getRGB());            
            
        }
        
    }
    
    /*
     * Handles repainting of the panel after the layout has changed
     */
    class RepaintAndRevalidateAction extends RepaintAction{
    	 	
	     @SuppressWarnings("synthetic-access")
		public void run(double frac) {               
	            	                 
	        // Each display is revalidated before the superclass repaints them.
	        for ( int i=0; i<getDisplayCount(); i++ ) {
	            getDisplay(i).revalidate();
	        }
	        super.run(frac);
    	 }
    }
    
    /** Prompts the panel to layout the next level
     */
    public static class LayoutNext extends Action {
    	
    	private final Logger log = Logger.getLogger(getClass());
    	
		public void run(double frac) {
            // Only the step at fraction 0 calls the panel, so one run triggers layoutNext at most
            // once. panel must be a LogicalFishEyeViewPanel set through setPanel.
            if ( frac == 0 ) {
            	log.debug("starting next layout");
                ((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)getVisualization()).panel).layoutNext(getVisualization());
            }
        }
    }
           
    
}
