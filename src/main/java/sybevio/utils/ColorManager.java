package sybevio.utils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one colour per plan id, the same in every view until {@link #reset()}.
 * Successive plans get hues spread by the golden angle, light enough for black
 * text.
 */
public class ColorManager {

	private static final float GOLDEN_ANGLE = 0.381966f;

	private static final Map<String, Color> colors = new HashMap<String, Color>();

	/**
	 * @param planId the id of the plan
	 * @return the colour of the plan
	 */
	public static synchronized Color getColorFor(String planId) {
		Color color = colors.get(planId);
		if (color == null) {
			color = Color.getHSBColor(colors.size() * GOLDEN_ANGLE, 0.35f, 1.0f);
			colors.put(planId, color);
		}
		return color;
	}

	/**
	 * @return the colour of text on a plan's colour
	 */
	public static Color getDefaultForeground() {
		return Color.BLACK;
	}

	/** Forgets all colours, so that the next plans start anew. */
	public static synchronized void reset() {
		colors.clear();
	}
}
