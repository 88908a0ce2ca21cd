/*
 * Builds a white panel that stacks three labels: a large bold value with the constant-arrow icon
 * at the top, the unit in the middle and the parameter name at the bottom. The constructor creates
 * and places all three in one pass, deriving their fonts from the default label font.
 */
package sybevio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ParameterPanel extends JPanel {

	private String parameter = "";
	private String unit = "";
	private String value = "0.0";
	
	private JLabel valueLabel;
	private JLabel unitLabel;
	private JLabel parameterLabel;
	
	/**
	 * Inset in pixels for the unit and parameter labels; their bottom inset is doubled, so 2 gives
	 * a 4 pixel gap below each.
	 */
	private static final int BORDER_INSET = 2;
	
	static final ImageIcon IMG_FALLING = new ImageIcon ("images/arrow_falling.gif");
	static final ImageIcon IMG_RISING = new ImageIcon ("images/arrow_rising.gif");
	static final ImageIcon IMG_CONSTANT = new ImageIcon ("images/arrow_constant.gif");
	
	public ParameterPanel (String parameter, String unit) {
		
		super ();
		this.parameter = parameter;
		this.unit = unit;
		
		setLayout (new BorderLayout ());
	
		setOpaque (true);
		
		valueLabel = new JLabel ();
		
		valueLabel.setOpaque (true);
		valueLabel.setHorizontalAlignment(JLabel.LEFT);
		// Read once so all three labels share the look-and-feel font family and differ only in
		// style and size.
		Font oldFont = valueLabel.getFont();
		
		valueLabel.setIcon(IMG_CONSTANT);
		valueLabel.setVerticalTextPosition(JLabel.CENTER);
		// Text is laid out left of the icon, so the arrow appears after the value.
		valueLabel.setHorizontalTextPosition(JLabel.LEFT);		
		valueLabel.setText(value);
		valueLabel.setFont(new Font (oldFont.getName(), Font.BOLD, 18));
		valueLabel.setBackground(Color.WHITE);
						
		unitLabel = new JLabel ();
		
		unitLabel.setOpaque (true);
		unitLabel.setHorizontalAlignment(JLabel.LEFT);
		unitLabel.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET,BORDER_INSET*2,BORDER_INSET));
		unitLabel.setVerticalTextPosition(JLabel.CENTER);
		unitLabel.setHorizontalTextPosition (JLabel.LEFT);
		unitLabel.setBackground(Color.WHITE);
		unitLabel.setText(unit);
		unitLabel.setFont(new Font (oldFont.getName(), Font.PLAIN, 10));
		
		parameterLabel = new JLabel ();
		
		parameterLabel.setOpaque (true);
		parameterLabel.setHorizontalAlignment(JLabel.LEFT);
		parameterLabel.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET,BORDER_INSET*2,BORDER_INSET));
		parameterLabel.setVerticalTextPosition(JLabel.CENTER);
		parameterLabel.setHorizontalTextPosition (JLabel.LEFT);
		parameterLabel.setBackground(Color.WHITE);
		parameterLabel.setText(parameter);
		parameterLabel.setFont(new Font (oldFont.getName(), Font.PLAIN, 10));
		
	
		// BorderLayout gives NORTH and SOUTH their preferred heights and the rest to CENTER, so
		// the unit label takes up any extra height.
		this.add(valueLabel, BorderLayout.NORTH);
		this.add(unitLabel, BorderLayout.CENTER);
		this.add(parameterLabel, BorderLayout.SOUTH);
		
		setBackground(Color.WHITE);
				
	}
	
}
