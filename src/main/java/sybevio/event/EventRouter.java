/*
 * Routes highlight and expand requests between one logical view and any number of registered time
 * displays. At most one logical target is held at a time, either a plan view panel or a fisheye
 * panel, and registering one clears the other. Time displays are only appended and stay
 * registered. The try-expand methods act only on panels whose on-screen rectangle contains the
 * given point, while the plain expand methods act unconditionally.
 */
package sybevio.event;

import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.TimeDisplay;
import sybevio.ui.TimeVisualization;
import sybevio.ui.logicalView.LogicalPlanViewPanel;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class EventRouter {
	
	/**
	 * Contains the registered Logical panel.
	 */
	private LogicalPlanViewPanel logicalPanel;
	/**
	 * Contains the registered FishEye panel.
	 */
	private LogicalFishEyeViewPanel fisheyePanel;
	/**
	 * Contains the registered TimePanels.
	 */
	@SuppressWarnings("unchecked")
	private Vector timeVector = new Vector(5);
    /**
     * Used only to record exceptions raised while registering a logical panel.
     */
    private final Logger log = Logger.getLogger(this.getClass());
    
    /**
     * Registers a Logical panel
     * @param panel
     */
    public void registerLogicalPanel(JComponent panel) {
	    try {
			if(panel instanceof LogicalPlanViewPanel){
				logicalPanel = (LogicalPlanViewPanel) panel;
				// Clearing the other field keeps the "exactly one logical target" rule that every
				// routing method relies on through its if/else-if chain. A component of any other
				// type leaves both fields as they were.
				fisheyePanel = null;
			}
			else if (panel instanceof LogicalFishEyeViewPanel){
				fisheyePanel = (LogicalFishEyeViewPanel) panel;
				logicalPanel = null;
			}
		} catch (Exception e) {
			log.debug("exception: "+e);
		}
    }
    
    /**
     * Registers a Time panel
     * @param timeDisplay
     */
    @SuppressWarnings("unchecked")
	public void registerTimePanel(TimeDisplay timeDisplay){
    	// No duplicate check is made, so registering the same display twice makes it receive every
    	// request twice.
    	timeVector.addElement(timeDisplay);
	}
    
    /**
     * Sets highlighting of a temporal node.
     * @param id
     */
    @SuppressWarnings("unchecked")
	public void setHighlightTemporal(String id) {
    	// Nothing happens, not even on the logical side, unless a logical target exists and at
    	// least one time display is registered.
    	if(logicalPanel != null && !timeVector.isEmpty()){
    		logicalPanel.setExpandHighlight(id);
    		for(int i=0;i<this.timeVector.size();i++)
    			((TimeVisualization)((TimeDisplay)timeVector.get(i)).getVisualization()).setHighlighted(id, true);
    	}else if(fisheyePanel != null && !timeVector.isEmpty()){
    		fisheyePanel.setExpandHighlight(id);
    		for(int i=0;i<this.timeVector.size();i++)
    			((TimeVisualization)((TimeDisplay)timeVector.get(i)).getVisualization()).setHighlighted(id, true);
    	}else return;
	}
    
    /**
     * Sets highlighting of a logical node.
     * @param id
     */
    public void setHighlightLogical(String id) {
	    if(logicalPanel != null){
			logicalPanel.setExpandHighlight(id);
			logicalPanel.planvis.setHighlighted(id, true);
			
		}else if(fisheyePanel != null){
			fisheyePanel.setExpandHighlight(id);
			// The fisheye panel shows the plan in three visualizations, and each gets the same
			// highlight.
			fisheyePanel.planvis1.setHighlighted(id, true);
			fisheyePanel.planvis2.setHighlighted(id, true);
			fisheyePanel.planvis3.setHighlighted(id, true);
		}
	}
	
    /**
     * Tries to expand the logical node with the given id.
     * @param id
     * @param mousePoint
     */
    public void tryExpandLogical(String id, Point mousePoint) {
	    if(logicalPanel != null){
			// getBounds is relative to the parent, so its origin is replaced with the screen
			// location so that the rectangle can be compared with mousePoint, which must therefore
			// be in screen coordinates.
			Point panelPoint = logicalPanel.getLocationOnScreen();
			Rectangle panelRec = logicalPanel.getBounds();
			panelRec.x = panelPoint.x;
			panelRec.y = panelPoint.y;
			if(panelRec.contains(mousePoint)){
				// Collapsing the whole graph first leaves only the requested node's expansion
				// visible.
				logicalPanel.planvis.collapseAll(logicalPanel.planvis.getGraph());
				logicalPanel.planvis.setExpanded(id);
				logicalPanel.planvis.oview.setHighlighted(id);
			}	
		}else if (fisheyePanel != null){
			Point panelPoint = fisheyePanel.getLocationOnScreen();
			Rectangle panelRec = fisheyePanel.getBounds();
			panelRec.x = panelPoint.x;
			panelRec.y = panelPoint.y;
			if(panelRec.contains(mousePoint))
				fisheyePanel.fullExpandPlan(id);
		}
	}
    
    /**
     * Tries to expand the temporal node with the given id.
     * @param id
     * @param mousePoint
     */
    @SuppressWarnings("unchecked")
	public void tryExpandTemporal(String id, Point mousePoint){
    	if(timeVector.isEmpty()) return;
    	for(int i=0;i<timeVector.size();i++){
    		// Hidden displays are skipped before getLocationOnScreen, which needs the component to
    		// be showing.
    		if(!((TimeDisplay)timeVector.get(i)).isShowing()) continue;
    		Point panelPoint = ((TimeDisplay)timeVector.get(i)).getLocationOnScreen();
    		Rectangle panelRec = ((TimeDisplay)timeVector.get(i)).getBounds();
    		panelRec.x = panelPoint.x;
    		panelRec.y = panelPoint.y;
    		// Every visible display whose area contains the point is expanded, so overlapping
    		// displays all react.
    		if(panelRec.contains(mousePoint)){
    			((TimeDisplay)timeVector.get(i)).getTimeVisualization().setExpanded(id);
    			((TimeDisplay)timeVector.get(i)).getTimeVisualization().run("layout");
    		}
    	}
    }
    
    /**
     * Expands the given logical Node.
     * @param id
     */
    public void expandLogical(String id){
    	if(logicalPanel != null){
    		logicalPanel.planvis.collapseAll(logicalPanel.planvis.getGraph());
    		logicalPanel.planvis.setExpanded(id);
    		logicalPanel.planvis.oview.setHighlighted(id);
    	}else if(fisheyePanel != null)
   			fisheyePanel.fullExpandPlan(id);
   	}
    
    /**
     * Expands the given temporal node
     * @param id
     */
    @SuppressWarnings("unchecked")
	public void expandTemporal(String id){
    	// Each registered display is expanded and laid out again, whether or not it is showing.
    	for(int i=0;i<timeVector.size();i++){
    		((TimeDisplay)timeVector.get(i)).getTimeVisualization().setExpanded(id);
    		((TimeDisplay)timeVector.get(i)).getTimeVisualization().run("layout");
    	}
    }
}
