package sybevio.ui.logicalView;

import sybevio.model.SingleStep;

import java.awt.Color;

import prefuse.data.Graph;
import prefuse.data.Table;
import prefuse.util.ColorLib;
import prefuse.visual.tuple.TableNodeItem;

/**
 * TableNodeItem for nodes of the overview visualization. 
 *
 */
public class OverviewNode extends TableNodeItem {
	
	/** Set the fill color to gray.
	 * @see prefuse.visual.tuple.TableNodeItem#init(prefuse.data.Table, prefuse.data.Graph, int)
	 */
    protected void init(Table table, Graph graph, int row) {
        super.init(table, graph, row);
        // This is applied after super.init, so gray replaces whatever fill the base class set for
        // this row.
        this.setFillColor(ColorLib.color(Color.GRAY));
    }
    
    /** return underlying plan
     * @return plan associated with this node
     */
	public SingleStep getPlan() {
		// The cast assumes the node's source tuple is a SingleStep.
		return (SingleStep) getSourceTuple();
	}
	
	/** get the title of this node
	 */
	public String toString()
	{
		return getPlan().getTitle();
	}

	
} // end of OverviewNode
