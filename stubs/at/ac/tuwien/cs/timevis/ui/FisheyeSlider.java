/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.ui;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets the distortion of a fisheye time scale: 0 is linear, each step of the
 * slider adds a tenth.
 */
@SuppressWarnings("serial")
public class FisheyeSlider extends JSlider implements ChangeListener {

	private final FisheyeTimeScale timeScale;

	public FisheyeSlider(FisheyeTimeScale timeScale) {
		super(0, 50, 0);
		this.timeScale = timeScale;
		addChangeListener(this);
	}

	public void stateChanged(ChangeEvent e) {
		timeScale.setDistortion(getValue() / 10.0);
	}
}
