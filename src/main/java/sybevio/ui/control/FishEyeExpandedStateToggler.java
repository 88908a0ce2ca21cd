/*
 * Handles mouse input on plan nodes of the fish eye logical view and keeps one opened node's
 * bounds in step with the display. A single click within 11 units of a node's left edge opens it
 * or, if already open, closes its whole spanning tree. A click elsewhere highlights the plan in
 * every view, and a double click asks the panel's listener for the temporal expansion. itemClicked
 * sets or clears openedNode, and mouseDragged reads it to recompute the open rectangle while the
 * view is panned.
 */
package sybevio.ui.control;

import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.LogicalFishEyeVisualization;
import sybevio.ui.PlanNode;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.controls.ControlAdapter;
import prefuse.data.Tree;
import prefuse.visual.VisualItem;

/**
 * Control for plan nodes in the fish eye logical view. A single click on the
 * left edge of a plan node with sub plans opens the node, or closes it and all
 * nodes of its spanning tree if it is already open; a single click elsewhere
 * highlights the plan in all views. Dragging keeps the bounds of the opened
 * node in sync. A double click asks the panel's listener to expand the plan in
 * the temporal view.
 */
public class FishEyeExpandedStateToggler extends ControlAdapter {
	
	// ------------------------------------------------------------------------
    
	private final Logger log = Logger.getLogger(this.getClass());
	
    private String group;
    private String runAfter;
    
    private long duration = 1000;
    /**
     * Set when a node is opened and cleared when it is closed; mouseDragged uses it to track the
     * open area across background drags.
     */
    public PlanNode openedNode;
   
    /**
     * Create a new FishEyeExpandedStateToggler. 
     * @param group the data group over whose items the listener
     * responds.
     * @param runAfter the name of an update action list.
     */
    public FishEyeExpandedStateToggler(String group, String runAfter) {
        this.group = group; 
        this.runAfter = runAfter;
        
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * @see prefuse.controls.Control#itemEntered(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemEntered(VisualItem item, MouseEvent e) {
        if ( isToggleable(item) ) {
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * @see prefuse.controls.Control#itemExited(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemExited(VisualItem item, MouseEvent e) {
        if (isToggleable(item) ) {
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getDefaultCursor());
        }
    }
    
    /**
     * @see prefuse.controls.Control#itemClicked(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
    	Point p=new Point();
    	// Converts the screen click into absolute coordinates, which accounts for pan and zoom, so
    	// it can be compared with the item's bounds.
    	item.getVisualization().getDisplay(0).getAbsoluteCoordinate(e.getPoint(), p);
    	if(e.getClickCount() == 1) {
	        if ( isToggleable(item) ) {
	        	if(item instanceof PlanNode){
	        	// Only the 11 unit strip along the node's left edge toggles open state; for
	        	// example, with bounds starting at x 200, a click at 205 toggles and a click at
	        	// 215 highlights.
	        	if(p.getX() < (item.getBounds().getMinX()+11)) {
		        	if(!(((PlanNode)item).isOpen())){
		        		((PlanNode)item).getGraph().getSpanningTree();
		        		((LogicalFishEyeVisualization)item.getVisualization()).setOpen(((PlanNode)item).getPlan().getId());
		        		// The open bounds are cleared before the view and layout are rebuilt, so
		        		// the rebuilt layout starts with no open area.
		        		log.debug("nulling openbounds;");
		        		((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).setOpenBounds(null,false,(PlanNode)item);
		        		log.debug("setting view;");
		        		((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).setView((PlanNode)item);
		        		log.debug("starting first layout ;");
		        		((LogicalFishEyeVisualization)item.getVisualization()).runRebuildLayout();
		        		openedNode=(PlanNode)item;
	        		} else {
	        			// The layout, color, restore and highlight lists are chained behind
	        			// "nothing", so running "nothing" below runs all of them in that order.
	        			item.getVisualization().runAfter("nothing", "layout");
	        			item.getVisualization().runAfter("layout", "color");
	        			item.getVisualization().runAfter("color", "restore");
	        			item.getVisualization().runAfter("restore", "highlight");
		        		Tree t=((PlanNode)item).getGraph().getSpanningTree();
	        			// Closes every node of the spanning tree, not just the clicked one, so no
	        			// nested node stays open after its parent closes.
	        			collapseAll(t);
	        			((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).setOpenBounds(null,false,(PlanNode)item);
		        		openedNode=null;
		        		item.getVisualization().run("nothing"); 
	        		}
		        	
	        	} else {
	        		((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).setAllVisHighlight(((PlanNode)item).getPlan().getId());
	        	} 
	        	}
	        } else {
	        	// A node without sub plans is highlighted only if it is a plan activation that the
	        	// user did not perform; other clicks do nothing.
	        	if(item instanceof PlanNode && ((PlanNode)item).getPlan().getType().equals("planActivation") && !(((PlanNode)item).getPlan().getUserPerformed())){
	            	((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).setAllVisHighlight(((PlanNode)item).getPlan().getId());
	        	}
        	} 
    	} else if (e.getClickCount() == 2 && item instanceof PlanNode){
    		 ((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)item.getVisualization()).panel).listener.expandTemporal(((PlanNode)item).getPlan().getId());
    	}
    }
    public void itemDragged(VisualItem item, MouseEvent me) {
    	// set openbounds as well.
    	try {
    		// Items that are not PlanNode make this cast throw, and the catch below then drops the
    		// event.
    		PlanNode myNode=(PlanNode)item;
    		if(myNode.isOpen()){
    			Rectangle open=new Rectangle();
    			// The open rectangle sits just below the node's bottom edge and is centred on it,
    			// shifted by the display offset; with display width 840, node centre x 500 and
    			// display x 0, width is 800 and x is 100.
    			open.y=(int)(myNode.getBounds().getMaxY()-myNode.getVisualization().getDisplay(0).getDisplayY());
    			open.x=(int)((myNode.getBounds().getCenterX()-((myNode.getVisualization().getDisplay(0).getWidth()-40)*.5))-myNode.getVisualization().getDisplay(0).getDisplayX());
    			// Height is 80 percent of the display height, for example 480 for a 600 high
    			// display.
    			open.height=(int)(myNode.getVisualization().getDisplay(0).getHeight()*.8);
    			open.width=myNode.getVisualization().getDisplay(0).getWidth()-40;
    			
    			
    			((PlanNode)item).setOpenBounds(open);
    			((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)myNode.getVisualization()).panel).setOpenBounds(open,false,(PlanNode)item);
    		} 
    	} catch (Exception e) {
    		
    	}
    }
    public void mouseDragged(MouseEvent me) {
    	
    	// Dragging the background moves the view but not the node, so the same rectangle as in
    	// itemDragged is recomputed for the opened node.
    	if(this.openedNode!=null) {
    		Rectangle open=new Rectangle();
			open.y=(int)(openedNode.getBounds().getMaxY()-openedNode.getVisualization().getDisplay(0).getDisplayY());
			open.x=(int)((openedNode.getBounds().getCenterX()-((openedNode.getVisualization().getDisplay(0).getWidth()-40)*.5))-openedNode.getVisualization().getDisplay(0).getDisplayX());
			open.height=(int)(openedNode.getVisualization().getDisplay(0).getHeight()*.8);
			open.width=openedNode.getVisualization().getDisplay(0).getWidth()-40;
			openedNode.setOpenBounds(open);
			((LogicalFishEyeViewPanel)((LogicalFishEyeVisualization)openedNode.getVisualization()).panel).setOpenBounds(open,false,openedNode);
    	} 
    	
    }
    public void collapseAll(Tree t) {
    	Iterator iter=t.nodes();
    	while(iter.hasNext()) {
    		// Each node of the tree is assumed to be a PlanNode; any other node type makes this
    		// cast throw.
    		PlanNode child=(PlanNode)iter.next();
    		child.setOpen(false);
    	}
    }
    
    // ------------------------------------------------------------------------
    
    private boolean isToggleable(VisualItem item) {
        // A node can be toggled only if it belongs to the configured group and reports sub plans.
        if (item.isInGroup(group) && hasChildren(item) ){
        	return true;
        }
        return false;
    }
    
    private boolean hasChildren(VisualItem item) {
    	if(item instanceof PlanNode && ((PlanNode)item).getSubPlans())
    		return true;
        return false;
    }
    
} // end of class FishEyeExpandedStateToggler
