package sybevio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A Facet can be used to display elements of a PlanView that are neither
 * a timeline, an event, an asider nor part of a plan button
 * 
 *
 */
public class Facet extends JPanel implements IFacet, ActionListener {
	
	private final Logger log = Logger.getLogger(getClass());
	
	//color of the border of the 'handle' of the facet
	public final static Color HANDLE_BORDER_COLOR	 = Color.black;
	//color of the background of the 'handle' of the facet 
	public final static Color HANDLE_BACKGROUND_COLOR= Color.lightGray;
	public final static Color DEFAULT_BACKGROUND_COLOR= Color.white;
	
	//path to the icon used for closing the Facet
	public final static ImageIcon IMG_CLOSE		 = new ImageIcon("images/close.gif");
	//path to the icon used for expanding the Facet
	public final static ImageIcon IMG_EXPANDED	 = new ImageIcon("images/expanded.gif");
	//path to the icon used for collapsing the Facet
	public final static ImageIcon IMG_COLLAPSED  = new ImageIcon("images/collapsed.gif");
	
	//tool tips
	private final static String  CLOSE_TOOLTIP	 		= "Close facet";
	private final static String  EXPANDCOLLAPSE_TOOLTIP	= "Expand / collapse facet";
	
	//action commands
	private final static String ACTION_COMMAND_CLOSE	= "close";
	private final static String ACTION_COMMAND_EXPAND   = "expand";
	private final static String ACTION_COMMAND_COLLAPSE = "collapse";
	
	//this component contains the content beeing shown in the facet.
	JComponent content=null;
	
	//is to panel is maximized or minimized?
	boolean expanded=true;
	//is this a panel without header?
	boolean header=false;
		
	//the contentPanel contains the content component
	JPanel contentPanel=null;
	
	//needed for the Facet layout
	private GridBagLayout gridbag=null;
	private GridBagConstraints gc=null;
	

	private JButton btn_expandCollapse;

	private JButton btn_close;
	
	/**
	 * constructs a new Facet
	 */
	public Facet(){		
		this(null,true,false);
	}
	
	/**
	 * Constructs a new facet.
	 * The facet will be expanded by default. 
	 * 	 
	 * @param component a JComponent which will be displayed on this Facet
	 */	
	public Facet(JComponent component) {
		this(component,true,false);
	}
	
	/**
	 * Constructs a new facet.
	 * 
	 * @param component the component which will be held in this facet.
	 * @param expanded true to expand the facet at startup, false to collapse it
	 * @param header true to hide the handle, false to show it
	 */
	public Facet(JComponent component, boolean expanded, boolean header){
		// header must be set before setUp(), which reads it to choose between the button handle
		// and a plain spacer panel.
		this.header=header;
		setUp();
		// Runs after setUp() because it adds to contentPanel, which setUp() creates.
		setContent(component);
		this.expanded=expanded;
		// With header true no buttons are built, so collapse() must not run here; expand() and
		// collapse() need a facet built with header false.
		if (!expanded && !header)
			collapse();
	}
	
	/**
	 * initializes the components
	 */
	private void setUp(){
		
		//this is a gridBagLayout		
		setBackground(DEFAULT_BACKGROUND_COLOR);
		gridbag = new GridBagLayout();		
		gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.NORTHWEST;		
		gc.weightx=0;
		gc.weighty=1;
		gc.gridwidth=1;
		gc.gridheight=1;
		gc.gridx=0;
		gc.gridy=0;
		setLayout(gridbag);
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
		
		
		JPanel handle;
		
		//create the handle
		if (!header)
			handle=constructHandle();
		else
			handle= new JPanel(); 
		
		
				
		// The spacer gets the same 20 by 40 size as the button handle, so content starts at the
		// same x in both kinds of facet.
		handle.setPreferredSize(new Dimension(20,40));
		// Column 0 with weightx 0 keeps the handle at its preferred width while it stretches to
		// full height. The content column below takes weightx 1 and all spare space.
		gc.fill=GridBagConstraints.VERTICAL;
		gridbag.setConstraints(handle, gc);		
		add(handle);
								
				
		contentPanel = new JPanel();
		contentPanel.setOpaque(false);
		gc.gridx++;
		gc.weightx=1;
		gc.fill=GridBagConstraints.BOTH;
		gridbag.setConstraints(contentPanel, gc);
		contentPanel.setLayout(new BorderLayout());
		add(contentPanel);
		
		
		setMinimumSize(new Dimension(100,600));
	
	}

	/**
	 * Constructs a "handle" which is a panel containing
	 * the close-button and the expand/collapse button.
	 * 
	 * @return the "handle" panel
	 */
	private JPanel constructHandle() {
		
		JPanel handle=new JPanel();
				
		handle.setLayout(new BoxLayout(handle,BoxLayout.Y_AXIS));
		
		
		//close button
		btn_close = new JButton(IMG_CLOSE);
		btn_close.setToolTipText(CLOSE_TOOLTIP);
		// The close button keeps one command. The expand/collapse button swaps its command on
		// every toggle, so one listener serves both states.
		btn_close.setActionCommand(Facet.ACTION_COMMAND_CLOSE);
		btn_close.addActionListener(this);
		btn_close.setBorderPainted(false);
		btn_close.setBackground(HANDLE_BACKGROUND_COLOR);
		handle.add(btn_close);
		handle.add(Box.createVerticalGlue());
		
		//expand/collapse button		
		btn_expandCollapse = new JButton(IMG_EXPANDED);		
		btn_expandCollapse.setToolTipText(EXPANDCOLLAPSE_TOOLTIP);
		// Starts with the collapse command to match the expanded icon. The constructor switches
		// both when the facet starts collapsed.
		btn_expandCollapse.setActionCommand(Facet.ACTION_COMMAND_COLLAPSE);
		btn_expandCollapse.addActionListener(this);
		btn_expandCollapse.setBorderPainted(false);
		btn_expandCollapse.setBackground(HANDLE_BACKGROUND_COLOR);
		handle.add(btn_expandCollapse);		
						
		handle.setBorder(BorderFactory.createLineBorder(HANDLE_BORDER_COLOR));
		handle.setBackground(HANDLE_BACKGROUND_COLOR);		
		return handle;
		
	}


	/**
	 * Closes the facet. This method just removes the facet from its parentView
	 * (which must be a TimeView).
	 */
	public void close() {
				
		Container parent;		
		// The facet must sit two levels below a TimeView, or the cast fails. A facet without a
		// parent fails on getParent().
		parent=getParent().getParent();
		log.debug(parent);
		((TimeView)parent).remove(this);
		// validate() lays the TimeView out again so the freed space is reused at once.
		parent.validate();
		
	}

	/**
	 * Shows the component which lies in this facet. 
	 */
	public void expand() {
			
		btn_expandCollapse.setIcon(IMG_EXPANDED);
		btn_expandCollapse.setActionCommand(ACTION_COMMAND_COLLAPSE);
				
		// Content that is not a TimeDisplay is left as it is; only the icon and the command
		// change.
		if (this.content instanceof TimeDisplay){
			((TimeDisplay)this.content).collapse(false);
		}
							
	}

	/**
	 * Hides the component which lies in this facet.
	 */
	public void collapse() {
		
		//change the icon of the button
		btn_expandCollapse.setIcon(IMG_COLLAPSED);
		btn_expandCollapse.setActionCommand(ACTION_COMMAND_EXPAND);
		
		if (this.content instanceof TimeDisplay){
			((TimeDisplay)this.content).collapse(true);
		}				
		
	}



	public void actionPerformed(ActionEvent e) {
		
		// Commands other than the three known ones are ignored.
		if (e.getActionCommand().equals(ACTION_COMMAND_COLLAPSE)){
			
			collapse();
			
		}else if (e.getActionCommand().equals(ACTION_COMMAND_EXPAND)){
			
			expand();		
		
		}else if(e.getActionCommand().equals(ACTION_COMMAND_CLOSE)){
			
			close();
			
		}
		
	}

	/**
	 * Sets the component that should be displayed in this facet.
	 *
	 * @param component the new content component
	 */
	public void setContent(JComponent component) {
		this.content=component;
		if (this.content!=null){
			// A component added to a BorderLayout without a constraint goes to the center, so it
			// fills contentPanel. A null component only clears the field.
			contentPanel.add(this.content,0);
		}
		
		
	}
	public JComponent getContent(){
		return content;
	}

	
}
