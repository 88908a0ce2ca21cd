package sybevio.ui.control;

import sybevio.ui.PlanNode;
import sybevio.ui.logicalView.LogicalPlanViewPanel;
import sybevio.ui.logicalView.LogicalVisualization;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

import prefuse.Display;
import prefuse.action.Action;
import prefuse.controls.ControlAdapter;
import prefuse.util.PrefuseLib;
import prefuse.util.display.DisplayLib;
import prefuse.visual.VisualItem;

/**
 * Control for plan nodes in the logical view. A single click on the left edge
 * of a plan node with sub plans zooms into that node; a single click elsewhere
 * highlights the plan and runs the action list provided to the constructor.
 * A double click asks the panel's listener to expand the plan in the temporal
 * view.
 */
public class ExpandedStateToggler extends ControlAdapter {
	
	// ------------------------------------------------------------------------
    
	private final Logger log = Logger.getLogger(this.getClass());
	
    private String group;
    private String runAfter;
    
    private long duration = 1000;
    
    /**
     * Create a new ExpandedStateToggler. 
     * @param group the data group over whose items the listener
     * responds.
     * @param runAfter the action list to run after a plan has been
     * highlighted.
     */
    public ExpandedStateToggler(String group, String runAfter) {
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
    	// A double click first arrives as a click with count 1 and then one with count 2, so the
    	// single-click action has already run before the temporal expansion is requested.
    	if(e.getClickCount() == 1) {
	        if ( isToggleable(item) ) {
	        	if(item instanceof PlanNode){
	        		Point p=e.getPoint();
            		// Converts the screen point in place into absolute coordinates so it can be
            		// compared with the item's bounds.
            		item.getVisualization().getDisplay(0).getAbsoluteCoordinate(e.getPoint(), p);
	        	// The click must fall in an 11-unit strip at the left edge. For example, with minX
	        	// 100, x 110.5 zooms and x 111 highlights.
	        	if(p.getX() < (item.getBounds().getMinX()+11)) {
		        	if(!item.isExpanded()){
		        		// Start and end values for the zoom animation: the item grows from size 1
		        		// to 60 and ends hidden.
		        		item.setStartSize(1);
		        		item.setEndSize(60);
		        		item.setStartVisible(true);
		        		item.setEndVisible(false);
		        		
		        		//keep the current fill color as start color so the change can be reversed
		        		item.setStartFillColor(item.getFillColor());
		        		
		        		// Fill, text and stroke all end white, so the node fades out as it grows.
		        		item.setEndFillColor(Color.WHITE.getRGB());
		        		item.setEndTextColor(Color.WHITE.getRGB());
		        		item.setEndStrokeColor(Color.WHITE.getRGB());
		        		PrefuseLib.updateVisible(item,true);
		        		((LogicalVisualization)item.getVisualization()).zoomToItem.setItem(item);
		        		// Builds the chain zoomIn, layout, color, restore, highlight before
		        		// starting it. Only zoomIn is run directly, and each later list starts
		        		// when the one before it finishes.
		        		item.getVisualization().runAfter("zoomIn", "layout"); 
	        		item.getVisualization().runAfter("layout", "color");
					item.getVisualization().runAfter("color", "restore");
	        		item.getVisualization().runAfter("restore", "highlight");
	        		item.getVisualization().run("zoomIn");}
		        	
	        	} else {
	        		((LogicalVisualization)item.getVisualization()).setHighlighted(((PlanNode)item).getPlan().getId(),false);
		            item.getVisualization().run(runAfter);
	        	} 
	        	}
	        } else {
	        	// Nodes without sub plans are highlighted only if they are plan activations that
	        	// were not user performed.
	        	if(item instanceof PlanNode && ((PlanNode)item).getPlan().getType().equals("planActivation") && !(((PlanNode)item).getPlan().getUserPerformed())){
	        		((LogicalVisualization)item.getVisualization()).setHighlighted(((PlanNode)item).getPlan().getId(),false);
		            item.getVisualization().run(runAfter);
	        	}
        	} 
    	} else if (e.getClickCount() == 2 && item instanceof PlanNode){
    		 ((LogicalPlanViewPanel)((LogicalVisualization)item.getVisualization()).panel).listener.expandTemporal(((PlanNode)item).getPlan().getId());
    	}
    }
    
    // ------------------------------------------------------------------------
    
    private boolean isToggleable(VisualItem item) {
        // Only items in the group that have sub plans get the hand cursor and the left-edge zoom.
        if (item.isInGroup(group) && hasChildren(item) )
        	return true;
        return false;
    }
    
    private boolean hasChildren(VisualItem item) {
    	if(item instanceof PlanNode && ((PlanNode)item).getSubPlans())
    		return true;
        return false;
    }
    
    /**
     * Action to restore a saved zoom level.
     */
    public class RestoreZoomAction extends Action {
        private Rectangle2D bounds;
        private Display display;
        private long duration = 0;
        
        public RestoreZoomAction(Rectangle2D bounds, Display display) {
            this.bounds = bounds;
            this.display = display;
        }
        /**
         * Duration is 0, so the view jumps straight to the saved bounds.
         */
        public synchronized void run(double frac) {
            DisplayLib.fitViewToBounds(display, bounds, duration);
        }
    } // end of inner class RestoreZoomAction

}
