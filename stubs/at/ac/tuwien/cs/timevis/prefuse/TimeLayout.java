/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.prefuse;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;

import prefuse.action.layout.Layout;

/**
 * A prefuse layout that places items along a time scale.
 */
public abstract class TimeLayout extends Layout {

	protected AdvancedTimeScale timeScale;

	public TimeLayout(String group) {
		super(group);
	}

	public void setTimeScale(AdvancedTimeScale timeScale) {
		this.timeScale = timeScale;
	}
}
