/*
 * Drives the temporal view as a user would, on the frame the fixture opens before each test: bars
 * are looked up by plan title, toolbar buttons by their text, and controls are called directly
 * with synthesized mouse events. Since prefuse lays out and repaints on its own thread, every
 * effect is polled for with waitFor rather than checked at once, and widths and positions are
 * compared with a tolerance of a few pixels.
 */
package sybevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.Test;

import at.ac.tuwien.cs.timevis.AdvancedTimeScale;
import at.ac.tuwien.cs.timevis.ui.StatusBar;
import sybevio.ui.Facet;
import sybevio.ui.PlanNode;
import sybevio.ui.TimeVisualization;
import sybevio.ui.control.TimeExpandedStateToggler;
import sybevio.ui.control.TooltipCreator;
import sybevio.ui.logicalView.LogicalOverviewDisplay;
import sybevio.ui.logicalView.LogicalOverviewVisualization;
import sybevio.ui.logicalView.OverviewNode;

/** The temporal view: its toolbar, bars, facet handle and the tooltips. */
public class TemporalViewTest extends SybevioFixture {

	private PlanNode bar(String title) {
		return plan(frame.timedis.getTimeVisualization(), TimeVisualization.NODES, title);
	}

	/**
	 * Bar length in display pixels, from its x to the end x the layout wrote.
	 */
	private double width(PlanNode bar) {
		return bar.getDouble(PlanNode.ENDX) - bar.getX();
	}

	/**
	 * The first label of the status bar holds the visible interval as start and end text, so equal
	 * strings mean an equal interval to the second.
	 */
	private String interval() {
		StatusBar status = find(frame, StatusBar.class, s -> true).get(0);
		return find(status, JLabel.class, l -> true).get(0).getText();
	}

	/**
	 * Throws IndexOutOfBoundsException when no button has exactly this text.
	 */
	private void press(String button) {
		find(frame, JButton.class, b -> button.equals(b.getText())).get(0).doClick();
	}

	private void expandRoot() throws Exception {
		PlanNode root = bar("Management of Neonatal Jaundice");
		// A width above one pixel shows the layout has placed the bar, so the click 3 units right
		// of its left edge hits the expand area.
		waitFor("root bar", () -> root.getBounds().getWidth() > 1);
		control(frame.timedis, TimeExpandedStateToggler.class).itemClicked(root, mouseAt(root, 3, 1));
		waitFor("sub-plan bars", () -> bar("Follow-up").isVisible());
	}

	/** Waits until the pending resizes reached the time scale and the bar is laid out on it. */
	private void settle(PlanNode bar) throws Exception {
		// Running an empty task and waiting for it flushes events already queued, such as resizes,
		// before the scale is checked.
		EventQueue.invokeAndWait(() -> {
		});
		AdvancedTimeScale scale = frame.timedis.getTimeScale();
		// The scale is one pixel narrower than the display, and the bar's x must equal its start
		// date's pixel, proving layout ran on the current scale.
		waitFor("layout on the current scale", () -> scale.getDisplayWidth() == frame.timedis.getWidth() - 1
				&& (int) bar.getX() == scale.getPixelForDate(bar.getPlan().getRealStart().getTime()));
	}

	@Test
	public void toolbarZoomsAndPansTheBarsAndTheStatusBarFollows() throws Exception {
		PlanNode root = bar("Management of Neonatal Jaundice");
		settle(root);
		double x = root.getX(), w = width(root);
		String shown = interval();

		press("Zoom In");
		// Zoom divides the half-interval by the factor, so a 1.2 zoom stretches every bar by 1.2;
		// 2% tolerance absorbs pixel rounding.
		waitFor("bar stretched", () -> Math.abs(width(root) / w - 1.2) < 0.02);
		assertFalse(shown.equals(interval()));
		press("Zoom Out");
		waitFor("bar back", () -> Math.abs(width(root) - w) < 2);
		// Undoing the zoom restores the same rounded start and end, so the status text matches
		// exactly.
		assertEquals(shown, interval());

		press("Pan Left");
		// Panning left brings earlier times into view, so content, and the bar, moves right by 20
		// pixels.
		waitFor("bar moved right", () -> Math.abs(root.getX() - x - 20) < 2);
		press("Pan Right");
		waitFor("bar back", () -> Math.abs(root.getX() - x) < 2);

		find(frame, JSlider.class, s -> true).get(0).setValue(30);
		// Slider value 30 sets the fisheye distortion to 3.0, a tenth per step.
		waitFor("fisheye pushes the bar's ends outwards", () -> root.getX() < x - 5 && width(root) > w + 10);
	}

	@Test
	public void expandImageOfABarShowsItsSubPlansAndAClickCollapsesIt() throws Exception {
		expandRoot();
		PlanNode root = bar("Management of Neonatal Jaundice");
		assertTrue(bar("Diagnostic Work-up").isVisible());

		// A click 100 units into the bar, past the expand area, collapses it again.
		control(frame.timedis, TimeExpandedStateToggler.class).itemClicked(root, mouseAt(root, 100, 1));
		waitFor("sub-plan bars hidden", () -> !bar("Follow-up").isVisible());
	}

	@Test
	public void facetHandleCollapsesExpandsAndCloses() throws Exception {
		expandRoot();
		Facet facet = find(frame.timeView, Facet.class, f -> f.getContent() == frame.timedis).get(0);
		AbstractButton expandCollapse = find(facet, JButton.class,
				b -> "Expand / collapse facet".equals(b.getToolTipText())).get(0);
		PlanNode first = bar("Diagnostic Work-up"), second = bar("Phototherapy");

		expandCollapse.doClick();
		// Sub-plan rows are 5 pixels apart when compact and 20 when expanded.
		waitFor("compact rows", () -> second.getY() - first.getY() == 5);
		expandCollapse.doClick();
		waitFor("full rows", () -> second.getY() - first.getY() == 20);

		find(facet, JButton.class, b -> "Close facet".equals(b.getToolTipText())).get(0).doClick();
		assertFalse(frame.timeView.exists(frame.timedis));
		assertTrue(find(frame.timeView, Facet.class, f -> f == facet).isEmpty());
	}

	@Test
	public void hoveringShowsThePlanTooltip() throws Exception {
		PlanNode root = bar("Management of Neonatal Jaundice");
		TooltipCreator barTips = control(frame.timedis, TooltipCreator.class);
		barTips.itemEntered(root, mouseAt(root, 10, 0));
		String tip = frame.timedis.getToolTipText();
		assertTrue(tip, tip.contains("Management of Neonatal Jaundice") && tip.contains("Start:"));
		// Leaving the bar must clear the tooltip to null, not leave the old text.
		barTips.itemExited(root, mouseAt(root, 10, 0));
		assertNull(frame.timedis.getToolTipText());

		LogicalOverviewDisplay overview = (LogicalOverviewDisplay) frame.overviewFrame.getContentPane();
		Iterator nodes = frame.planvis.items(LogicalOverviewVisualization.PLANS_NODES);
		OverviewNode node = (OverviewNode) nodes.next();
		control(overview, TooltipCreator.class).itemEntered(node, mouseAt(node, 2, 0));
		assertTrue(overview.getToolTipText().contains(node.getPlan().getTitle()));
		// Overview nodes get a tooltip with the plan title but without the start time the bars
		// show.
		assertFalse(overview.getToolTipText().contains("Start:"));
	}
}
