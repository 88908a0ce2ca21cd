package sybevio.ui;

import javax.swing.JComponent;

/**
 * General interface for facets. Facets are items which can be used
 * to display elements of a PlanView that are neither
 * a timeline, an event, an asider nor part of a plan button
 * 
 * 
 *
 */
public interface IFacet {

	
	/**
	 * Closes the facet, e.g. for removal.
	 */
	public void close();
	
		
	/**
	 * Makes the facet expand its content.
	 */	
	public void expand();
	

	/**
	 * Makes the facet collapse it's content.
	 */	
	public void collapse();
	
	
	/**
	 * Sets the component that should be displayed in the facet.
	 *
	 * @param c the new content component
	 */
	public void setContent(JComponent c);
	
	
	/**
	 * Gives access to the content component.
	 * @return the current content component
	 */
	public JComponent getContent();

	
	
	
}
