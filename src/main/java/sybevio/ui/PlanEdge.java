package sybevio.ui;

import sybevio.model.SingleStepRelation;

import java.awt.Color;

import prefuse.data.Graph;
import prefuse.data.Table;
import prefuse.util.ColorLib;
import prefuse.visual.tuple.TableEdgeItem;

/**
 * Decorator class for a SingleStepRelation to be used with a prefuse Graph,
 * that stores the visual appearance of the relation.
 */
public class PlanEdge extends TableEdgeItem {

	/**
	 * Initializer method.
	 * 
	 * @param table
	 *            The backing table for the item.
	 * @param graph
	 *            The parent graph for the edge.
	 * @param row
	 *            the row in the input table representing the table's data.
	 */
	protected void init(Table table, Graph graph, int row) {

		// The super call must run first, because getRelation reads the source tuple it binds.
		super.init(table, graph, row);

		// initially make the edge invisible
		setVisible(false);

		// initialize the edge's visual appearance
		if (getRelation().isInstanceOfRelation())
			setColor(Color.BLACK);
		else if (getRelation().isParentChildRelation())
			setColor(Color.ORANGE);
		else if (getRelation().isHasSuccessor())
			setColor(Color.BLACK);
		else
			setColor(Color.BLACK);
	}

	/**
	 * Returns the relation being decorated.
	 * 
	 * @return the relation being decorated.
	 */
	public SingleStepRelation getRelation() {
		// This cast assumes the edge table's source tuples are SingleStepRelation objects; any
		// other tuple class throws ClassCastException.
		return (SingleStepRelation) getSourceTuple();
	}

	/**
	 * Sets the color of the edge.
	 * 
	 * @param c
	 *            the color of the edge.
	 */
	public void setColor(Color c) {
		// Fill and stroke get the same packed ARGB value, so the edge draws in a single color.
		setFillColor(ColorLib.color(c));
		setStrokeColor(ColorLib.color(c));
	}
}
