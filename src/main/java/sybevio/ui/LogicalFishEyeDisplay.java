/*
 * A prefuse display for the logical plan graph that registers a fish-eye expand toggler, panning
 * and dragging controls and a resize listener. The shorter constructors default to 700 by 600
 * pixels and not backmost. Panning also forwards a drag to the toggler. Only a backmost display
 * rebuilds the layout when it is resized.
 */
package sybevio.ui;

import sybevio.ui.control.FishEyeExpandedStateToggler;
import sybevio.ui.logicalView.LogicalVisualization;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import org.apache.log4j.Logger;

import prefuse.Display;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;

public class LogicalFishEyeDisplay extends Display {
	
	private final Logger log=Logger.getLogger(getClass());
	
	
	/**
	 * When true, each resize reruns the visualization's rebuild-layout chain; the no-argument
	 * constructor leaves it false.
	 */
	boolean backmost = false;
	private Rectangle open = new Rectangle();
	public FishEyeExpandedStateToggler toggler;
	
    public LogicalFishEyeDisplay () { this(null, false); }
    
    public LogicalFishEyeDisplay(LogicalFishEyeVisualization v, boolean backmost) { this(v, 700, 600, backmost); }
    public LogicalFishEyeDisplay(LogicalFishEyeVisualization v, int w, int h, boolean backmost) {
        this.backmost = backmost;
        setSize(w, h);
        // A null visualization is replaced by a new LogicalVisualization.
        setVisualization(v != null ? v : new LogicalVisualization());      
        // The toggler is bound to the plan nodes group and is registered before the pan and drag
        // controls.
        toggler = new FishEyeExpandedStateToggler(LogicalVisualization.PLANS_NODES,"");     
        addControlListener(toggler);        
        addControlListener(new PanControl());
        addControlListener(new DragControl());        
        addComponentListener(new ResizeHandler());
    }
    
   
   
    
    public void pan(double dx,double dy) {     	
    	super.pan(dx, dy);
    	log.debug("panning");
    	// After the view shifts, the toggler is called with a null event so panning is handled
    	// like a mouse drag.
    	toggler.mouseDragged(null);    	    	
	}
   
    
    /**
     * Rebuilds the layout of the visualization when the
     * backmost display is resized.
     */
    class ResizeHandler extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {            
            if ( backmost )
                ((LogicalFishEyeVisualization)getVisualization()).runRebuildLayout();
            
        }
    }
    
    /**
     * For debugging of the size of the small multiple panels
     * @param open
     */ 
    public void setOpen(Rectangle open) {
		log.debug("setting open: " + open);
		// Keeps the given rectangle object itself rather than copying it.
		this.open = open;
	}

	/**
	 * For debugging of the size of the small multiple panels
	 * @return
	 */
	public Rectangle getOpen() {
		log.debug("get open: " + open);
		return open;
	}
}
