package sybevio.ui.layout;

import prefuse.action.layout.Layout;

public class EdgeLayout extends Layout {

    /**
     * Create a new EdgeLayout.
     * @param group the data group to layout.
     */
    public EdgeLayout(String group) {
        super(group);
    }
    
    /**
     * Does nothing, so running it leaves every item in the group as it was.
     */
    public void run(double frac) {
        // intentionally empty
    }

} // end of class EdgeLayout
