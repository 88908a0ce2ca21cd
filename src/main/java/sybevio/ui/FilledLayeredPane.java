package sybevio.ui;

import java.awt.Component;

import javax.swing.JLayeredPane;

import org.apache.log4j.Logger;

/**
 * A FilledLayeredPane does only one thing -
 * it resizes every component in layer 0 to fill the complete 
 * available space.
 *  
 *
 */
public class FilledLayeredPane extends JLayeredPane {

	private final Logger log = Logger.getLogger(getClass());
	
	public void doLayout() {
		
        synchronized ( getTreeLock() ) {
            // h holds the width and w the height, so setBounds receives width then height as it
            // expects. Only layer 0 is resized; other layers keep their bounds.
            int h = getWidth();
            int w = getHeight();
            Component[] children = getComponentsInLayer(0);
                        
            for ( Component c : children ) {
            	log.debug("filling "+c);
                c.setBounds(0,0,h,w);
                
            }
                        
        }
	}
	

}
