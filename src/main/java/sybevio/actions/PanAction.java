package sybevio.actions;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Pans a time scale by a number of pixels: a positive value brings earlier
 * times into view (pan left), a negative one later times (pan right).
 */
@SuppressWarnings("serial")
public class PanAction extends AbstractAction
{
	private FisheyeTimeScale timeScale;
	private int pixels;

	public PanAction(FisheyeTimeScale timeScale, int pixels)
	{
		super();
		this.timeScale = timeScale;
		this.pixels = pixels;
		putValue(Action.NAME, "Pan " + (pixels > 0 ? "Left" : "Right"));
	}

	public void actionPerformed(ActionEvent e)
	{
		timeScale.pan(this.pixels);
	}
}
