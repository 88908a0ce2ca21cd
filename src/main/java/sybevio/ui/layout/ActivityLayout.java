package sybevio.ui.layout;

import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;
import sybevio.ui.TimeVisualization;

import java.util.Iterator;

import org.apache.log4j.Logger;

import prefuse.action.layout.graph.TreeLayout;
import prefuse.visual.VisualGraph;

/**
 * Tree layout placing the plan nodes one below the other, following the
 * expanded parts of the hierarchy.
 *
 * The "TimeScale" has to be set in the visualization for which this layout
 * is used, otherwise no layout is done.
 */
public class ActivityLayout extends TreeLayout {

	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Creates a new ActivityLayout instance.
	 */
    public ActivityLayout(String group) {
        super(group);
    }

    /**
     * @see prefuse.action.Action#run(double)
     */
    public void run(double frac) {
    	// Returns before touching any node, so positions and visibility stay as the previous run
    	// left them.
    	if (((TimeVisualization)m_vis).getTimeScale() == null) {
        	log.debug("cannot layout without timescale");
        	return;
        }

    	VisualGraph g = (VisualGraph)m_vis.getGroup(m_group);
    	if ( g == null ) {
            log.debug("cannot layout without graph");
            return;
    	}

    	PlanNode rootNode = (PlanNode)getLayoutRoot();
    	rootNode.setVisible(true);
    	if ( !getActivityVisualization().getCollapsed()) {
	    	rootNode.setY(10);
	        // Children are placed from this start value, each 20 below the previous visible one.
	        // With a root 20 high, the start is 10 - 20 + 15 = 5 and the first child sits at 25.
	        layoutChildren(rootNode, rootNode.getY() - rootNode.getBounds().getHeight() + 15, rootNode.isExpanded());
    	}
    	else {
	    	rootNode.setY(3);
	        layoutChildren(rootNode, rootNode.getY() - rootNode.getBounds().getHeight() + 3, rootNode.isExpanded());
    	}
    	
        // show non-hierarchy edges only when both ends are visible
        for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = g.edges(); iter.hasNext();) {
            PlanEdge edge = iter.next();

            if(!edge.getRelation().isParentChildRelation()) {
            	// This must run after layoutChildren, which hides every out-edge and sets node
            	// visibility.
            	edge.setVisible(edge.getTargetItem().isVisible() & edge.getSourceItem().isVisible());
            }

        }

    }

    public TimeVisualization getActivityVisualization() {
    	return (TimeVisualization)m_vis;
    }
    
    /**
     * Returns the y of the last visible node placed. Hidden subtrees are still walked but do not
     * advance y.
     */
    private double layoutChildren(PlanNode parent, double y, boolean visible) {

    	for (@SuppressWarnings("unchecked")
		Iterator<PlanEdge> iter = parent.outEdges(); iter.hasNext();) {
	        PlanEdge edge = iter.next();
	        edge.getRelation();
	        PlanNode child = (PlanNode)edge.getTargetItem();

   			edge.setVisible(false);
    		child.setVisible(visible);

	        if ( visible ) {
	        	if ( !getActivityVisualization().getCollapsed() ) y += 20;
	        	else	y += 5;
	        	child.setY(y);
	        }

	        y = layoutChildren(child, y, (visible & child.isExpanded()));

        }
        return y;

    } // end of layoutChildren()

}
