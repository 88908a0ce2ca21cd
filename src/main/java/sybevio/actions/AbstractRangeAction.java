/*
 * Base for Swing actions that act on a shared range model, which a subclass reads through the
 * getter once a caller has set it.
 */
package sybevio.actions;

import at.ac.tuwien.cs.timevis.RangeAdapter;

import javax.swing.AbstractAction;

public abstract class AbstractRangeAction extends AbstractAction
{
	/**
	 * Starts out null; subclasses are expected to check for that before using it.
	 */
	private RangeAdapter rangeModel;
	
	public AbstractRangeAction()
	{
		super();
	}

	public RangeAdapter getRangeModel()
	{
		return this.rangeModel;
	}

	public void setRangeModel(RangeAdapter rangeModel)
	{
		this.rangeModel = rangeModel;
	}
}
