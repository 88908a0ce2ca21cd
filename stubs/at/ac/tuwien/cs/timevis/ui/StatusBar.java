/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.ui;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the visible interval of a time scale and follows its changes.
 */
@SuppressWarnings("serial")
public class StatusBar extends JPanel implements ChangeListener {

	private final FisheyeTimeScale timeScale;
	private final JLabel interval = new JLabel();

	public StatusBar(FisheyeTimeScale timeScale) {
		this.timeScale = timeScale;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(interval);
		timeScale.addChangeListener(this);
		stateChanged(null);
	}

	public void stateChanged(ChangeEvent e) {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		interval.setText(format.format(new Date(timeScale.getStart())) + " - "
				+ format.format(new Date(timeScale.getEnd())));
	}
}
