package sybevio.actions;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Zooms a time scale about its centre by a factor: above 1 zooms in, below 1 out.
 */
@SuppressWarnings("serial")
public class ZoomAction extends AbstractAction
{
	private FisheyeTimeScale timeScale;
	private double factor;

	public ZoomAction(FisheyeTimeScale timeScale, double factor)
	{
		super();
		this.timeScale = timeScale;
		this.factor = factor;
		putValue(Action.NAME, "Zoom " + (factor > 1 ? "In" : "Out"));
	}

	public void actionPerformed(ActionEvent e)
	{
		timeScale.zoom(this.factor);
	}
}
