package sybevio.ui.control;

import sybevio.model.SingleStep;
import sybevio.ui.PlanNode;
import sybevio.ui.logicalView.OverviewNode;

import java.awt.event.MouseEvent;
import java.text.DateFormat;

import prefuse.Display;
import prefuse.controls.ControlAdapter;
import prefuse.visual.VisualItem;

/**
 * Control that shows the title of the plan under the mouse as the display's
 * tooltip, and for scheduled plans (temporal view) their start and end.
 */
public class TooltipCreator extends ControlAdapter {

	/**
	 * @see prefuse.controls.Control#itemEntered(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
	 */
	public void itemEntered(VisualItem item, MouseEvent e) {
		SingleStep plan;
		if (item instanceof PlanNode) {
			plan = ((PlanNode) item).getPlan();
		} else if (item instanceof OverviewNode) {
			plan = ((OverviewNode) item).getPlan();
		} else {
			return;
		}
		String text = "<html><b>" + plan.getTitle().replace("\n", " ") + "</b>";
		if (item instanceof PlanNode && plan.getRealStart() != null) {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			text += "<br>Start: " + format.format(plan.getRealStart())
					+ "<br>End: " + format.format(plan.getRealEnd());
		}
		((Display) e.getSource()).setToolTipText(text + "</html>");
	}

	/**
	 * @see prefuse.controls.Control#itemExited(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
	 */
	public void itemExited(VisualItem item, MouseEvent e) {
		((Display) e.getSource()).setToolTipText(null);
	}
}
