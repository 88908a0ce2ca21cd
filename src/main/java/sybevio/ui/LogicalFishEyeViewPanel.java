/*
 * Shows a plan graph as three nested fish-eye visualizations, each framed by labels for its abort
 * condition, its execution order and intentions, and its complete condition. The first
 * visualization sits in a background panel under a caption. The second and third sit in bordered
 * overlay panels on layer 1 of layered panes, and setOpenBounds moves each overlay onto an opened
 * node's rectangle or shrinks it to zero to hide it. setView fills the labels of the next level
 * down and expands that level, while layoutNext chains a finished layout on to the next
 * visualization. The field plan, the dragged flag and each display's toggler.openedNode are shared
 * state that the click handlers and reset sequences rewrite together.
 */
package sybevio.ui;

import sybevio.event.EventRouter;
import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;
import sybevio.ui.logicalView.LogicalOverviewVisualization;
import sybevio.utils.ColorManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

import prefuse.Visualization;
import prefuse.data.Tree;
import prefuse.data.tuple.TupleSet;
import prefuse.visual.VisualGraph;

public class LogicalFishEyeViewPanel extends JPanel
{
	private final Logger log = Logger.getLogger(getClass ());
	boolean isSelected = false;
    SingleStepGraph planGraph = null;
    /**
     * planPanel1 stacks the first scroll pane on layer 0 under the foreground overlay on layer 1;
     * planPanel2 stacks the second scroll pane under foreground2 in the same way.
     */
    FilledLayeredPane planPanel1 = null;
    FilledLayeredPane planPanel2 = null;
    JPanel planPanel3 = null;
    /**
     * background fills the whole panel (see doLayout); foreground and foreground2 are the overlays
     * for the second and third levels and start with zero bounds.
     */
    JPanel background;
    JPanel foreground;
    JPanel foreground2;
    
    JLabel lbl_abortCondition = null;
    public JLabel lbl_completeCondition = null;
    JLabel lbl_executionOrder = null;
    JLabel lbl_planTitle = null;
    JPanel captionPanel = null;
    JLabel lbl_abortCondition2 = null;
	JLabel lbl_completeCondition2 = null;
	JLabel lbl_executionOrder2 = null;
	
	JLabel lbl_abortCondition3 = null;
	JLabel lbl_completeCondition3 = null;
	JLabel lbl_executionOrder3 = null;
    /**
     * Last non-null rectangle that setOpenBounds received for an origin in planvis1.
     */
    Rectangle nextRect = null;
    
    /**
     * Node whose details fill the caption and first-level labels; createLogicalView sets it, and
     * setUp calls that with the spanning-tree root, so getExpanded and setExpandHighlight can
     * dereference it.
     */
    PlanNode plan;
    /**
     * One layout and constraint pair per container; each constraint object is reused by
     * incrementing gridy, so the order of the add calls fixes the row order.
     */
    GridBagLayout gridbag = null;
    GridBagConstraints gc = null;
    GridBagLayout gridbag2 = null;
    GridBagConstraints gc2 = null;
    GridBagLayout gridbag3 = null;
    GridBagConstraints gc3 = null;
    
    LogicalOverviewVisualization ovis;

    /**
     * Level one, two and three of the nesting; setView, layoutNext and setOpenBounds tell them
     * apart by reference comparison.
     */
    public LogicalFishEyeVisualization planvis1;
    public LogicalFishEyeVisualization planvis2;
    public LogicalFishEyeVisualization planvis3;
    public EventRouter listener;
    
    
    public LogicalFishEyeViewPanel(SingleStepGraph graph,EventRouter listener)
    {
        // setUp runs before listener is assigned, but the mouse handlers read the field only when
        // events arrive, so it is set by then.
        setUp(graph);
        this.listener=listener;
    }

   /**
    * Builds every label, the three visualizations and the three grid layouts, stacks the overlays
    * on layer 1, and then shows the root plan; the overlays must exist before createLogicalView
    * and runLayout can touch them.
    */
   private void setUp(SingleStepGraph graph)
    {
        setBackground(Color.white);

        captionPanel = new JPanel ();
        captionPanel.setLayout (new BorderLayout ());
        captionPanel.setOpaque (true);
        lbl_planTitle = new JLabel ();
        lbl_planTitle.setOpaque (false);
        lbl_planTitle.setHorizontalAlignment (SwingConstants.LEFT);
        // The extra 2 pixels at the bottom give the title a 4-pixel bottom inset against 2 on the
        // other sides.
        lbl_planTitle.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET + 2, BORDER_INSET));
        // The default label font is captured before any change, so the title can be rebuilt in
        // bold and the order labels in 10-point plain from the same family.
        Font oldFont = lbl_planTitle.getFont ();
        // Starts collapsed; createLogicalView switches to IMG_EXPANDED for a real plan. The icon's
        // width also drives the click hit test below.
        lbl_planTitle.setIcon(IMG_COLLAPSED);

        lbl_planTitle.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_planTitle.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_planTitle.setFont (new Font (oldFont.getName (), Font.BOLD, oldFont.getSize ()));
        lbl_planTitle.setForeground (Color.BLACK);
        captionPanel.add (lbl_planTitle);

        // The abort, complete and order labels come in identical sets of three, one set for each
        // nesting level, so the levels can show different plans at once.
        lbl_abortCondition = new JLabel();
        lbl_abortCondition.setBackground (ABORT_CONDITION_COLOR);
        lbl_abortCondition.setOpaque (true);
        lbl_abortCondition.setIcon (IMG_ABORT);
        lbl_abortCondition.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_abortCondition.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_abortCondition.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));        
        
        lbl_abortCondition2 = new JLabel();
        lbl_abortCondition2.setBackground (ABORT_CONDITION_COLOR);
        lbl_abortCondition2.setOpaque (true);
        lbl_abortCondition2.setIcon (IMG_ABORT);
        lbl_abortCondition2.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_abortCondition2.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_abortCondition2.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));  
        
        lbl_abortCondition3 = new JLabel();
        lbl_abortCondition3.setBackground (ABORT_CONDITION_COLOR);
        lbl_abortCondition3.setOpaque (true);
        lbl_abortCondition3.setIcon (IMG_ABORT);
        lbl_abortCondition3.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_abortCondition3.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_abortCondition3.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));          

        lbl_completeCondition = new JLabel ();
        lbl_completeCondition.setBackground (COMPLETE_CONDITION_COLOR);
        lbl_completeCondition.setOpaque (true);
        lbl_completeCondition.setIcon (IMG_COMPLETE);
        lbl_completeCondition.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_completeCondition.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_completeCondition.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));
        
        lbl_completeCondition2 = new JLabel ();
        lbl_completeCondition2.setBackground (COMPLETE_CONDITION_COLOR);
        lbl_completeCondition2.setOpaque (true);
        lbl_completeCondition2.setIcon (IMG_COMPLETE);
        lbl_completeCondition2.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_completeCondition2.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_completeCondition2.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));        

        lbl_completeCondition3 = new JLabel ();
        lbl_completeCondition3.setBackground (COMPLETE_CONDITION_COLOR);
        lbl_completeCondition3.setOpaque (true);
        lbl_completeCondition3.setIcon (IMG_COMPLETE);
        lbl_completeCondition3.setVerticalTextPosition (SwingConstants.CENTER);
        lbl_completeCondition3.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_completeCondition3.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));          
        
        lbl_executionOrder = new JLabel ();
        lbl_executionOrder.setOpaque (true);

        lbl_executionOrder.setHorizontalAlignment (SwingConstants.LEFT);
        lbl_executionOrder.setVerticalTextPosition (SwingConstants.TOP);
        lbl_executionOrder.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_executionOrder.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));
        lbl_executionOrder.setForeground (Color.BLACK);
        lbl_executionOrder.setBackground (Color.white);
        lbl_executionOrder.setFont (new Font (oldFont.getName (), Font.PLAIN, 10));     
        
        lbl_executionOrder2 = new JLabel ();
        lbl_executionOrder2.setOpaque (true);

        lbl_executionOrder2.setHorizontalAlignment (SwingConstants.LEFT);
        lbl_executionOrder2.setVerticalTextPosition (SwingConstants.TOP);
        lbl_executionOrder2.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_executionOrder2.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));
        lbl_executionOrder2.setForeground (Color.BLACK);
        lbl_executionOrder2.setBackground (Color.white);
        lbl_executionOrder2.setFont (new Font (oldFont.getName (), Font.PLAIN, 10));  
        
        lbl_executionOrder3 = new JLabel ();
        lbl_executionOrder3.setOpaque (true);

        lbl_executionOrder3.setHorizontalAlignment (SwingConstants.LEFT);
        lbl_executionOrder3.setVerticalTextPosition (SwingConstants.TOP);
        lbl_executionOrder3.setHorizontalTextPosition (SwingConstants.RIGHT);
        lbl_executionOrder3.setBorder (new EmptyBorder (BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));
        lbl_executionOrder3.setForeground (Color.BLACK);
        lbl_executionOrder3.setBackground (Color.white);
        lbl_executionOrder3.setFont (new Font (oldFont.getName (), Font.PLAIN, 10));          
        
        // Any drag on the title sets the flag, so the release that ends it is treated as a drop
        // and not as a click.
        lbl_planTitle.addMouseMotionListener(new MouseMotionAdapter() {
        	
        		@Override
        		public void mouseDragged  (MouseEvent e){
        			dragged=true;
        		}

        });
        
        lbl_planTitle.addMouseListener(new MouseAdapter(){
        	
        		@Override
        		public void mouseReleased(MouseEvent event){
        			if (!dragged)
        			{
        				// With PROPAGATION_CLICK_COUNT at 2, a double click asks the router to
        				// expand the plan, and no hit test is made.
        				if(event.getClickCount()==PROPAGATION_CLICK_COUNT){
                			listener.expandTemporal(plan.getPlan().getId());
        				}
        				else{
        					// Worked example: with a 16-pixel icon the threshold is 16 + 2 + 4 =
        					// 22, so a release at x = 21 steps up and one at x = 22 highlights.
        					Point p = event.getPoint();
        					// clicks on the icon step up to the parent plan, clicks on the text highlight the plan;
        					// the leading offset corresponds to the 2 pixel-wide empty border
        					// and the 4 pixel-wide gap between the icon and text
        					if ( p.x < lbl_planTitle.getIcon().getIconWidth() + BORDER_INSET + 4 )
        					{
        						// plan is first dereferenced on this path, so a missing plan ends
        						// the click here.
        						if (plan == null) return;
        					    
        						// In-edges of the node expanded in planvis1; if there are none,
        						// that node has no parent and the click does nothing.
        						Iterator iter=planvis1.getExpanded().inEdges();
        						if(!iter.hasNext())return;
        						// Resets and hides every node and edge of the current plan's graph
        						// before the parent is shown.
        						hideAll((VisualGraph)plan.getGraph());
        						PlanNode parent = new PlanNode();
        						
        						// Each in-edge's source becomes parent, but only parent-child
        						// relations expand it and rebuild the caption; with several such
        						// edges the last one wins.
        						while(iter.hasNext()){
        							PlanEdge edge = (PlanEdge)iter.next();
        							SingleStepRelation rel = edge.getRelation();
        							parent = (PlanNode) edge.getSourceItem();
        							if(rel.isParentChildRelation()){
        								
        								parent.setExpanded(true);
        								planvis1.setExpanded(parent.getPlan().getId());
        								createLogicalView(parent);
        							} 
        							
        						}
            					
            					// The lower levels are reset so that only the parent remains open
            					// in planvis1: toggler trees are collapsed, planvis2 and planvis3
            					// are collapsed and the opened nodes are cleared.
            					Tree tree = null;
                				
            					tree = planvis2.getGraph().getSpanningTree();
                 				((LogicalFishEyeDisplay)planvis2.getDisplay(0)).toggler.collapseAll(tree);
                 					
                 				tree = planvis1.getGraph().getSpanningTree();
                 				((LogicalFishEyeDisplay)planvis1.getDisplay(0)).toggler.collapseAll(tree);
                 					
                 				planvis2.collapseAll(planvis2.getGraph());
                 				planvis3.collapseAll(planvis3.getGraph());
                 				planvis3.setExpanded(null);
                  				((LogicalFishEyeDisplay)planvis1.getDisplay (0)).toggler.openedNode = null;
                  				((LogicalFishEyeDisplay)planvis2.getDisplay (0)).toggler.openedNode = null;
                  				
                  				planvis1.setOpen(null);
                  		    	// With no rectangle and an origin in planvis1 (or no origin), both
                  		    	// overlays shrink to zero.
                  		    	setOpenBounds(null,false,planvis1.getExpanded());
                  				planvis1.runLayout();
                  				
        							return;
        						}
        					else{
        						// A click on the text highlights this plan in all three
        						// visualizations so the same plan is marked at every level.
        						planvis1.setHighlighted(plan.getPlan().getId(), false);
        						planvis2.setHighlighted(plan.getPlan().getId(), false);
        						planvis3.setHighlighted(plan.getPlan().getId(), false);
        					}
        					}
        					
        					
        					
        			}
        			else{
        				
        			
        			// Drop path: the flag is cleared so the next release counts as a click again,
        			// and the plan id and screen point go to the router.
        			log.debug("plan was dragged");
        			dragged=false;
        			listener.tryExpandTemporal(plan.getPlan().getId(), event.getLocationOnScreen());
        		}
        		}
        });
        
        background = new JPanel();
        
        // Level one: its scroll pane goes on layer 0 of planPanel1, and foreground joins on layer
        // 1 later.
        planPanel1 = new FilledLayeredPane();
        planvis1 = new LogicalFishEyeVisualization();
        planvis1.setGraph(graph);
        
        // Each visualization gets this panel, so it can reach setOpenBounds, layoutNext and the
        // other callbacks here.
        planvis1.setPanel(this);
        // Only the first display is built with true; the other two pass false.
        LogicalFishEyeDisplay lview = new LogicalFishEyeDisplay (planvis1, true);
        
        PrefuseJScrollPane scrollpane = new PrefuseJScrollPane (lview);
        planPanel1.add (scrollpane, new Integer (0));
        
        
        
        // Level-two overlay with a black border so it stands out from the level-one graph beneath
        // it.
        foreground = new JPanel();
        foreground.setBorder(new LineBorder(Color.BLACK));
        planPanel2 = new FilledLayeredPane ();
        planvis2 = new LogicalFishEyeVisualization();
        planvis2.setGraph(graph);
        planvis2.setPanel(this);
        LogicalFishEyeDisplay lview2 = new LogicalFishEyeDisplay (planvis2, false);
        
        PrefuseJScrollPane scrollpane2 = new PrefuseJScrollPane (lview2);
        planPanel2.add (scrollpane2, new Integer (0));
        
        
        // Four rows from top to bottom: abort, order, graph pane, complete; only the graph row has
        // vertical weight.
        gridbag2 = new GridBagLayout ();
        gc2 = new GridBagConstraints();
        gc2.anchor = GridBagConstraints.NORTHWEST;
        gc2.fill = GridBagConstraints.BOTH;
        gc2.weightx = 1.0f;
        gc2.weighty = 0.0f;
        gc2.gridwidth = 1;
        gc2.gridheight = 1;
        gc2.gridx = 0;          
        gc2.gridy = 0; 
        
        foreground.setLayout (gridbag2);
        gridbag2.setConstraints(lbl_abortCondition2, gc2);
        foreground.add (lbl_abortCondition2);
        gc2.gridy++;
        
        gridbag2.setConstraints(lbl_executionOrder2, gc2);
        foreground.add (lbl_executionOrder2);        
        gc2.gridy++;
        
        gc2.weighty = 1.0f; // allow the graph window to resize
        gridbag2.setConstraints(planPanel2, gc2);
        foreground.add (planPanel2);
        gc2.weighty = 0.0f;
        gc2.gridy++;
        
        gridbag2.setConstraints(lbl_completeCondition2, gc2);
        foreground.add(lbl_completeCondition2);        
        
        
        // Zero bounds keep the overlay hidden until setOpenBounds gives it a node's rectangle.
        foreground.setBounds (0,0,0,0);
        
        
        // Level-three overlay; it ends up on layer 1 of planPanel2, above the level-two graph.
        foreground2 = new JPanel();
        foreground2.setBorder(new LineBorder(Color.BLACK));
            
        planPanel3 = new JPanel ();
        planPanel3.setLayout(new BorderLayout());
        planvis3 = new LogicalFishEyeVisualization();
        planvis3.setGraph(graph);
        planvis3.setPanel(this);
        LogicalFishEyeDisplay lview3 = new LogicalFishEyeDisplay (planvis3, false);
        
        PrefuseJScrollPane scrollpane3 = new PrefuseJScrollPane (lview3);
        planPanel3.add(scrollpane3);
        
        
        gridbag3 = new GridBagLayout ();
        gc3 = new GridBagConstraints();
        gc3.anchor = GridBagConstraints.NORTHWEST;
        gc3.fill = GridBagConstraints.BOTH;
        gc3.weightx = 1.0f;
        gc3.weighty = 0.0f;
        gc3.gridwidth = 1;
        gc3.gridheight = 1;
        gc3.gridx = 0;          
        gc3.gridy = 0; 
        
        
        
        foreground2.setLayout (gridbag3);
        gridbag3.setConstraints(lbl_abortCondition3, gc3);
       
        foreground2.add (lbl_abortCondition3);
        
        gc3.gridy++;
        
        gridbag3.setConstraints(lbl_executionOrder3, gc3);
        foreground2.add (lbl_executionOrder3);        
        gc3.gridy++;
        
        gc3.weighty = 1.0f; // allow the graph window to resize
        // Here scrollpane3 takes the graph row directly, not planPanel3.
        gridbag3.setConstraints(scrollpane3, gc3);
        
        
        // Adding scrollpane3 here takes it out of planPanel3, since a Swing component has only one
        // parent, so foreground2 is where level three is shown.
        foreground2.add (scrollpane3);
         gc3.weighty = 0.0f;
        gc3.gridy++;
        
        gridbag3.setConstraints(lbl_completeCondition3, gc3);
        foreground2.add (lbl_completeCondition3);
        
        
        foreground2.setBounds (0,0,0,0);

        
        // Five rows for the background: caption, abort, order, the layered graph pane, complete.
        gridbag = new GridBagLayout ();
        gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0f;
        gc.weighty = 0.0f;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.gridx = 0;          
        gc.gridy = 0;       

        
        background.setLayout (gridbag);
        gridbag.setConstraints(captionPanel, gc);
        background.add (captionPanel);
        
        
        gc.gridy++;
        gridbag.setConstraints(lbl_abortCondition, gc);
        background.add (lbl_abortCondition);
        
        gc.gridy++;
        gridbag.setConstraints(lbl_executionOrder, gc);
        background.add (lbl_executionOrder);
        
                
        gc.gridy++;
        gc.weighty = 1.0f; // allow the graph window to resize
        gridbag.setConstraints(planPanel1, gc);     
        background.add (planPanel1);
        gc.weighty = 0.0f;
        
        gc.gridy++;
        gridbag.setConstraints(lbl_completeCondition, gc);
        background.add (lbl_completeCondition);       
        
        
        // doLayout is overridden below, so this BorderLayout does not place background; the
        // override does.
        setLayout(new BorderLayout());
        add(background);
        // Layer 1 paints above the scroll panes on layer 0, so each overlay floats over the graph
        // of the level above.
        planPanel1.add(foreground,new Integer(1));
        planPanel2.add(foreground2,new Integer(1));
        // The root of planvis1's spanning tree fills the caption and sets plan before the first
        // layout runs.
        createLogicalView((PlanNode)planvis1.getGraph().getSpanningTree().getRoot());

        planvis1.runLayout();
    }
	   
	/**
	 * Stretches the background panel to the size of this panel
	 */
	@Override
	public void doLayout()
	{
	    // Holds the AWT tree lock as layout code does, and stretches only background; the overlays
	    // keep whatever bounds setOpenBounds gave them.
	    synchronized (getTreeLock ())
	    {
	        int w =getWidth();
	        int h = getHeight ();
            background.setBounds (0, 0, w, h);
	    }
    }
	   
	   /**
	    * Set by mouseDragged and cleared by the drop path of mouseReleased.
	    */
	   private boolean dragged=false;
	   
	   static final String EXPANDCOLLAPSE_TOOLTIP = "Expand / collapse plan";

	    static final ImageIcon IMG_ABORT = new ImageIcon ("images/abortCondition.gif");
	    static final ImageIcon IMG_COMPLETE = new ImageIcon ("images/completeCondition.gif");
	    static final ImageIcon IMG_SEQUENTIALLY = new ImageIcon ("images/sequentially.gif");
	    static final ImageIcon IMG_PARALLEL = new ImageIcon ("images/parallel.gif");
	    static final ImageIcon IMG_ANY_ORDER = new ImageIcon ("images/any_order.gif");
	    static final ImageIcon IMG_UNORDERED = new ImageIcon ("images/unordered.gif");
	    static final ImageIcon IMG_COLLAPSED = new ImageIcon ("images/collapsed.gif");
	    static final ImageIcon IMG_EXPANDED = new ImageIcon ("images/expanded.gif");

	    /**
	     * Click count that turns a title click into an expand request through the router.
	     */
	    static final int PROPAGATION_CLICK_COUNT = 2;
	    static final Color ABORT_CONDITION_COLOR = Color.red.brighter ();
	    static final Color COMPLETE_CONDITION_COLOR = Color.green.darker ();

	    /**
	     * Inset used in every label border and in the title's icon hit test.
	     */
	    private static final int BORDER_INSET = 2;
	    private static final int VERTICAL_BOX_INSET = 10;
	    private static final int SPACE_BETWEEN_CELLS = 80;
	    private static final Color BORDER_COLOR = Color.black;
	    private static final float BORDER_WIDTH = 2.0f;
	    	 
	 /**
	  * Returns the id of the plan shown at level one; plan must already be set, which setUp
	  * ensures.
	  */
	 public String getExpanded(){

		 return plan.getPlan().getId();
	 }
	 
	 
	 /**
	  * A non-null node becomes plan and fills the caption and level-one labels; null only blanks
	  * them and leaves the field plan unchanged.
	  */
	 public void createLogicalView(PlanNode plan){
		 if(plan !=null){
			 this.plan=plan;
		 
		 // A missing abort condition shows as empty text, so the old plan's text does not linger.
		 if(plan.getPlan().getAbortCondition() != null) 
		 {
			lbl_abortCondition.setText (plan.getPlan().getAbortCondition ());
		 }
		 else
		 {
			lbl_abortCondition.setText("");
		 }
		 
		 lbl_completeCondition.setText(plan.getPlan().getCompleteCondition());
		 
		 // subplan order: 1 sequentially, 2 parallel, 3 any order, 4 unordered
		 lbl_executionOrder.setVisible (true);
		 // An order value outside the four known constants hides the label entirely.
		 switch (plan.getPlan ().getSubplanOrder ())
		 {
			 case SingleStep.SEQUENTIALLY:
				 lbl_executionOrder.setIcon (IMG_SEQUENTIALLY);
				 break;
			 case SingleStep.PARALLEL:
				 lbl_executionOrder.setIcon (IMG_PARALLEL);
				 break;
			 case SingleStep.ANY_ORDER:
				 lbl_executionOrder.setIcon (IMG_ANY_ORDER);
				 break;
			 case SingleStep.UNORDERED:
				 lbl_executionOrder.setIcon (IMG_UNORDERED);
				 break;
			 default:
				 lbl_executionOrder.setIcon (null);
				 lbl_executionOrder.setVisible (false);
				 break;
		 }

		 lbl_planTitle.setText (plan.getPlan ().getTitle ());
		 // The caption takes the plan's color from ColorManager, keyed by plan id, so it matches
		 // that plan's fill in the graph.
		 captionPanel.setBackground (ColorManager.getColorFor(plan.getPlan ().getId ()));
		 lbl_planTitle.setForeground(ColorManager.getDefaultForeground());
		 lbl_planTitle.setIcon(IMG_EXPANDED);
		 lbl_executionOrder.setText(plan.getPlan().getIntensions());
		 
		 // A highlighted plan gets white title text on its colored caption, and any other plan
		 // gets black.
		 if(plan.getHighlight())
		 {
			 lbl_planTitle.setForeground(Color.WHITE);			 
		 
		 }
		 else{
			 lbl_planTitle.setForeground(Color.BLACK);
		 
		 }
		 
		 }
		 else{
			 
			 // The null branch blanks the texts and order icon and returns the caption to white
			 // with the collapsed icon.
			 lbl_abortCondition.setText("");
			 
			 
			 lbl_completeCondition.setText("");
			 
			 lbl_executionOrder.setIcon (null);

			 lbl_planTitle.setText ("");
			 captionPanel.setBackground (Color.WHITE);
			 lbl_planTitle.setForeground(ColorManager.getDefaultForeground());
			 lbl_planTitle.setIcon(IMG_COLLAPSED);
		 	 
		 }
	}
	 
	// updates the nested views depending on which visualization the clicked plan belongs to
	 public   void setView(PlanNode clicked){
		 
		 // Level one clicked: the level-two labels are filled, the node is expanded in planvis2
		 // and level three is cleared.
		 if(clicked.getVisualization()==planvis1){
			 
			 if(clicked.getPlan().getAbortCondition() != null) 
			 {
				// The text is wrapped in HTML so it can wrap across lines, and '<' is escaped so a
				// condition such as "a<b" shows as text and not as a tag.
				lbl_abortCondition2.setText ("<html><body>" + clicked.getPlan().getAbortCondition ().replace("<", "&lt;") + "</body></html>");
			 }
			 else {
				 lbl_abortCondition2.setText("");

			 }

			 if(clicked.getPlan().getCompleteCondition() != null) 
			 {
				 lbl_completeCondition2.setText("<html><body>" + clicked.getPlan().getCompleteCondition().replace("<", "&lt;") + "</body></html>");			 

			 }
			 else {
				 lbl_completeCondition2.setText("");

			 }
			 switch (clicked.getPlan().getSubplanOrder ())
			 {
				 case SingleStep.SEQUENTIALLY:
					 lbl_executionOrder2.setIcon (IMG_SEQUENTIALLY);
					 break;
				 case SingleStep.PARALLEL:
					 lbl_executionOrder2.setIcon (IMG_PARALLEL);
					 break;
				 case SingleStep.ANY_ORDER:
					 lbl_executionOrder2.setIcon (IMG_ANY_ORDER);
					 break;
				 case SingleStep.UNORDERED:
					 lbl_executionOrder2.setIcon (IMG_UNORDERED);
					 break;
				 default:
					 lbl_executionOrder2.setIcon (null);
					 break;
			 }
			 
			 lbl_executionOrder2.setText(clicked.getPlan().getIntensions());
			 ((LogicalFishEyeDisplay)planvis2.getDisplay(0)).toggler.openedNode=null;
			 planvis2.setExpanded(clicked.getPlan().getId());
			 planvis3.collapseAll(planvis3.getGraph());
			 
			 planvis2.closeAll(planvis2.getGraph());
			 // A null origin shrinks both overlays; they reappear when setOpenBounds is called
			 // with a rectangle.
			 setOpenBounds(null,false,null);
			 ((LogicalFishEyeDisplay)planvis3.getDisplay(0)).toggler.openedNode=null;
			 // A new layout is run for the expanded plan.
			 planvis2.runLayout();
			 
			 
		 }
		 else if(clicked.getVisualization()==planvis2){
			 
			 
			 // Level two clicked: every toggle in that visualization is collapsed, then only the
			 // clicked node is opened and recorded as the opened node.
			 Tree tree = null;
 			tree = clicked.getGraph().getSpanningTree();
			((LogicalFishEyeDisplay)clicked.getVisualization().getDisplay (0)).toggler.collapseAll(tree);
			 clicked.setOpen(true);
			 ((LogicalFishEyeDisplay)clicked.getVisualization().getDisplay (0)).toggler.openedNode=clicked;
			 
			 
			 
			 if(clicked.getPlan().getAbortCondition() != null) 
			 {
				 lbl_abortCondition3.setText ("<html><body>" + clicked.getPlan().getAbortCondition ().replace("<", "&lt;") + "</body></html>");
			 }
			 else {
				 lbl_abortCondition3.setText("");
			 }

			 if(clicked.getPlan().getCompleteCondition() != null) 
			 {
				 lbl_completeCondition3.setText("<html><body>" + clicked.getPlan().getCompleteCondition().replace("<", "&lt;") + "</body></html>");			 
			 }
			 else {
				lbl_completeCondition3.setText("");
				 
			 }
			 switch (clicked.getPlan().getSubplanOrder ())
			 {
				 case SingleStep.SEQUENTIALLY:
					 lbl_executionOrder3.setIcon (IMG_SEQUENTIALLY);
					 break;
				 case SingleStep.PARALLEL:
					 lbl_executionOrder3.setIcon (IMG_PARALLEL);
					 break;
				 case SingleStep.ANY_ORDER:
					 lbl_executionOrder3.setIcon (IMG_ANY_ORDER);
					 break;
				 case SingleStep.UNORDERED:
					 lbl_executionOrder3.setIcon (IMG_UNORDERED);
					 break;
				 default:
					 lbl_executionOrder3.setIcon (null);
					 break;
			 }
			 
			 
			 lbl_executionOrder3.setText(clicked.getPlan().getIntensions());
			 // The clicked plan becomes level three's expanded plan and is laid out there.
			 planvis3.setExpanded(clicked.getPlan().getId());
			 planvis3.runLayout();
		 }
		 else if(clicked.getVisualization()==planvis3){
			 // Level three clicked: every level shifts up one. Level two's plan goes to level one,
			 // level three's plan opens at level one and expands at level two, and the clicked
			 // node opens at level two and expands at level three. planvis2 and planvis3 must both
			 // have expanded nodes.
			 PlanNode backmost = planvis2.getExpanded();
			 PlanNode second = planvis3.getExpanded();
			 PlanNode foremost = clicked;
			 Tree tree = null;
			 							
			 	tree = planvis2.getGraph().getSpanningTree();
				((LogicalFishEyeDisplay)planvis2.getDisplay(0)).toggler.collapseAll(tree);
				
				tree = planvis1.getGraph().getSpanningTree();
				((LogicalFishEyeDisplay)planvis1.getDisplay(0)).toggler.collapseAll(tree);
				
				planvis2.collapseAll(planvis2.getGraph());
				planvis3.collapseAll(planvis3.getGraph());
				planvis1.collapseAll(planvis1.getGraph());
				((LogicalFishEyeDisplay)planvis1.getDisplay (0)).toggler.openedNode = null;
				
				((LogicalFishEyeDisplay)planvis2.getDisplay (0)).toggler.openedNode = null;

				  // The overlays are hidden before the shift, so no stale rectangle shows while
				  // the levels are rebuilt.
				  setOpenBounds(null,false,planvis1.getExpanded());
				  createLogicalView(backmost);
				  planvis1.setExpanded(backmost.getPlan().getId());
				  planvis1.setOpen(second.getPlan().getId());
				  planvis2.setExpanded(second.getPlan().getId());
				  planvis2.setOpen(foremost.getPlan().getId());
				  planvis3.setExpanded(foremost.getPlan().getId());
				  ((LogicalFishEyeDisplay)planvis1.getDisplay (0)).toggler.openedNode = planvis1.getOpen();

				  ((LogicalFishEyeDisplay)planvis2.getDisplay (0)).toggler.openedNode = planvis2.getOpen();

				  // A rebuild layout is run at level one after the shift.
				  planvis1.runRebuildLayout();

		 
		}
	 }

	 
	 /**
	  * Runs the next level's layout after one finishes: level one triggers a rebuild of level two,
	  * level two triggers level three, and level three triggers nothing.
	  */
	 public void layoutNext(Visualization origin){
		if(origin==planvis1){
				 planvis2.runRebuildLayout();
		 
		 }
			else if(origin==planvis2){
				planvis3.runLayout();
			}	
	 }

	 /**
	  * Shows the given plan at level one with everything below it reset; an id that planvis1 does
	  * not know is ignored.
	  */
	 public void fullExpandPlan(String id){
		  PlanNode clicked = planvis1.getPlan(id);
		  if(clicked!=null){
			 createLogicalView(clicked);
			 
				Tree tree = null;
				 							
				 	tree = planvis2.getGraph().getSpanningTree();
					((LogicalFishEyeDisplay)planvis2.getDisplay(0)).toggler.collapseAll(tree);
					
					tree = planvis1.getGraph().getSpanningTree();
					((LogicalFishEyeDisplay)planvis1.getDisplay(0)).toggler.collapseAll(tree);
					
					planvis2.collapseAll(planvis2.getGraph());
					planvis3.collapseAll(planvis3.getGraph());
					planvis1.collapseAll(planvis1.getGraph());
					
		 			planvis1.setExpanded(clicked.getPlan().getId());
		 			
		 			// Clearing level three's expansion leaves only level one populated after the
		 			// reset.
		 			planvis3.setExpanded(null);
		 			
					((LogicalFishEyeDisplay)planvis1.getDisplay (0)).toggler.openedNode = null;
					
					((LogicalFishEyeDisplay)planvis2.getDisplay (0)).toggler.openedNode = null;
			 			  				
					  planvis1.setOpen(null);
			 		
		    		setOpenBounds(null,false,planvis1.getExpanded());
		    		planvis1.runLayout();

		 }  
	 }
	 
	 /**
	  * Highlights the id in all three visualizations at once, passing false each time.
	  */
	 public void setAllVisHighlight(String id){
		 planvis1.setHighlighted(id, false) ;
		 planvis2.setHighlighted(id, false);
		 planvis3.setHighlighted(id, false);
	 	}
	 
	 /**
	  * Places overlays by origin: no origin hides both; an origin in planvis1 moves foreground
	  * onto the rectangle, or hides both when it is null; an origin in planvis2 moves or hides
	  * only foreground2; any other origin changes nothing. Example: an open rectangle of (10, 20,
	  * 200, 150) from a planvis1 node puts foreground exactly there.
	  */
	 public void setOpenBounds(Rectangle open, boolean first, PlanNode origin)
	 { 
	
		 log.debug("setting open bounds "+ open);
		 if(origin==null)
		 {
			 foreground.setBounds (0,0,0,0);
			 foreground2.setBounds (0,0,0,0);
		 }
		 else if(origin.getVisualization()==planvis1){         
			 log.debug("origin was planvis1");
			 if(open==null){
				 foreground.setBounds (0,0,0,0);
				 // Closing level one's open node also hides level three, because level three's
				 // overlay sits inside level two.
				 foreground2.setBounds (0,0,0,0);
			 } 
			 else{
				 nextRect = open;
				 
				 foreground.setBounds (open);
			 } 
		 }
		 else if(origin.getVisualization()==planvis2){
			 if(open==null){
				 foreground2.setBounds (0,0,0,0);
			 } 
			 else foreground2.setBounds (open);
			 
		 }
		 else{
			 origin.getVisualization();
			 log.debug("finisched setting open bounds "+ open);
		 }
	 }

	
	 /**
	  * Highlight requests go through the router and not straight to the visualizations.
	  */
	 public void setHighlight(String id){
		 listener.setHighlightTemporal(id);
	 }
	
	 
	 
	
	 /**
	  * For the shown plan's id, the title text toggles between black and white; any other id
	  * resets it to black.
	  */
	 public void setExpandHighlight(String id){
		 if(plan.getPlan().getId().equals(id))
		 {
			 // This compares by reference with the Color.BLACK constant, so any foreground that is
			 // not that object, white included, becomes black.
			 if(lbl_planTitle.getForeground()==Color.BLACK){
				 lbl_planTitle.setForeground(Color.WHITE);
			 }
			 else{
				 lbl_planTitle.setForeground(Color.BLACK);
			 }
			 		 
		 }
		 else{
			 lbl_planTitle.setForeground(Color.BLACK);
	    	 }
	 }
	
	
	 
	 
	/**
	 * Level one's highlighted value stands for the whole panel.
	 */
	public String getHighlighted(){
		return planvis1.getHighlighted();
	}
	 
	
	private static final int HORIZONTAL_BOX_INSET = 40;
	
	/**
	 * Resets every node of g to hidden at size 1 with black text and stroke, and hides every edge,
	 * so a different plan can be shown over a clean graph.
	 */
	private void hideAll(VisualGraph g){
	   	
    	TupleSet nodeSet = g.getNodes();
    	Iterator iter = nodeSet.tuples();
		while (iter.hasNext()) {
			PlanNode tempNode = (PlanNode)iter.next();
			tempNode.setVisible(false);
			tempNode.setStartVisible(true);
			tempNode.setEndVisible(true);
			tempNode.setSize(1.0);
			tempNode.setStartSize(1.0);
			tempNode.setEndSize(1.0);
			// Only nodes typed "planActivation" or "plan" get their fill reset to their
			// ColorManager color; other nodes keep their fill.
			if ("planActivation".equals(tempNode.getPlan().getType())
					|| "plan".equals(tempNode.getPlan().getType())) {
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
		// Edges are hidden separately, because the node loop above does not cover them.
		TupleSet edgeSet = g.getEdges();
		iter = edgeSet.tuples();
		while (iter.hasNext()) {
			PlanEdge tempEdge = (PlanEdge)iter.next();
			tempEdge.setVisible(false);

		}		
	
	
	}
	
	
	
}
