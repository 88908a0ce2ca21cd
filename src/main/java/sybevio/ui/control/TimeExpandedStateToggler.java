package sybevio.ui.control;

import sybevio.ui.PlanNode;
import sybevio.ui.TimeDisplay;
import sybevio.ui.TimeVisualization;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

import prefuse.controls.ControlAdapter;
import prefuse.visual.VisualItem;
import prefuse.visual.tuple.TableNodeItem;

/**
 * Control for plan nodes in the time view. A single click toggles the
 * expanded flag of a node with children (when collapsed, only a click on its
 * top left corner expands it) or highlights the plan, and then runs the
 * action list provided to this class's constructor. A double click, or
 * releasing a dragged node, asks the display's listener to expand the plan in
 * the logical view.
 */
public class TimeExpandedStateToggler extends ControlAdapter {
	
	// ------------------------------------------------------------------------
    
	private final Logger log = Logger.getLogger(this.getClass());
	
    private String group;
    private String runAfter;
    private boolean dragged=false;
    
    /**
     * Create a new TimeExpandedStateToggler. 
     * @param group the data group over whose items the listener
     * responds.
     * @param runAfter the update action list to run after the expanded
     * state flag of a node has been toggled or a plan has been highlighted.
     */
    public TimeExpandedStateToggler(String group, String runAfter) {
        this.group = group; 
        this.runAfter = runAfter;
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * @see prefuse.controls.Control#itemEntered(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemEntered(VisualItem item, MouseEvent e) {
        
            // The hand cursor is set for every item, not only toggleable ones.
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * @see prefuse.controls.Control#itemExited(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemExited(VisualItem item, MouseEvent e) {
        
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getDefaultCursor());
    }
    
    /**
     * @see prefuse.controls.Control#itemClicked(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
    	if(e.getClickCount() == 1) {
	        if ( isToggleable(item) ) {
	        	Point p=e.getPoint();
	        	item.getVisualization().getDisplay(0).getAbsoluteCoordinate(e.getPoint(), p);
	        	// A collapsed node expands only when the click hits the 11-unit square at its top
	        	// left corner. For example, with bounds at (100, 50), x < 111 and y < 61 expand
	        	// the node, and any other point highlights it.
	        	if(!item.isExpanded()) {
	        		if(p.getX() < (item.getBounds().getMinX()+9+2) && p.getY() <(item.getBounds().getMinY()+9+2)) {
	        			item.setExpanded(!item.isExpanded());
	    				item.getVisualization().run(runAfter);
    				} else {
    					((TimeVisualization)item.getVisualization()).setHighlighted(((PlanNode)item).getPlan().getId(),false);
			            item.getVisualization().run(runAfter);
    				}
	    		} else {
	    			// An expanded node collapses on a click anywhere on it.
	    			item.setExpanded(!item.isExpanded());
	    			item.getVisualization().run(runAfter);
	    		}
        	} else if (item instanceof PlanNode) {
        	
	        		((TimeVisualization)item.getVisualization()).setHighlighted(((PlanNode)item).getPlan().getId(),false);
		            item.getVisualization().run(runAfter);
            } 
    	} else if (item instanceof PlanNode) {
    		((TimeDisplay)item.getVisualization().getDisplay(0)).listener.expandLogical(((PlanNode)item).getPlan().getId());
    	}
    	// Cleared so that a later release without a drag does not trigger the logical expansion.
    	dragged=false;
    }
    public void itemDragged(VisualItem item, MouseEvent e){
    	dragged=true;
    }
    public void itemReleased(VisualItem item, MouseEvent e){
    	Point p=e.getPoint();
    	// Only a release that ends a drag passes the screen location to the listener.
    	if(dragged && item instanceof PlanNode)
    		((TimeDisplay)item.getVisualization().getDisplay(0)).listener.tryExpandLogical(((PlanNode)item).getPlan().getId(),e.getLocationOnScreen());
    	// The cursor is reset on the display's parent, not on the display itself.
    	item.getVisualization().getDisplay(0).getParent().setCursor(Cursor.getDefaultCursor());
    	dragged=false;
    }
    // ------------------------------------------------------------------------
    
    private boolean isToggleable(VisualItem item) {
        if (item.isInGroup(group) && hasChildren(item) )
        	return true;
        return false;
    }
    
    private boolean hasChildren(VisualItem item) {
    	// Children are counted in the tree structure, not taken from the sub-plan flag used by the
    	// other controls.
    	if(item instanceof TableNodeItem && ((TableNodeItem)item).getChildCount()>0)
    		return true;
        return false;
    }
 
}
