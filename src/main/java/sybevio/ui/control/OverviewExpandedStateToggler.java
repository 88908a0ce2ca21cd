package sybevio.ui.control;

import sybevio.ui.PlanNode;
import sybevio.ui.logicalView.LogicalOverviewDisplay;
import sybevio.ui.logicalView.OverviewNode;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

import prefuse.controls.ControlAdapter;
import prefuse.visual.VisualItem;

/**
 * Control for overview nodes. Shows a hand cursor over overview nodes and,
 * when one is clicked, asks the display's listener to expand the plan in the
 * logical view.
 */
public class OverviewExpandedStateToggler extends ControlAdapter {
	
	// ------------------------------------------------------------------------
    
	private final Logger log = Logger.getLogger(this.getClass());
	
    private String group;
    private String runAfter;
    
    private long duration = 1000;
    
    /**
     * Create a new OverviewExpandedStateToggler. 
     * @param group the data group over whose items the listener
     * responds.
     * @param runAfter the name of an update action list.
     */
    public OverviewExpandedStateToggler(String group, String runAfter) {
        this.group = group; 
        this.runAfter = runAfter;
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * @see prefuse.controls.Control#itemEntered(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemEntered(VisualItem item, MouseEvent e) {
        // Any overview node gets the hand cursor, whatever its group or sub plans.
        if ( (item instanceof OverviewNode) ) {
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * @see prefuse.controls.Control#itemExited(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemExited(VisualItem item, MouseEvent e) {
        if (((item instanceof OverviewNode)) ) {
            item.getVisualization().getDisplay(0).setCursor(
                    Cursor.getDefaultCursor());
        }
    }
    
    /**
     * @see prefuse.controls.Control#itemClicked(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
    	    // Runs on every click of an overview node, whatever the click count. A double click
    	    // therefore requests the logical expansion twice.
    	    if(item instanceof OverviewNode) {
    	    	 ((LogicalOverviewDisplay)item.getVisualization().getDisplay(0)).listener.expandLogical(((OverviewNode)item).getPlan().getId());
    	    }
    }
    
    // ------------------------------------------------------------------------
    
    private boolean isToggleable(VisualItem item) {
        // Here the toggleable test is not used by the cursor or click handling, which check for
        // OverviewNode only.
        if (item.isInGroup(group) && hasChildren(item) )
        	return true;
        return false;
    }
    
    private boolean hasChildren(VisualItem item) {
    	if(item instanceof PlanNode && ((PlanNode)item).getSubPlans())
    		return true;
        return false;
    }    
}
