/*
 * Prefuse item action whose per-item step is empty, so running it on a group leaves every item
 * unchanged.
 */
package sybevio.animators;

import prefuse.action.ItemAction;
import prefuse.visual.VisualItem;

public class MySizeAnimator extends ItemAction {

    public MySizeAnimator() {
        super();
    }
    
    public MySizeAnimator(String group) {
        super(group);
    }

    @Override
    public void process(VisualItem item, double frac) {
    }

}
