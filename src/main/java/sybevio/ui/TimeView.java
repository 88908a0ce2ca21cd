/*
 * Stacks components in a single vertical column inside mainLayer, each one wrapped in a Facet and
 * placed in its own GridBagLayout row, with vertical glue kept in the row below the last entry.
 * One GridBagConstraints object is shared by every placement, and its gridy acts as a running row
 * counter that only ever grows. After each addElement or remove, setSpaceFiller moves the glue
 * below everything else. The elements vector records the unwrapped components so that exists can
 * look them up.
 */
package sybevio.ui;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class TimeView extends JPanel implements ActionListener {

	private final Logger log = Logger.getLogger(getClass());

	// timescale
	private FisheyeTimeScale timeScale;

	// list of TimeViewElements
	Vector elements = null;

	// TimeIndicatorElement
	TimeIndicator timeIndicator = null;

	// time cursor
	TimeCursorIndicator timeCursorIndicator = null;

	// main layer
	JPanel mainLayer = null;
	/**
	 * The layout and constraints are created in setUp, which the constructor runs before any
	 * element can be added.
	 */
	GridBagLayout gridbag = null;

	GridBagConstraints gc = null;

	Component spaceFiller = null;

	/**
	 * The time scale is only stored here and handed back by getTimeScale.
	 */
	public TimeView(FisheyeTimeScale timeScale) {
		this.timeScale = timeScale;

		elements = new Vector();
		setUp();
	}

	public void setTimeScale(FisheyeTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	public FisheyeTimeScale getTimeScale() {
		return timeScale;
	}

	/*
	 * Build structure
	 */
	private void setUp() {
		mainLayer = new JPanel();

		setOpaque(false);
		setLayout(new BorderLayout());
		add(mainLayer, BorderLayout.CENTER);

		// mainLayer

		gridbag = new GridBagLayout();
		gc = new GridBagConstraints();
		// Every row shares these settings: one column, northwest anchor, stretching horizontally
		// and filling its cell; rows start counting from 1.
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.gridx = 0;
		gc.gridy = 1;
		gc.gridwidth = 1;
		gc.gridheight = 1;

		mainLayer.setLayout(gridbag);

		// The glue takes all spare vertical space, so the facets stay packed at the top.
		spaceFiller = Box.createVerticalGlue();
	}

	public void remove(Facet f) {
		// elements holds the raw component and mainLayer holds its Facet wrapper, so each must be
		// removed from its own container.
		elements.remove(f.getContent());
		mainLayer.remove(f);
		mainLayer.validate();

		// put spaceFiller below all
		setSpaceFiller();
	}

	private void setSpaceFiller() {
		// The filler is taken out and re-added in a fresh row, always below the newest Facet.
		mainLayer.remove(spaceFiller);

		// Only the filler gets weighty 1; resetting it to 0 afterwards keeps later facets from
		// stretching.
		gc.weighty = 1;
		// Example: the first element goes to row 2 with the filler at 3; the second element goes
		// to row 4 with the filler at 5.
		gc.gridy = gc.gridy + 1;

		gridbag.setConstraints(spaceFiller, gc);
		mainLayer.add(spaceFiller);

		gc.weighty = 0;
	}

	public boolean exists(JComponent timeViewElement) {
		// Matches the raw component as passed to addElement, not its Facet wrapper.
		return elements.contains(timeViewElement);
	}

	/*
	 * Add Element to the TimeView. Note that the component of the added element is kept.
	 */
	public void addElement(JComponent timeViewElement, boolean header) {
		JComponent element = null;
		elements.add(timeViewElement);

		element = timeViewElement;

		// wrapping in a Facet
		Facet f = new Facet(element, true, header);

		gc.gridy = gc.gridy + 1;
		gridbag.setConstraints(f, gc);
		mainLayer.add(f);

		// put spaceFiller below all
		setSpaceFiller();
	}

	public Dimension getPreferredSize() {

		Iterator it = elements.listIterator();

		// Width stays at the current width, while height comes from the layout of the stacked
		// facets.
		return new Dimension(getWidth(), super.getPreferredSize().height);
	}

	public void paintComponent(Graphics g) {
		// called for every repaint

		setMinimumSize(getParent().getSize());
	}

	public void actionPerformed(ActionEvent e) {

	}

	/*
	 * TimeIndicator Element
	 */
	class TimeIndicator extends JPanel {

		TimeIndicator() {
			setOpaque(false);
			// Fixes the preferred size at the value computed when the panel is built.
			setPreferredSize(getPreferredSize());
			setBounds(0, 0, (int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
		}

		// called for every repaint
		public void paintComponent(Graphics g) {
			// Bounds follow mainLayer on every paint, so this transparent overlay covers the same
			// area.
			setBounds(mainLayer.getBounds());
			super.paintComponent(g);
		}

	}

	/*
	 * TimeCursor Element
	 */
	class TimeCursorIndicator extends JPanel {

		TimeCursorIndicator() {

			setOpaque(false);
			setPreferredSize(mainLayer.getPreferredSize());
			setBounds(0, 0, (int) mainLayer.getPreferredSize().getWidth(), (int) mainLayer.getPreferredSize().getHeight());
		}

		// called for every repaint
		public void paintComponent(Graphics g) {
			// Bounds follow mainLayer on every paint, so this transparent cursor layer lines up
			// with the stacked rows.
			setBounds(mainLayer.getBounds());
			super.paintComponent(g);
		}

	}

}
