package sybevio.main;

import sybevio.actions.PanAction;
import sybevio.actions.ZoomAction;
import sybevio.event.EventRouter;
import sybevio.io.AsbruReader;
import sybevio.io.OverviewGraphCreator;
import sybevio.io.TemporalGraphCreator;
import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.ParameterPanel;
import sybevio.ui.TimeDisplay;
import sybevio.ui.TimeView;
import sybevio.ui.TimeVisualization;
import sybevio.ui.logicalView.LogicalOverviewDisplay;
import sybevio.ui.logicalView.LogicalOverviewVisualization;
import sybevio.ui.logicalView.LogicalPlanViewPanel;
import sybevio.utils.ColorManager;

import at.ac.tuwien.cs.timevis.FisheyeTimeScale;
import at.ac.tuwien.cs.timevis.ui.FisheyeSlider;
import at.ac.tuwien.cs.timevis.ui.StatusBar;
import at.ac.tuwien.cs.timevis.ui.TimeScaleHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Main class for Asbru Flow application. This Application loads a given Asbruplan in XML format and shows a
 * logical view (either in LogicalFishEyeViewPanel or LogicalPlanViewPanel) and a temporal view (plan-step boxes on a timescale).
 * The Panels can be notified about changes that have been performed in the other visualization using the event model.
 */
public class sybevio_2 extends JFrame implements ActionListener, ItemListener {

	private static final long serialVersionUID = -7554032193201788811L;

	// UI Elements:
	// Menu Items
	JFileChooser fc = new JFileChooser();
	JMenuItem loadItem, exitItem;

	JMenuItem overviewItem, fishEyeItem;

	JMenuItem overviewWindowItem; // for overview window

	JComponent logicalPanel;

	JInternalFrame overviewFrame;
	
	// Data model
	SingleStepGraph graph;

	OverviewGraphCreator overviewCreator;
	TemporalGraphCreator temporalCreator;
	
	/**
	 * Must agree with the selected radio item: setupUI builds the view from it, and the switch
	 * handlers act only when it changes.
	 */
	boolean fisheye = false;

	// Temporal view 
	private FisheyeTimeScale detailScale;

	// Event Handling
	EventRouter listener = new EventRouter();

	// timedis = time panel
	TimeDisplay timedis;

	// contains all QuickView Elements: activeplan, vitals...
	JPanel quickViewPanel;

	// LogicalOverviewVisualization planvis = logical overview
	LogicalOverviewVisualization planvis;
	
	// timeview = scrollpane for temporal View
	TimeView timeView;
	JMenuItem addPlanItem;

	// split pane between logical and Temporal View
	JSplitPane splt;
	
	/**
	 * Static so main can set it from the command line before the frame is built. The load menu
	 * also overwrites it.
	 */
	static String data = "jaundice.xml";

	/** Constructor. */
	public sybevio_2() {
		// Top Level Frame
		super("A S B R U  F L O W");

		// The look and feel is set before any menu or panel is created so they pick it up. The
		// apple.* properties only affect macOS. A failure is only printed, and the default look
		// and feel stays.
		try {      
	        // native look and feel, Mac specific settings
	        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
	        System.setProperty( "apple.laf.useScreenMenuBar","true" );
	        System.setProperty( "apple.awt.showGrowBox","false" );
	        System.setProperty( "apple.awt.brushMetalLook","false" );
	        System.setProperty( "apple.awt.brushMetalRounded","true" );
	        SwingUtilities.updateComponentTreeUI( this );
	    } catch (Exception exc) {
	      System.out.println( "Error setting native LAF: " + exc );
	    }
		
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		loadItem = new JMenuItem("Load Asbruplan");
		loadItem.addActionListener(this);
		fileMenu.add(loadItem);

		exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);

		JMenu logicalMenu = new JMenu("LogicalView");
		// The group keeps the two view items mutually exclusive. Overview starts selected to match
		// fisheye being false.
		ButtonGroup group = new ButtonGroup();

		overviewItem = new JRadioButtonMenuItem("Overview&Detail View");
		overviewItem.setSelected(true);
		group.add(overviewItem);

		overviewWindowItem = new JMenuItem("Show Overview Window");
		
		fishEyeItem = new JRadioButtonMenuItem("FishEye View");
		group.add(fishEyeItem);

		overviewItem.addActionListener(this);
		fishEyeItem.addActionListener(this);
		overviewWindowItem.addActionListener(this);

		logicalMenu.add(overviewItem);
		logicalMenu.add(fishEyeItem);
		logicalMenu.addSeparator();
		logicalMenu.add(overviewWindowItem);

		JMenu temporalMenu = new JMenu("TemporalView");
		addPlanItem = new JMenuItem("Add Plan Facet");
		addPlanItem.addActionListener(this);
		temporalMenu.add(addPlanItem);

		menuBar.add(fileMenu);
		menuBar.add(logicalMenu);
		menuBar.add(temporalMenu);
		setJMenuBar(menuBar);

		// loadData must run first, since setupUI builds every view from graph and the creators set
		// there. If loading fails at start-up, the dialog is shown, setupUI then fails and the
		// still hidden frame is disposed.
		loadData();

		setupUI();
	}

	/**
	 * Load Data from XML file.
	 */
	public void loadData() {
		try {
			AsbruReader reader = new AsbruReader(data);
			graph = reader.readFromXMLFile();
			overviewCreator = new OverviewGraphCreator();
			temporalCreator = new TemporalGraphCreator();
			// Plan references are removed from the graph before any view is built from it.
			graph.removePlanRefs();
			setTitle("A S B R U  F L O W - " + data);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Couldn't load Asbruplan: " + e);
		}
	}

	/**
	 * Setup all required UI elements.
	 * We store main JFrame element: sybevio_2 and the two main Views: LogicalPlanViewPanel (logical view) and TimeDisplay (temporal view)
	 * Within logical view, two LogicalOverviewDisplay (one inside LogicalPlanViewPanel and one inside an JInternalFrame)
	 * Within temporal view, one TimeDisplay for each plan. (+quickviewPanel with activeplan etc.)
	 */
	public void setupUI() {
		try {
			getContentPane().setLayout(new BorderLayout());

			// create QuickView Panel - active plan, vitals...
			setUpQuickview();

			// setup logical overview vis
			planvis = new LogicalOverviewVisualization();
			// planvis must be created and given the overview graph before createLogicalView, which
			// hands it to the logical panel and to the overview display.
			planvis.setGraph(overviewCreator.getOverviewGraph(graph));

			// setup temporal view
			final JPanel timePanel = setUpTimeView();

			// create logical Panel
			if (fisheye) {
				// fisheye view
				createFishEyeView();

			} else {
				// overview + details view
				createLogicalView();

			}

			// add split pane between logical and temporal view
			// left is LogicalPlanViewPanel, right to TimeDisplay
			splt = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splt.setBorder(null);
			splt.setRightComponent(timePanel);
			splt.setLeftComponent(logicalPanel);
			splt.setOneTouchExpandable(false); //true would add something like [<->] to left and right of the divider						
			// Example: widening the frame by 100 pixels gives 20 to the logical view and 80 to the
			// temporal view.
			splt.setResizeWeight(0.2); // most of the "new" space goes to right part (TimeDisplay)

			add(splt, BorderLayout.CENTER);
			pack();
			setVisible(true);
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			// Runs only after pack() and setVisible(true), because panel sizes are valid only once
			// laid out. The frame's right and bottom edges are aligned with the logical panel's.
			// The quick view height is added because the panel's y is measured inside the split
			// pane, which sits below the quick view. Example: panel at (0,0) sized 400x500, quick
			// view 40 high and frame 150x100 give bounds (250, 440, 150, 100).
			if (!fisheye) {
				// shows the second overview panel (at the same position at bottom right corner)
				overviewFrame.setBounds(logicalPanel.getX()
						+ logicalPanel.getWidth() - overviewFrame.getWidth(),
						logicalPanel.getY() + logicalPanel.getHeight()
								+ quickViewPanel.getHeight() - overviewFrame.getHeight(),
						overviewFrame.getWidth(), overviewFrame.getHeight());

				// must be added after creation!!
				planvis.runLayout();

				// Only the overview mode has an overview frame to keep in place, so the fisheye
				// panel gets no resize handler.
				logicalPanel.addComponentListener(new ResizedHandler());

			}
			else
			{				
				planvis.runLayout();
			}

		} catch (Exception e) {

			// On failure the frame is disposed only if it was never shown, so a failing start-up
			// ends the program while a failing reload leaves the window open.
			System.err.println(e);
			// nothing to show at start-up: let the program end
			if (!isVisible())
				dispose();

		}
	}

	/* create a new FishEyeView. */
    public void createFishEyeView() {
		// Requires logicalPanel to already hold a panel: its preferred and current sizes are
		// copied so the fisheye view takes over the same space.
		Dimension dim = logicalPanel.getPreferredSize();
		Dimension actDim = logicalPanel.getSize();
		logicalPanel = new LogicalFishEyeViewPanel(graph, listener);
		logicalPanel.setOpaque(true);
		logicalPanel.setPreferredSize(dim);
		logicalPanel.setSize(actDim);
		listener.registerLogicalPanel(logicalPanel);
	}

    /* create a new LogicalView (normal + overview) */
	public void createLogicalView() {
		logicalPanel = new LogicalPlanViewPanel(graph, listener);
		logicalPanel.setOpaque(true);
		getLayeredPane().setOpaque(true);
		listener.registerLogicalPanel(logicalPanel);
		((LogicalPlanViewPanel) logicalPanel).setOverview(planvis);

		LogicalOverviewDisplay oview = new LogicalOverviewDisplay(planvis, listener);

		// The internal frame lives in the frame's layered pane, so it floats above the split pane
		// instead of taking layout space.
		overviewFrame = new JInternalFrame("Overview", true, // resizable
				true, // closable
				false, // maximizable
				false);// iconifiable								
		overviewFrame.setContentPane(oview);
		overviewFrame.setFrameIcon(null);
		overviewFrame.pack();
		overviewFrame.setVisible(true);
		// Closing only hides the frame, so "Show Overview Window" can bring the same frame back.
		overviewFrame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

		getLayeredPane().add(overviewFrame);
	}

	/* adds temporal View of current plan, unless it is already shown, and registers it at the event router */
	void addTemporalPlan() {		
		// timedis always points at the most recently created display, so the check concerns only
		// that one. Each new display gets its own temporal graph but shares the detail scale.
		if(!timeView.exists(timedis))
		{
			// set Graph for visualization
			SingleStepGraph timeGraph = temporalCreator.getTemporalGraph(graph);
			timedis = new TimeDisplay(new TimeVisualization(), listener);
			timedis.getTimeVisualization().setGraph(timeGraph);
			timedis.setTimeScale(detailScale);
			listener.registerTimePanel(timedis);
			timeView.addElement(timedis, false);
		}
	}

	/**
	 * Creates the timedisplay of the temporal view
	 */
	public JPanel setUpTimeView() {
		
		// The scale below runs from the root step's earliest start minus 600,000 ms to its latest
		// end plus 600,000 ms, so a plan from 08:00 to 09:00 is shown from 07:50 to 09:10.
		JPanel timePanel;
		
		// set Graph for visualization
		SingleStepGraph timeGraph = temporalCreator.getTemporalGraph(graph);

		// time scale spans the plan with a margin of ten minutes on each side
		detailScale = new FisheyeTimeScale(((SingleStep) timeGraph
				.getSpanningTree().getRoot()).getEarliestStart().getTime()
				- (1000 * 60 * 10), ((SingleStep) timeGraph.getSpanningTree()
				.getRoot()).getLatestEnd().getTime()
				+ (1000 * 60 * 10), getWidth() - 1);
		timePanel = new JPanel();
		timeView = new TimeView(detailScale);
		timedis = new TimeDisplay(new TimeVisualization(), listener);
		timedis.getTimeVisualization().setGraph(timeGraph);
		timedis.setTimeScale(detailScale);
		listener.registerTimePanel(timedis);
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		//Put everything in top
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		//only size of row can be changed
		gc.weighty = 0;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		
		timePanel.setLayout(gridbag);
		ViewMenu viewMenu = new ViewMenu(detailScale);
		gridbag.setConstraints(viewMenu, gc);
		timePanel.add(viewMenu);

		//second row
		gc.gridy++;
		// weighty stays 1 for the next row as well, so the scroll pane takes all extra vertical
		// space.
		gc.weighty = 1;
		TimeScaleHeader tsh = new TimeScaleHeader(detailScale);
		gridbag.setConstraints(tsh, gc);

		//third row
		gc.gridy++;
		// The header is placed inside timeView together with the display, not in timePanel, so
		// this row holds only the scroll pane.
		timeView.addElement(tsh, true);
		timeView.addElement(timedis, false);
		JScrollPane myscrollpane = new JScrollPane(timeView);
		// Horizontal movement goes through the time scale's zoom and pan controls, so only
		// vertical scrolling is offered.
		myscrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		gridbag.setConstraints(myscrollpane, gc);
		timePanel.add(myscrollpane);
		
		//fourth row
		gc.gridy++;
		// Back to zero so the status bar keeps its preferred height.
		gc.weighty = 0;
		StatusBar statusBar = new StatusBar(detailScale);
		statusBar.add(Box.createHorizontalStrut(20));
		gridbag.setConstraints(statusBar, gc);
		timePanel.add(statusBar);
		
		return timePanel;
	}

	/**
	 * create panel with buttons and status informations (like active plan, vitals..)
	 */
	public void setUpQuickview() {

		// Components flow left to right with 20 pixels between them and a 5 pixel vertical gap.
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 20, 5);
		quickViewPanel = new JPanel(flowLayout);
		quickViewPanel.setBorder(new LineBorder(Color.BLACK));
		quickViewPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		
		JLabel patient = new JLabel();
		patient.setOpaque(false);
		patient.setHorizontalAlignment(SwingConstants.LEFT);
		patient.setVerticalAlignment(SwingConstants.TOP);
		Font ofont = patient.getFont();
		patient.setVerticalTextPosition(SwingConstants.TOP);
		patient.setHorizontalTextPosition(SwingConstants.LEFT);
		// HTML text lets the label break into two lines at the <p> tag.
		patient.setText("<html>Doe, Jane<p> Bed #5 </html>");
		patient.setFont(new Font(ofont.getName(), Font.BOLD, ofont.getSize()));
		quickViewPanel.add(patient);

		ParameterPanel tcSaO2Panel = new ParameterPanel("tcSaO2", "%");		
		quickViewPanel.add(tcSaO2Panel);

		ParameterPanel ptcCo2Panel = new ParameterPanel("PtcCo2", "%");
		quickViewPanel.add(ptcCo2Panel);

		ParameterPanel fiO2Panel = new ParameterPanel("FiO2", "mmHg");
		quickViewPanel.add(fiO2Panel);

		add(quickViewPanel, BorderLayout.NORTH);
	}

	/**
	 * Handles all actionevents for menu items. Switches visibility of views  or loads new file.
	 */
	public void actionPerformed(ActionEvent e) {		
		JMenuItem source = (JMenuItem) (e.getSource());

		if (source == loadItem) {
			// Show File Open Dialog
			int returnVal = fc.showOpenDialog(sybevio_2.this);

			// The old overview frame and split pane are removed first, because setupUI adds new
			// ones.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				data = file.toString();
				getLayeredPane().remove(overviewFrame);
				remove(splt);
				ColorManager.reset(); // start with new colors
				loadData();
				setupUI();
			}

		} else if (source == exitItem) {
			// Disposing the frame does not call System.exit. The JVM ends once no displayable
			// windows or other non-daemon threads remain.
			dispose();

		} else if (source == fishEyeItem) {
			// not already fisheye?
			if (!fisheye) {
				fisheye = true;
				if (getLayeredPane() != null)
					getLayeredPane().remove(overviewFrame);
				// Expanded and highlighted state and the divider position are read from the old
				// panel before it is replaced, then reapplied to the new one so the user keeps
				// their place.
				String expanded = ((LogicalPlanViewPanel) logicalPanel)
						.getExpanded();
				String highlighted = ((LogicalPlanViewPanel) logicalPanel)
						.getHighlighted();
				int loc = splt.getDividerLocation();
				createFishEyeView();
				splt.setLeftComponent(logicalPanel);
				splt.setDividerLocation(loc);
				((LogicalFishEyeViewPanel) logicalPanel).fullExpandPlan(expanded);
				((LogicalFishEyeViewPanel) logicalPanel).setExpandHighlight(highlighted);
				((LogicalFishEyeViewPanel) logicalPanel).planvis1.setHighlighted(highlighted, true);
				((LogicalFishEyeViewPanel) logicalPanel).planvis2.setHighlighted(highlighted, true);
				((LogicalFishEyeViewPanel) logicalPanel).planvis3.setHighlighted(highlighted, true);
				// The fisheye view has no overview frame, so the menu entry to show it stays
				// disabled until switching back.
				overviewWindowItem.setEnabled(false);

			}
		} else if (source == overviewItem) {
			if (fisheye) {
				fisheye = false;
				String expanded = ((LogicalFishEyeViewPanel) logicalPanel)
						.getExpanded();
				int loc = splt.getDividerLocation();
				String highlighted = ((LogicalFishEyeViewPanel) logicalPanel)
						.getHighlighted();
				createLogicalView();
				splt.setLeftComponent(logicalPanel);
				splt.setDividerLocation(loc);				
				// Each switch creates a new logical panel and overview frame, so the resize
				// handler must be attached again here.
				logicalPanel.addComponentListener(new ResizedHandler());
				((LogicalPlanViewPanel) logicalPanel).planvis.collapseAll(((LogicalPlanViewPanel) logicalPanel).planvis.getGraph());
				((LogicalPlanViewPanel) logicalPanel).planvis.setExpanded(expanded);
			    ((LogicalPlanViewPanel) logicalPanel).planvis.oview.setHighlighted(expanded);
			    ((LogicalPlanViewPanel) logicalPanel).setExpandHighlight(highlighted);
			    ((LogicalPlanViewPanel) logicalPanel).planvis.setHighlighted(highlighted, true);
				overviewWindowItem.setEnabled(true);

			}
		} else if (source == overviewWindowItem) {
			// show overview window
			overviewFrame.show();			
		} else if (source == addPlanItem) {
			// add next plan in temporal View
			addTemporalPlan();
		} 
	}

	/**
	 * Actionhandler - needed for the new item e.g. switching between different logicalPlanView and
	 * fishEyePlanView.
	 */
	public void itemStateChanged(ItemEvent e) {
		JMenuItem source = (JMenuItem) (e.getSource());

		if (source == fishEyeItem) {
			fisheye = true;
		} else {
			fisheye = false;
		}
		
	}

	/**
	 * Start Sybevio. Possible Parameters:
	 * 	help (text describes only this parameter)
	 *  filename (filename has to be name of the asbru xml file)
	 * @param args
	 */
	public static void main(String args[]) {
		
		// configure logging
		DOMConfigurator.configure("logging.xml");
		
		// "help" prints usage and exits before any window exists. Any other first argument
		// replaces the default plan file name.
		if(args.length > 0 && args[0].equals("help")){
			System.out.println("SybeVio  <asbrufile>");
			System.exit(0);
		}
		if (args.length > 0)
			data = args[0];
		new sybevio_2();
	}

	/*
	 * A View menu for the temporal panel.
	 */
	static class ViewMenu extends JToolBar {
		ViewMenu(FisheyeTimeScale ts) {
			super("View");
			setFloatable(false);
			setOrientation(JToolBar.HORIZONTAL);
			// 1/1.2 and 1.2 are inverse factors, so one zoom out followed by one zoom in restores
			// the scale. The two pans use opposite steps of 20.
			add(new ZoomAction(ts, 1 / 1.2));
			add(new ZoomAction(ts, 1.2));
			add(new PanAction(ts, 20));
			add(new PanAction(ts, -20));

			FisheyeSlider fs = new FisheyeSlider(ts);
			fs.setOrientation(JSlider.HORIZONTAL);
			add(fs);
		}
	}

	/**
	 * handler for resize events of the logical panel, moves the overview frame so
	 * that it remains in place at the bottom right corner
	 */
	class ResizedHandler extends ComponentAdapter {
		private final Logger log = Logger.getLogger(this.getClass());

		@Override
		public void componentResized(ComponentEvent e) {
			// Null until an overview view has been created. The placement matches the one in
			// setupUI.
			if (overviewFrame != null) {
				overviewFrame.setBounds(logicalPanel.getX()
						+ logicalPanel.getWidth() - overviewFrame.getWidth(),
						logicalPanel.getY() + logicalPanel.getHeight()
								+ quickViewPanel.getHeight()
								- overviewFrame.getHeight(), overviewFrame
								.getWidth(), overviewFrame.getHeight());
			}
		}
	}

}
