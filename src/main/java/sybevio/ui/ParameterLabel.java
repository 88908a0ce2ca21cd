/*
 * Shows a parameter reading as a white, opaque label whose HTML text stacks a bold value, the unit
 * and the parameter name, with the constant-arrow icon beside it.
 */
package sybevio.ui;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ParameterLabel extends JLabel {

	private String parameter = "";
	private String unit = "";
	private String value = "0.0";
	
	static final ImageIcon IMG_FALLING = new ImageIcon ("images/arrow_falling.gif");
	static final ImageIcon IMG_RISING = new ImageIcon ("images/arrow_rising.gif");
	static final ImageIcon IMG_CONSTANT = new ImageIcon ("images/arrow_constant.gif");
	
	public ParameterLabel (String parameter, String unit) {
		
		super ();
		this.parameter = parameter;
		this.unit = unit;
	
		setOpaque (true);
		setVerticalTextPosition(JLabel.TOP);
		setHorizontalTextPosition (JLabel.LEFT);
		setBackground(Color.WHITE);		
		setIcon(IMG_CONSTANT);
		// The text sits left of the icon, top-aligned with it, and always starts at 0.0.
		setText ("<html><body><b>0.0</b><p>" + unit + "<p>" + parameter + "</body></html>");
				
	}
	
}
