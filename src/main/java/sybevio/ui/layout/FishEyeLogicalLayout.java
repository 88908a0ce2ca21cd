package sybevio.ui.layout;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepRelation;
import sybevio.ui.LogicalFishEyeDisplay;
import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.LogicalFishEyeVisualization;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.action.layout.graph.TreeLayout;
import prefuse.data.tuple.TupleSet;
import prefuse.visual.VisualGraph;

/**
 * Layout for the logical fish-eye view. Shows only the children of the
 * expanded node, either stacked one below the other or as a flowchart with
 * then/else branches placed in a column to the right. Open nodes get an
 * open window area below them.
 */
public class FishEyeLogicalLayout extends TreeLayout {

	private final Logger log = Logger.getLogger(getClass());

    /**
     * The root node
     */
    PlanNode rootNode;

    /**
     * The PlanNode for then and else branches
     */
    private PlanNode lastThenNode;

    /**
     * Up-down offset between windows
     */
    private double yoffset = 40;

    /**
     * X Offset between windows
     */
    private double xoffset = 60;

    /**
     * Y position tracker for flowchart view
     */
    private double ypos_flowchart;

    /**
     * X position tracker for flowchart view
     */
    private double xpos_flowchart;

    /**
     * Max width in children
     */
    private double maxx = 0;

	/**
	 * Creates a new FishEyeLogicalLayout instance.
	 */
    public FishEyeLogicalLayout(String group) {
        super(group);
    }

    /**
     * @see prefuse.action.Action#run(double)
     */
    public void run(double frac) {

    	// Without the graph, nothing is hidden or moved.
    	VisualGraph g = (VisualGraph)m_vis.getGroup(m_group);
    	if ( g == null ) {
            log.debug("cannot layout without graph");
            return;
    	}

    	rootNode = (PlanNode)getLayoutRoot();

        //center the root node, then find first expanded
        double ypos = getVisualization().getDisplay(0).getDisplayY()+getVisualization().getDisplay(0).getHeight()/2;
        rootNode.setY(ypos);
        // The root is centred on display 0, but hideAll below hides it as well.
        double xpos = getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2;
        rootNode.setX(xpos);
        // Only the first expanded node in node-table order is used. With none expanded, the root's
        // children are laid out.
        PlanNode expanded = findExpanded(g);
        if (expanded==null) expanded = rootNode;

        //hide all
        hideAll(g);

        //show relevant ones
        if (isChildPlan(expanded)){
            // Reached only when no direct child has plan type planActivation. An open direct child
            // selects the variant that reserves a window.
            if (!isChildOpen(expanded)) showDirectChildren(expanded);
            else showOpenDirectChildren(expanded);
        }
        else {
            // At least one direct child has plan type planActivation.
            if (!isChildOpen(expanded)) showFlowChartLayout(expanded);
            else showOpenFlowChartLayout(expanded);
        }

        log.debug("finished with layout...");

}

    /**
     * Only parent-child edges count; open successor or branch targets do not.
     */
    private boolean isChildOpen(PlanNode open) {
        //now check direct children for any open
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = open.outEdges(); iter.hasNext();) {
			PlanEdge edge = iter.next();

	        SingleStepRelation rel = edge.getRelation();
	        PlanNode child = (PlanNode)edge.getTargetItem();
            
            if ((rel.isParentChildRelation())){
                if (child.isOpen()) return true;
            }
        }
        return false;
    }

    /**
     * Returns false as soon as one parent-child target has plan type planActivation. Otherwise it
     * returns true, including for a node without children.
     */
    private boolean isChildPlan(PlanNode expanded) {

    	for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = expanded.outEdges(); iter.hasNext();) {
    		PlanEdge edge = iter.next();

	        SingleStepRelation rel = edge.getRelation();
	        PlanNode child = (PlanNode)edge.getTargetItem();
            
            if ((rel.isParentChildRelation())&&("planActivation".equals(child.getPlan().getType()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hides everything
     * @param g
     */
    private void hideAll(VisualGraph g) {
        //hide all nodes
        TupleSet nodeSet = g.getNodes();
        for (@SuppressWarnings("unchecked")
		Iterator<PlanNode> iter = nodeSet.tuples(); iter.hasNext();) {
                PlanNode tempNode = iter.next();
                tempNode.setVisible(false);
        }

        //now hide all edges
        TupleSet edgeSet = g.getEdges();
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = edgeSet.tuples(); iter.hasNext();) {
    	   PlanEdge tempEdge = iter.next();
    	   tempEdge.setVisible(false);
        } 
    }

    /**
     * Finds the currently top -level expanded node in graph
     * @param g: The visual graph
     * @return The expanded node
     */
	private PlanNode findExpanded(VisualGraph g) {
        TupleSet nodeSet = g.getNodes();
        for (@SuppressWarnings("unchecked")
		Iterator<PlanNode> iter = nodeSet.tuples(); iter.hasNext();) {
    	   PlanNode tempNode = iter.next();
    	   // Stops at the first hit, so with several expanded nodes the rest are ignored.
    	   if (tempNode.isExpanded()) return tempNode;
        } 

        return null;
    }

    /**
     * Shows the children open Windows of a PlanNode
     * @param PlanNode parent
     */
    private void showOpenDirectChildren(PlanNode parent) {
        // Counts parent-child children. For sequential plans, only the one seen first gets its
        // successor edges shown.
        int i=0;

        //iterate over all children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();
           SingleStepRelation rel = edge.getRelation();
           PlanNode child = (PlanNode)edge.getTargetItem();

           if (rel.isParentChildRelation()){
                //show if parent-child relation
                edge.setVisible(false);
                child.setVisible(true);

                //for subplan order 1 show the successors of the first child
                if ((parent.getPlan().getSubplanOrder()==SingleStep.SEQUENTIALLY)&&(i==0)){
                    layoutSuccessors(child,true);
                }

                i++;
            }
            else if (rel.isHasSuccessor()) {
                //don't show when successor 
                edge.setVisible(false);
                //hide it
                child.setVisible(false);
            }
            else {
                //don't show other relations
                edge.setVisible(false);
                //hide it
                child.setVisible(false);
            }
        }

        //now relayout nodes; no open area until the open child sets one
        double dy = 40;
        double ypos = getVisualization().getDisplay(0).getDisplayY()+dy;
        ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(new Rectangle(0,0,0,0));

        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();

           SingleStepRelation rel = edge.getRelation();
           PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isParentChildRelation()){
                //closed children are stacked below each other
                if (!child.isOpen()){
                    // A closed child is followed by the next one 40 below its bottom edge, read
                    // from its bounds after setY.
                    child.setY(ypos);
                    child.setX(getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2);
                    ypos = child.getBounds().getMaxY()+dy;
                } else { //set its position to the middle and open a window below it
                    child.setY(ypos);
                    child.setX(getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2);

                    Rectangle open = new Rectangle();
                    // Window coordinates are relative to the display origin. The top lies half the
                    // node height below ypos, and x always works out to 20.
                    open.y = (int)(ypos+ (child.getBounds().getHeight()/2)-getVisualization().getDisplay(0).getDisplayY());
                    open.x = (int)((getVisualization().getDisplay(0).getDisplayX()+20)-getVisualization().getDisplay(0).getDisplayX());
                    // The window is 80% of the display height and the display width minus 20 on
                    // each side. A 500x400 display gives a 460x320 window.
                    open.height = (int)(getVisualization().getDisplay(0).getHeight()*0.8);
                    open.width = getVisualization().getDisplay(0).getWidth()-40;
                    Point displayorigin = new Point();
                    ((LogicalFishEyeViewPanel)(((LogicalFishEyeVisualization)this.getVisualization()).panel)).setOpenBounds(open,true,child);
                    
                    // The same rectangle goes to the panel, the node and the display.
                    child.setOpenBounds(open);
                    log.debug("set open: "+open);

                    ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(open);
                    //now update ypos
                    ypos += open.getHeight()+dy;
                }
            }
        }
    }

    /**
     * Shows the children of PlanNode parent
     * @param parent
     */
    private void showDirectChildren(PlanNode parent) {
        // i counts parent-child children and sets the vertical spacing below.
        int i=0;

        //iterate all children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();
    	   
           SingleStepRelation rel = edge.getRelation();
           PlanNode child = (PlanNode)edge.getTargetItem();

           if (rel.isParentChildRelation()){
                //only parent-child relation
                edge.setVisible(false);
                child.setVisible(true);

                //for subplan order 1 show the successors of the first child
                if ((parent.getPlan().getSubplanOrder()==SingleStep.SEQUENTIALLY)&&(i==0)){
                    layoutSuccessors(child,true);
                }

                i++;
            }
            else if (rel.isHasSuccessor()){
                //don't show when successor
                edge.setVisible(false);
                //hide it
                child.setVisible(false);
            }
            else {
                //don't show other relations
                edge.setVisible(false);
                //hide it
                child.setVisible(false);
            }
        }

        //now re layout nodes, spread evenly over the display height
        double dy = getVisualization().getDisplay(0).getHeight()/(i+1);
        // dy is an int division of the display height by children + 1, so it truncates. Height 500
        // with 2 children gives 166, placing them at displayY + 166 and + 332. With no children,
        // the loop below places nothing.
        double ypos = getVisualization().getDisplay(0).getDisplayY()+dy;

        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isParentChildRelation()){
                //relocate children
                child.setY(ypos);
                child.setX(getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2);
                ypos += dy;
            }
        }
    }

    /**
     * Flowchart layout: the first child goes in the left column, its then/else branches one column
     * to the right, and its successor chain below. Positions accumulate in the ypos_flowchart and
     * xpos_flowchart fields, so the order of calls decides placement.
     */
    private void showFlowChartLayout(PlanNode parent) {
        int i=0;

        // iterate over children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();

           SingleStepRelation rel = edge.getRelation();
           PlanNode child = (PlanNode)edge.getTargetItem();

           if (rel.isParentChildRelation()){
                //show children
                edge.setVisible(false);
                child.setVisible(true);
                
                //for subplan order 1 show the successors of the first child
                if ((parent.getPlan().getSubplanOrder()==SingleStep.SEQUENTIALLY)&&(i==0)){
                    layoutSuccessors(child,true);
                } else if (i==0){ //otherwise only the branches
                    // For non-sequential plans, successor edges stay hidden, but branch edges and
                    // everything reachable from them are shown.
                    layoutSuccessors(child,false);
                }
                i++;
            }

           else if (rel.isHasSuccessor()){
               edge.setVisible(false);
               child.setVisible(false);
           }
           else {
               edge.setVisible(false);
               child.setVisible(false);
           }
        }

        //now re layout nodes

        //offset to stay below border
        ypos_flowchart = getVisualization().getDisplay(0).getDisplayY()+10;

        //place first one - remember it!
        PlanNode firstChild=new PlanNode();
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
    	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            firstChild = (PlanNode)edge.getTargetItem();

            if (rel.isParentChildRelation()){

                // get Maxwidth of children
                maxx=0;
                // maxx must be reset first, because getMaxX only raises it. It becomes the width
                // of the widest node on the first child's successor chain and sets the column
                // width.
                getMaxX(firstChild);

                // This keeps the left edge 10 from the display's left. For example, maxx 120 gives
                // x = displayX + 70.
                xpos_flowchart = getVisualization().getDisplay(0).getDisplayX()+10+ .5*maxx;
                firstChild.setY(ypos_flowchart+firstChild.getBounds().getHeight()*.5);
                firstChild.setX(xpos_flowchart);

                ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(new Rectangle(0,0,0,0));

                // Only the first parent-child child is placed here. Other children are positioned
                // only if reached from it through branch or successor edges.
                break;
            }
        }

        //then place children recursively from there
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = firstChild.outEdges(); iter.hasNext();) {
    	   // Branch columns start maxx + 60 to the right of the first column. xpos is restored
    	   // after each branch, so later placements return to the first column.
    	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isThenBranch()){
                // THEN-BRANCH
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                //then recursively add successors
                positionNormal(child);
                // The next branch row starts below the last node of the then chain, plus 40.
                ypos_flowchart+= getLastSuccessor(child).getBounds().getHeight()+yoffset;
                
                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
            else if (rel.isElseBranch()){
                // ELSE-BRANCH
                //add vertical offset
                ypos_flowchart +=child.getBounds().getHeight()+yoffset;
                
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                //then recursively add successors
                positionNormal(child);
                ypos_flowchart+= getLastSuccessor(child).getBounds().getHeight()+yoffset;
                
                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
        }

        //now go to successor
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = firstChild.outEdges(); iter.hasNext();) {
    	   // This runs after the branches, so the successor chain continues below the lowest
    	   // branch row.
    	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isHasSuccessor()){
                // SUCCESSOR (a.k.a. next node)
                ypos_flowchart += firstChild.getBounds().getHeight()+yoffset;

                //recursively place all successors
                positionNormal(child);
            }
        }
    }

    /**
     * Same as showFlowChartLayout, except that an open first child is centred and gets a window
     * below it.
     */
    private void showOpenFlowChartLayout(PlanNode parent) {
        int i=0;

        // iterate over children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
     	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isParentChildRelation()){
                //show children
                edge.setVisible(false);
                child.setVisible(true);
                //for subplan order 1 show the successors of the first child
                if ((parent.getPlan().getSubplanOrder()==SingleStep.SEQUENTIALLY)&&(i==0)){
                    layoutSuccessors(child,true);
                } else if (i==0){ //otherwise only the branches
                    layoutSuccessors(child,false);
                }
                i++;
            }

            else if (rel.isHasSuccessor()){
                edge.setVisible(false);
                child.setVisible(false);
            }
            else {
                edge.setVisible(false);
                child.setVisible(false);
            }
        }

        //now re layout nodes

        //offset to stay below border
        ypos_flowchart = getVisualization().getDisplay(0).getDisplayY()+10;

        //place first one - remember it!
        PlanNode firstChild = new PlanNode();
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
     	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            firstChild = (PlanNode)edge.getTargetItem();
            if (rel.isParentChildRelation()){

                //is open?
                if (!firstChild.isOpen()){
                    //get Maxwidth of children
                    maxx=0;
                    getMaxX(firstChild);

                    xpos_flowchart = getVisualization().getDisplay(0).getDisplayX()+10+.5*maxx;
                    firstChild.setY(ypos_flowchart+firstChild.getBounds().getHeight()*.5);
                    firstChild.setX(xpos_flowchart);

                    ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(new Rectangle(0,0,0,0));
                } else { //set its position to the middle
                    // For an open first child, xpos_flowchart is still set from maxx for the
                    // branch columns, but the node itself is centred horizontally.
                    Rectangle open = new Rectangle();

                    //get max width of the first child and its successors
                    maxx=0;
                    getMaxX(firstChild);

                    xpos_flowchart = getVisualization().getDisplay(0).getDisplayX()+10+ .5*maxx;
                    firstChild.setY(ypos_flowchart+firstChild.getBounds().getHeight()*.5);
                    firstChild.setX(getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2);

                    // The window top, relative to the display origin, lies half the node height
                    // plus 1 below the node's y.
                    open.y = (int)(ypos_flowchart+ (firstChild.getBounds().getHeight())+1-getVisualization().getDisplay(0).getDisplayY());
                    open.x = 20;
                    open.height = (int)(getVisualization().getDisplay(0).getHeight()*0.8);
                    open.width = getVisualization().getDisplay(0).getWidth()-40;
                    ((LogicalFishEyeViewPanel)(((LogicalFishEyeVisualization)this.getVisualization()).panel)).setOpenBounds(open,true,firstChild);
                    firstChild.setOpenBounds(open);

                    ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(open);

                    //now update ypos
                    ypos_flowchart += open.getHeight();
                }
                // ypos advances only by the window height here. The successor pass below adds the
                // node height and 40.
                break;
            }
        }

        //then place children recursively from there
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = firstChild.outEdges(); iter.hasNext();) {
     	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isThenBranch()){
                // THEN-BRANCH
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                //then recursively add successors
                positionNormal(child);
                ypos_flowchart+= getLastSuccessor(child).getBounds().getHeight()+yoffset;
                
                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
            else if (rel.isElseBranch()){
                // ELSE-BRANCH
                //add vertical offset
                ypos_flowchart +=child.getBounds().getHeight()+yoffset;
                
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                //then recursively add successors
                positionNormal(child);
                ypos_flowchart+= getLastSuccessor(child).getBounds().getHeight()+yoffset;

                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
        }

        //now go to successor
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = firstChild.outEdges(); iter.hasNext();) {
     	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isHasSuccessor()){
                // SUCCESSOR (a.k.a. next node)
                ypos_flowchart += firstChild.getBounds().getHeight()+yoffset;

                //recursively place all successors
                positionNormal(child);
            }
        }
    }

    /**
     * Raises maxx to the width of the widest node on the successor chain starting at parent;
     * branch targets are not included. The caller must reset maxx to 0 beforehand.
     */
    private void getMaxX(PlanNode parent) {
        //first put max maxx to this node
        if (parent.getBounds().getWidth()>maxx) maxx=parent.getBounds().getWidth();

        //now go to children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
      	   PlanEdge edge = iter.next();

            PlanNode child = (PlanNode)edge.getTargetItem();
            SingleStepRelation rel = edge.getRelation();

            //only follow successors
            if(rel.isHasSuccessor()) getMaxX(child);
        }
    }

    /**
     * Places a node at the current cursor, then its branches one column to the right, then its
     * successors below, moving ypos_flowchart as it goes.
     */
    private void positionNormal(PlanNode child) {
        //is current node open?
        if (!child.isOpen()){
            child.setY(ypos_flowchart+child.getBounds().getHeight()*.5);
            child.setX(xpos_flowchart);
        } else { //set its position to the middle
            // An open node is centred and its window is placed as for an open first child. ypos
            // moves by the window height only.
            child.setY(ypos_flowchart+child.getBounds().getHeight()*.5);
            child.setX(getVisualization().getDisplay(0).getDisplayX()+getVisualization().getDisplay(0).getWidth()/2);

            Rectangle open = new Rectangle();

            open.y = (int)(ypos_flowchart+ (child.getBounds().getHeight())+1-getVisualization().getDisplay(0).getDisplayY());
            open.x = 20;
            open.height = (int)(getVisualization().getDisplay(0).getHeight()*0.8);
            open.width = getVisualization().getDisplay(0).getWidth()-40;
            ((LogicalFishEyeViewPanel)(((LogicalFishEyeVisualization)this.getVisualization()).panel)).setOpenBounds(open,true,child);
            child.setOpenBounds(open);

            ((LogicalFishEyeDisplay)getVisualization().getDisplay(0)).setOpen(open);

            //now update ypos
            ypos_flowchart += open.getHeight();

        }

        //then place children recursively from there
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = child.outEdges(); iter.hasNext();) {
        	PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode nchild = (PlanNode)edge.getTargetItem();
            if (rel.isThenBranch()){
                // THEN-BRANCH
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                //then recursively add successors
                positionNormal(nchild);
                // lastThenNode is a field and is never reset. An else branch reads whichever then
                // branch was recorded last, in this call or an earlier one.
                lastThenNode = getLastSuccessor(nchild);

                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
            else if (rel.isElseBranch()){
                // ELSE-BRANCH
                //first go to next column
                xpos_flowchart+=(maxx+xoffset);

                // The else row starts below the last node of the then chain, plus 40. This step is
                // skipped while no then branch has been recorded.
                if (lastThenNode!=null) ypos_flowchart+= lastThenNode.getBounds().getHeight()+yoffset;
                
                //then recursively add successors
                positionNormal(nchild);

                //now reset xpos via maxx
                xpos_flowchart-=(maxx+xoffset);
            }
        }

        //now order successors
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = child.outEdges(); iter.hasNext();) {
        	PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode nchild = (PlanNode)edge.getTargetItem();

            // The successor goes below this node. ypos already includes any branch rows placed
            // before it.
            if (rel.isHasSuccessor()){
                // next node
                ypos_flowchart += child.getBounds().getHeight()+yoffset;

                //recursively place all successors
                positionNormal(nchild);
            }
        }
    }

    /**
     * Follows the first successor edge at each step and returns the end of the chain, or parent
     * itself when it has no successor.
     */
    PlanNode getLastSuccessor(PlanNode parent) {
        //follow the first successor relation
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
       	   PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isHasSuccessor()) return getLastSuccessor(child);
        }
        //if not return this one!
        return parent;
    }

    /**
     * Sets edge visibility only; node visibility is left as is. Successor edges take realitvisible
     * all the way down the chain. Branch edges and their chains are always shown. End-branch edges
     * are shown but not followed.
     */
    private void layoutSuccessors(PlanNode first, boolean realitvisible) {
        //get children
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = first.outEdges(); iter.hasNext();) {
         	PlanEdge edge = iter.next();

            SingleStepRelation rel = edge.getRelation();
            PlanNode child = (PlanNode)edge.getTargetItem();

            if (rel.isHasSuccessor()){
                edge.setVisible(realitvisible);
                layoutSuccessors(child,realitvisible);
            } else if (rel.isEndBranchRelation()){
                edge.setVisible(true); //EndBranchRelations are always visible
            } else if ((rel.isThenBranch())||(rel.isElseBranch())){
                edge.setVisible(true);
                layoutSuccessors(child,true); //recur and disply all possible successors
            }
        }
    }

}
