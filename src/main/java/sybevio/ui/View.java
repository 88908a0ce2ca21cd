/*
 * Views that carry an arbitrary user object through a setter and getter.
 */
package sybevio.ui;

public interface View {
	
	public void setUserObject(Object userObject);
	
	public Object getUserObject();
	
}
