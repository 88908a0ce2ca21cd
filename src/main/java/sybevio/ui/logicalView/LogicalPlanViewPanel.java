/*
 * Swing panel that shows one expanded plan of a step graph, stacking a breadcrumb path, a coloured
 * title caption, the abort condition, the execution-order icon with intentions, a prefuse graph
 * display in a scroll pane and the complete condition in a GridBagLayout. createLogicalView fills
 * these labels from a PlanNode and stores it as the current plan. Clicking the back button, or the
 * icon area of the title, moves up to the node reached by a parent-child in-edge: it resets every
 * node through hideAll, shows that parent, then chains the prefuse actions layout, zoomOut, color,
 * restore and highlight. Other title clicks go to the EventRouter or to the visualization.
 * setOverview must be called before navigating, because ovis is dereferenced there.
 */
package sybevio.ui.logicalView;

import sybevio.event.EventRouter;
import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;
import sybevio.ui.PlanEdge;
import sybevio.ui.PlanNode;
import sybevio.ui.PrefuseJScrollPane;
import sybevio.utils.ColorManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

import prefuse.data.tuple.TupleSet;
import prefuse.util.PrefuseLib;
import prefuse.visual.VisualGraph;

public class LogicalPlanViewPanel extends JPanel
{
    private final Logger log = Logger.getLogger(this.getClass());

    /**
     * Background colours for the abort and complete condition labels set up in setUp.
     */
    static final Color ABORT_CONDITION_COLOR  = Color.red.brighter();
    static final Color COMPLETE_CONDITION_COLOR = Color.green.darker();

    /**
     * ImageIcon(String) reads these from file paths, so they are resolved against the process
     * working directory, not the classpath.
     */
    static final ImageIcon IMG_ABORT	= new ImageIcon("images/abortCondition.gif");
    static final ImageIcon IMG_COMPLETE = new ImageIcon("images/completeCondition.gif");

    static final ImageIcon IMG_SEQUENTIALLY = new ImageIcon("images/sequentially.gif");
    static final ImageIcon IMG_PARALLEL		= new ImageIcon("images/parallel.gif");
    static final ImageIcon IMG_ANY_ORDER	= new ImageIcon("images/any_order.gif"); 
    static final ImageIcon IMG_UNORDERED	= new ImageIcon("images/unordered.gif");
    
    static final ImageIcon IMG_COLLAPSED = new ImageIcon("images/collapsed.gif");
    static final ImageIcon IMG_EXPANDED  = new ImageIcon("images/expanded.gif");
    static final ImageIcon IMG_BACK = new ImageIcon("images/arrow_left.gif");

    private static final int BORDER_INSET = 2;
    private static final int HORIZONTAL_BOX_INSET = BORDER_INSET + 38;
    private static final int VERTICAL_BOX_INSET = BORDER_INSET + 8;
    private static final int SPACE_BETWEEN_CELLS = 80;

    private static final Color BORDER_COLOR = Color.black;
    private static final float BORDER_WIDTH = BORDER_INSET;
    
    static final String EXPANDCOLLAPSE_TOOLTIP = "Expand / collapse plan";
    /**
     * Only a click count of exactly this value triggers expandTemporal on release; any other count
     * takes the icon/text branch instead.
     */
    static final int PROPAGATION_CLICK_COUNT = 2;

    boolean isSelected = false;

    SingleStepGraph planGraph = null;
    
    JPanel navigationPanel = null;
    JLabel lbl_backButton = null;
    JPanel planPanel = null;
    
    JLabel lbl_abortCondition = null;
    public JLabel lbl_completeCondition = null;
    JLabel lbl_executionOrder = null;
    
    JLabel lbl_planTitle = null;
    JLabel lbl_breadcrumbs = null;
    JPanel captionPanel = null;
    
    /**
     * Plan currently shown; it stays null until createLogicalView gets a non-null node, and the
     * title and back handlers read it.
     */
    PlanNode plan;
    
    GridBagLayout gridbag = null;
    GridBagConstraints gc = null;
    
	/**
	 * Overview visualization supplied by setOverview; navigation upward highlights the parent plan
	 * in it.
	 */
	LogicalOverviewVisualization ovis;
    public LogicalVisualization planvis;
    public EventRouter listener;
    
    /**
     * Set by a drag on the title label and cleared on the next mouse release, so a
     * drag-and-release is never treated as a click.
     */
    private boolean dragged = false;
    
    public PrefuseJScrollPane scrollpane;
    
    LogicalDisplay lview;
	   
    /**
     * setUp runs before listener is assigned, which works because listener is only read later,
     * inside mouse handlers.
     */
    public LogicalPlanViewPanel(SingleStepGraph graph, EventRouter listener)
    {		
        setUp(graph);
        this.listener = listener;
    }

    private void setUp(SingleStepGraph graph)
    {
        setBackground(java.awt.Color.white);
        
        captionPanel = new JPanel();
        captionPanel.setLayout(new BorderLayout());
        captionPanel.setOpaque(true);
               
        navigationPanel = new JPanel();
        navigationPanel.setLayout(new BorderLayout());
        navigationPanel.setOpaque(true);
        
        lbl_backButton = new JLabel();
        lbl_backButton.setOpaque(false);
        lbl_backButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Bottom inset is doubled to leave extra space below the label text.
        lbl_backButton.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET*2,BORDER_INSET));
        // The label's default font is the base from which the bold and smaller plain fonts below
        // are derived.
        Font oldFont = lbl_backButton.getFont();
        lbl_backButton.setIcon(IMG_BACK);
        lbl_backButton.setVerticalTextPosition(SwingConstants.CENTER);
        lbl_backButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_backButton.setText("Back");
        lbl_backButton.setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()));
        
        lbl_breadcrumbs = new JLabel();
        lbl_breadcrumbs.setOpaque(true);
        lbl_breadcrumbs.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET*2,BORDER_INSET));
        lbl_breadcrumbs.setVerticalTextPosition(SwingConstants.CENTER);
        lbl_breadcrumbs.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_breadcrumbs.setFont(new Font(oldFont.getName(), Font.PLAIN, 9));
                
        lbl_planTitle = new JLabel();
        lbl_planTitle.setOpaque(false);
        lbl_planTitle.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_planTitle.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET*2,BORDER_INSET));
        lbl_planTitle.setIcon(IMG_COLLAPSED);
        lbl_planTitle.setVerticalTextPosition(SwingConstants.CENTER);
        lbl_planTitle.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_planTitle.setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()));
        lbl_planTitle.setForeground(Color.BLACK);
        
        captionPanel.add(lbl_planTitle);                
                
        lbl_abortCondition = new JLabel();
        lbl_abortCondition.setBackground(ABORT_CONDITION_COLOR); lbl_abortCondition.setOpaque(true);
        lbl_abortCondition.setIcon(IMG_ABORT);
        lbl_abortCondition.setVerticalTextPosition(SwingConstants.CENTER);
        lbl_abortCondition.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_abortCondition.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET,BORDER_INSET));
        
        lbl_completeCondition = new JLabel();
        lbl_completeCondition.setBackground(COMPLETE_CONDITION_COLOR); lbl_completeCondition.setOpaque(true);
        lbl_completeCondition.setIcon(IMG_COMPLETE);
        lbl_completeCondition.setVerticalTextPosition(SwingConstants.CENTER);
        lbl_completeCondition.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_completeCondition.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET,BORDER_INSET));
                
        lbl_executionOrder = new JLabel();
        lbl_executionOrder.setOpaque(true);
        lbl_executionOrder.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_executionOrder.setVerticalTextPosition(SwingConstants.TOP);
        lbl_executionOrder.setHorizontalTextPosition(SwingConstants.RIGHT);
        lbl_executionOrder.setBorder(new EmptyBorder(BORDER_INSET,BORDER_INSET, BORDER_INSET,BORDER_INSET));
        lbl_executionOrder.setForeground(Color.BLACK);
        lbl_executionOrder.setBackground(java.awt.Color.white);
        lbl_executionOrder.setFont(new Font(oldFont.getName(), Font.PLAIN, 10));

        // Back navigation: moves the view from the current plan up to its parent plan.
        lbl_backButton.addMouseListener(new MouseAdapter() 
        {
            public void mousePressed(MouseEvent event)
            {
                if (plan != null)
                {
                	// A plan with no in-edges has no parent to return to, so the press is ignored.
                	Iterator iter = plan.inEdges();
                	if(!iter.hasNext())
                	{
                		return;
                	}else
                	{                		                		
                		// Resets visibility, size and colours of every node and edge before the
                		// current plan is restyled.
                		hideAll((VisualGraph) plan.getGraph());
                		
                    	// Start and end values are set separately so the node fades from white to
                    	// its own plan colour, with black text and stroke at the end.
                    	plan.setStartTextColor(Color.WHITE.getRGB());
                    	plan.setStartStrokeColor(Color.WHITE.getRGB());        
                        plan.setStartVisible(true);
                        plan.setEndVisible(true);
                        plan.setStartFillColor(Color.WHITE.getRGB());
                        plan.setEndFillColor(ColorManager.getColorFor(plan.getPlan().getId() ).getRGB() );
                        plan.setEndTextColor(Color.BLACK.getRGB());
                        plan.setEndStrokeColor(Color.BLACK.getRGB());
                        PrefuseLib.updateVisible(plan, true);
                        
                        ((LogicalVisualization) plan.getVisualization()).zoomOutItem.setItem(plan);
                		
                		// realParent ends as the source of the last parent-child in-edge; if none
                		// is parent-child, the blank PlanNode created here is what
                		// createLogicalView receives.
                		PlanNode parent = new PlanNode();
                		PlanNode realParent = new PlanNode();
                		
                		while(iter.hasNext())
                		{
                			PlanEdge edge = (PlanEdge) iter.next();
                			
                			  SingleStepRelation rel = edge.getRelation();
                              parent = (PlanNode) edge.getSourceItem();
                              // Only parent-child edges mark the parent expanded and highlight it
                              // in the overview; other in-edges just pass through parent.
                              if (rel.isParentChildRelation()) {
                                  parent.setExpanded(true);
                                  realParent = parent;
                                  ovis.setHighlighted(parent.getPlan().getId());
                              }
                        }      
                		// The runAfter links are registered before run("layout"), so finishing
                		// layout starts zoomOut, then color, restore and highlight in turn;
                		// registering them afterwards would let layout run alone.
                		createLogicalView(realParent);
                        plan.getVisualization().runAfter("layout", "zoomOut"); 
                        plan.getVisualization().runAfter("zoomOut", "color"); 
                        plan.getVisualization().runAfter("color", "restore");
                        plan.getVisualization().runAfter("restore", "highlight"); 
                        plan.getVisualization().run("layout");
                        return;
                	}                    	                	
                }
            }
        });

        // Any drag motion on the title marks the coming release as a drag rather than a click.
        lbl_planTitle.addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseDragged(MouseEvent e) {
				dragged = true;				
			}			
		});
        
        // Title release handling: a drag goes to tryExpandTemporal, a double click to
        // expandTemporal, a click on the icon navigates up, and a click on the text un-highlights
        // the plan.
        lbl_planTitle.addMouseListener(new MouseAdapter() 
        {
            public void mouseReleased(MouseEvent event)
            {
            	if(!dragged){
            		// getClickCount must equal 2 exactly; a triple click falls into the
            		// single-click branch.
            		if (event.getClickCount() == PROPAGATION_CLICK_COUNT) {
            			listener.expandTemporal(plan.getPlan().getId());                
            		} else {
            			Point p = event.getPoint();
            			// The icon area is its width plus 6 pixels, e.g. a 16-pixel icon makes
            			// clicks at x below 22 count as icon clicks and navigate up.
            			if (p.x < lbl_planTitle.getIcon().getIconWidth() + 3*2) {
            				if (plan != null) {
            					// Same upward navigation as the back button, except that
            					// zoomOutItem is set after the parent loop rather than before it.
            					Iterator iter = plan.inEdges();
            					if (!iter.hasNext()) {
            						return;
            					} else {
            						hideAll((VisualGraph) plan.getGraph());

            						plan.setStartTextColor(Color.WHITE.getRGB());
            						plan.setStartStrokeColor(Color.WHITE.getRGB());        
            						plan.setStartVisible(true);
            						plan.setEndVisible(true);
            						plan.setStartFillColor(Color.WHITE.getRGB());
            						plan.setEndFillColor(ColorManager.getColorFor(plan.getPlan().getId()).getRGB());
            						plan.setEndTextColor(Color.BLACK.getRGB());
            						plan.setEndStrokeColor(Color.BLACK.getRGB());
            						PrefuseLib.updateVisible(plan, true);

            						PlanNode parent = new PlanNode();
            						PlanNode realParent = new PlanNode();            		                

            						while (iter.hasNext()) {
            							PlanEdge edge = (PlanEdge) iter.next();

            							SingleStepRelation rel = edge.getRelation();
            							parent = (PlanNode) edge.getSourceItem();
            							if (rel.isParentChildRelation())
            							{
            								parent.setExpanded(true);
            								realParent = parent;
            								ovis.setHighlighted(parent.getPlan().getId());
            							}
            						}

            						((LogicalVisualization) plan.getVisualization()).zoomOutItem.setItem(plan);            		                

            						createLogicalView(realParent);
            						plan.getVisualization().runAfter("layout", "zoomOut"); 
            						plan.getVisualization().runAfter("zoomOut", "color"); 
            						plan.getVisualization().runAfter("color", "restore");
            						plan.getVisualization().runAfter("restore", "highlight"); 
            						plan.getVisualization().run("layout");
            						return;
            					}
            				} 
            			} else
            			{
            				// A click on the title text outside the icon passes the plan id with
            				// false to planvis.setHighlighted.
            				planvis.setHighlighted(plan.getPlan().getId(), false);
            			}
            		} 
            	}else
            	{
            		log.debug("plan was dragged");
            		// The flag is cleared here so the next release is judged on its own movement.
            		dragged = false;
            		// The screen location lets the router decide where the dragged plan was
            		// dropped.
            		listener.tryExpandTemporal(plan.getPlan().getId(), event.getLocationOnScreen());
            	}
            }
        });

        planPanel = new JPanel();
        planPanel.setLayout(new BorderLayout());
     
        // The visualization gets the step graph and a back reference to this panel before its
        // display is wrapped in the scroll pane and laid out.
        planvis = new LogicalVisualization();
        planvis.setGraph(graph);
        
        planvis.setPanel(this);
        
        lview = new LogicalDisplay(planvis);
        scrollpane = new PrefuseJScrollPane(lview); 
        
        planPanel.add(scrollpane);
        planvis.runLayout();
        
        gridbag = new GridBagLayout();
        
        // One constraints object is reused for every row: only gridy changes, starting at row 1,
        // and weighty stays 0 except for the graph row.
        gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.BOTH;
        
        gc.weightx = 1;
        gc.weighty = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;

        gc.gridx = 0;
        gc.gridy = 1;
        
        setLayout(gridbag);
        
        gridbag.setConstraints(lbl_breadcrumbs, gc);
        add(lbl_breadcrumbs);
        
        gc.gridy++;
        gridbag.setConstraints(captionPanel, gc);
        add(captionPanel);
        
        gc.gridy++;
        gridbag.setConstraints(lbl_abortCondition, gc);
        add(lbl_abortCondition);
        
        gc.gridy++;
        gridbag.setConstraints(lbl_executionOrder, gc);
        add(lbl_executionOrder);
            
        // graph view
        gc.gridy++;
        // Only the graph row has vertical weight, so it takes all extra height while the label
        // rows keep their preferred heights.
        gc.weighty=1;
        gridbag.setConstraints(planPanel, gc);
        add(planPanel);
        
        gc.weighty=0;
        gc.gridy++;
        gridbag.setConstraints(lbl_completeCondition, gc);
        add(lbl_completeCondition);
               
        addComponentListener(new ResizeHandler());
    }

    class ResizeHandler extends ComponentAdapter
    {
        public void componentResized(ComponentEvent e)
        {
        }
    }

    /**
     * With a node, stores it as the current plan and fills every label from its step; with null,
     * clears the condition, order and title labels and leaves the stored plan unchanged.
     */
    public void createLogicalView(PlanNode plan)
    {
    	if(plan != null)
    	{
    		this.plan=plan;   		
    		// show the abort condition, if one is defined
    		if (plan.getPlan().getAbortCondition() != null)
    		{
    			// Only '<' is escaped so the condition text is not read as HTML tags inside the
    			// HTML label.
    			lbl_abortCondition.setText("<html><body>" + plan.getPlan().getAbortCondition().replace("<", "&lt;") + "</body></html>");
    		}
    		else
    		{
    			lbl_abortCondition.setText("");
    		}

    		// show the complete condition, if one is defined
    		if (plan.getPlan().getCompleteCondition() != null)
    		{
    			lbl_completeCondition.setText("<html><body>" + plan.getPlan().getCompleteCondition().replace("<", "&lt;") + "</body></html>");
    		}
    		else
    		{
    			lbl_completeCondition.setText("");
    		}

    		// set execution order icon and intentions
    		switch (plan.getPlan().getSubplanOrder())
    		{
    		case SingleStep.SEQUENTIALLY: lbl_executionOrder.setIcon(IMG_SEQUENTIALLY);
    		break;
    		case SingleStep.PARALLEL: lbl_executionOrder.setIcon(IMG_PARALLEL);
    		break;
    		case SingleStep.ANY_ORDER: lbl_executionOrder.setIcon(IMG_ANY_ORDER);
    		break;
    		case SingleStep.UNORDERED: lbl_executionOrder.setIcon(IMG_UNORDERED);
    		break;
    		default: lbl_executionOrder.setIcon(null);
    		}

    		lbl_executionOrder.setText(plan.getPlan().getIntensions());

    		// set plan title
    		lbl_planTitle.setText(plan.getPlan().getTitle());
			captionPanel.setBackground( ColorManager.getColorFor(plan.getPlan().getId()) );
			
			// A highlighted plan gets a white title on its coloured caption, otherwise black.
			if(plan.getHighlight())
			{
				lbl_planTitle.setForeground(Color.WHITE);
			}else
			{
				lbl_planTitle.setForeground(Color.BLACK);
			}
			
    		lbl_planTitle.setIcon(IMG_EXPANDED);

    		PlanNode actual = plan;
    		String breadcrumb = actual.getPlan().getName().replace("<", "&lt;");
    		// Walks getParent up to the root, prepending each name, e.g. root A, child B, current
    		// C gives "A > B > C".
    		while(actual.getParent() != null)
    		{
    			actual = (PlanNode) actual.getParent();
    			breadcrumb = actual.getPlan().getName().replace("<", "&lt;") + " > "+breadcrumb;
    		}
    		lbl_breadcrumbs.setText("<html><body>"+breadcrumb+"</body></html>");
                
    	}
    	else 
    	{ 
    		lbl_abortCondition.setText("");
    		lbl_completeCondition.setText("");
    		lbl_executionOrder.setIcon(null);
    		lbl_planTitle.setText("");
    		captionPanel.setBackground(Color.WHITE);
    		lbl_planTitle.setIcon(IMG_COLLAPSED);
    	}
    }
    
    /**
     * Returns the id of the plan last shown, so createLogicalView must already have received a
     * non-null node.
     */
    public String getExpanded()
    {
    	return plan.getPlan().getId();
    }

    /**
     * Delegates to the visualization, which holds the highlight state.
     */
    public String getHighlighted()
    {
    	return planvis.getHighlighted();
    }
    
    public void setOverview(LogicalOverviewVisualization overview)
    {
    	ovis = overview;
        planvis.setOverview(ovis);
    }
    
    /**
     * Highlighting is routed through the EventRouter rather than applied here.
     */
    public void setHighlight(String id)
    {
    	listener.setHighlightTemporal(id);
    }

    /**
     * A matching id toggles the title between black and white, and any other id resets it to
     * black. The == test works because only the Color.BLACK and Color.WHITE constants are ever set
     * as the foreground.
     */
    public void setExpandHighlight(String id)
    {
    	if(plan.getPlan().getId().equals(id))
    	{
    		if(lbl_planTitle.getForeground() == Color.BLACK )
    		{
    			lbl_planTitle.setForeground(Color.WHITE);
    		}else
    		{
    			lbl_planTitle.setForeground(Color.BLACK);
    		}
    	}else
    	{
    		lbl_planTitle.setForeground(Color.BLACK);
    	}
    }
    
    
    /**
     * Hides every node and edge and resets each node's current, start and end size to 1.0, with
     * black text and stroke. Only "plan" and "planActivation" nodes have their fill reset to the
     * plan colour; other nodes keep their fill.
     */
    private void hideAll(VisualGraph g)
    {
        TupleSet nodeSet = g.getNodes();

        for(Iterator iter = nodeSet.tuples(); iter.hasNext();)
        {
            PlanNode tempNode = (PlanNode) iter.next();
            tempNode.setVisible(false);  
            
            // Start and end visibility stay true so later animated visibility changes have a
            // defined starting state.
            tempNode.setStartVisible(true);
            tempNode.setEndVisible(true);
            tempNode.setSize(1.0);
            tempNode.setStartSize(1.0);
            tempNode.setEndSize(1.0);
            if("planActivation".equals(tempNode.getPlan().getType()) || "plan".equals(tempNode.getPlan().getType()))
            {
	            tempNode.setStartFillColor(ColorManager.getColorFor(tempNode.getPlan().getId()).getRGB());
	            tempNode.setEndFillColor(ColorManager.getColorFor(tempNode.getPlan().getId()).getRGB());
	            tempNode.setFillColor(ColorManager.getColorFor(tempNode.getPlan().getId()).getRGB());
            }
            tempNode.setStartTextColor(Color.BLACK.getRGB());
            tempNode.setEndTextColor(Color.BLACK.getRGB());
            tempNode.setTextColor(Color.BLACK.getRGB());
            tempNode.setStartStrokeColor(Color.BLACK.getRGB());
            tempNode.setEndStrokeColor(Color.BLACK.getRGB());
            tempNode.setStrokeColor(Color.BLACK.getRGB());
        }
        
        TupleSet edgeSet = g.getEdges();
        
        for(Iterator iter = edgeSet.tuples(); iter.hasNext();)
        {
            // Edges are hidden too, so the following layout action decides which ones show again.
            PlanEdge tempEdge = (PlanEdge) iter.next();
            tempEdge.setVisible(false);  
        }
        
    }
    
    
    
}
