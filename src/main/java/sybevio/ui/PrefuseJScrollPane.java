package sybevio.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import prefuse.Display;

/**
 * Holds a prefuse display and hands its whole size on to it; the display
 * itself pans and zooms its content.
 */
@SuppressWarnings("serial")
public class PrefuseJScrollPane extends JPanel {

	/**
	 * @param display the display to show
	 */
	public PrefuseJScrollPane(Display display) {
		super(new BorderLayout());
		add(display, BorderLayout.CENTER);
	}
}
