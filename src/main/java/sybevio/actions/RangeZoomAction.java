/*
 * Swing action that zooms a range model in or out by a fixed step. The sign of the factor chosen
 * at construction picks the label, icon and menu-shortcut arrow key, and then drives the same
 * arithmetic in actionPerformed.
 */
package sybevio.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class RangeZoomAction extends AbstractRangeAction
{
	private int factor;
	
	public RangeZoomAction(int factor)
	{
		super();
		this.factor = factor;
		putValue(Action.NAME, "Zoom " + (isZoomIn() ? "In" : "Out"));
		putValue(
				Action.SMALL_ICON,
				new ImageIcon(this.getClass().getClassLoader().getResource(
						isZoomIn() ? "images/zoomplus_on.gif" : "images/zoomminus_on.gif")));
		putValue(
				Action.ACCELERATOR_KEY,
				isZoomIn() ? KeyStroke.getKeyStroke(KeyEvent.VK_UP,	Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
				: KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,	Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (getRangeModel() != null)
		{
			// Shrinks the extent by twice the factor and moves the start by the factor, so the
			// window narrows equally on both sides. For example, with factor 5, extent 100 and
			// value 0 the window becomes 5 to 95; a negative factor widens it the same way.
			getRangeModel().setExtent(getRangeModel().getExtent() - this.factor * 2);
			getRangeModel().setValue(getRangeModel().getValue() + this.factor);
		}
	}

	/**
	 * A factor of zero counts as zoom out.
	 */
	public boolean isZoomIn()
	{
		if (this.factor>0) return true;
		else return false;
	}	
	
}
