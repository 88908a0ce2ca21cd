/*
 * Drives the logical views and the temporal view of the frame, then checks captions, visibility
 * and highlights. Clicks are sent by calling a toggler's itemClicked directly, with a mouse event
 * at an offset inside the node, so no real mouse is needed. An offset of 5 is used where the
 * expand image is meant, and 30 to 100 where a click should only select. Layout runs on its own,
 * so most checks wait for a condition, and two of them wait on a latch that opens when a named
 * action of the logical visualization finishes.
 */
package sybevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.Test;

import prefuse.activity.Activity;
import prefuse.activity.ActivityAdapter;
import sybevio.ui.FilledLayeredPane;
import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.LogicalFishEyeVisualization;
import sybevio.ui.PlanNode;
import sybevio.ui.TimeVisualization;
import sybevio.ui.control.ExpandedStateToggler;
import sybevio.ui.control.FishEyeExpandedStateToggler;
import sybevio.ui.control.TimeExpandedStateToggler;
import sybevio.ui.logicalView.LogicalPlanViewPanel;
import sybevio.ui.logicalView.LogicalVisualization;

/** Clicks in the logical views and the links to the temporal view. */
public class LogicalViewTest extends SybevioFixture {

	private LogicalVisualization logical() {
		return ((LogicalPlanViewPanel) frame.logicalPanel).planvis;
	}

	private PlanNode logicalPlan(String title) {
		return plan(logical(), LogicalVisualization.PLANS_NODES, title);
	}

	private PlanNode bar(String title) {
		return plan(frame.timedis.getTimeVisualization(), TimeVisualization.NODES, title);
	}

	private void clickLogical(PlanNode node, double dx, int clicks) throws Exception {
		// The node must be visible before its click is built, so the event's position comes from a
		// node that is shown.
		waitFor(node + " shown", () -> node.isVisible());
		control(logical().getDisplay(0), ExpandedStateToggler.class).itemClicked(node, mouseAt(node, dx, clicks));
	}

	private void clickBar(PlanNode bar, double dx, int clicks) throws Exception {
		control(frame.timedis, TimeExpandedStateToggler.class).itemClicked(bar, mouseAt(bar, dx, clicks));
	}

	/**
	 * Only the caption carries an icon, which tells it apart from other labels with the same text.
	 */
	private JLabel caption(String title) {
		return find(frame.logicalPanel, JLabel.class, l -> title.equals(l.getText()) && l.getIcon() != null).get(0);
	}

	private boolean shows(String title) {
		return !find(frame.logicalPanel, JLabel.class, l -> title.equals(l.getText())).isEmpty();
	}

	@Test
	public void expandImageDrillsInAndCaptionImageGoesBackUp() throws Exception {
		clickLogical(logicalPlan("Phototherapy"), 5, 1);
		waitFor("caption of the opened plan", () -> shows("Phototherapy"));
		waitFor("its sub-plans", () -> logicalPlan("Check Bilirubin").isVisible());
		// a less-than stays text in the HTML labels
		assertTrue(shows("<html><body>bilirubin&lt;15</body></html>"));
		assertTrue(shows("<html>Intensions: achieve (bilirubin&lt;normal)</html>"));

		// The caption of the opened plan is the way back: a mouse release on it returns to the
		// parent plan.
		goUp("Phototherapy");
		waitFor("caption of the parent", () -> shows("Management of Neonatal Jaundice"));
		waitFor("the parent's sub-plans", () -> logicalPlan("Phototherapy").isVisible()
				&& !logicalPlan("Check Bilirubin").isVisible());
	}

	private void goUp(String title) {
		JLabel caption = caption(title);
		// One button-1 click released at (2, 5) inside the caption, with no press before it.
		caption.dispatchEvent(new MouseEvent(caption, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 5, 1, false,
				MouseEvent.BUTTON1));
	}

	/** @return a latch that opens when the action of the logical view has run to its end */
	private CountDownLatch finished(String action) {
		// The listener is added before the action is triggered, so a run that ends quickly is not
		// missed. The latch opens on the first finished run after this call.
		CountDownLatch done = new CountDownLatch(1);
		logical().getAction(action).addActivityListener(new ActivityAdapter() {
			public void activityFinished(Activity a) {
				done.countDown();
			}
		});
		return done;
	}

	@Test
	public void goingUpFromTheThirdLevelKeepsTheParentOpenOnTheNextLayout() throws Exception {
		choose("/four-levels.xml");
		clickLogical(logicalPlan("B"), 5, 1);
		waitFor("B's sub-plans", () -> logicalPlan("C").isVisible());
		clickLogical(logicalPlan("C"), 5, 1);
		waitFor("C's sub-plans", () -> logicalPlan("D").isVisible());

		// Going up from C must run zoomOut to its end. After that, B must be the caption and C
		// still visible.
		CountDownLatch zoomedOut = finished("zoomOut");
		goUp("C");
		assertTrue(zoomedOut.await(10, TimeUnit.SECONDS));
		assertTrue(shows("B") && logicalPlan("C").isVisible());

		// moving the divider resizes the display, which lays the plan out again
		CountDownLatch laidOut = finished("layout");
		// The divider is moved and validated on the event thread, so the resize, and the layout it
		// starts, are under way before the latch is awaited. B must stay open afterwards, showing
		// C and not B2.
		EventQueue.invokeAndWait(() -> {
			frame.splt.setDividerLocation(frame.splt.getDividerLocation() + 40);
			frame.splt.validate();
		});
		assertTrue(laidOut.await(10, TimeUnit.SECONDS));
		assertTrue(shows("B"));
		assertTrue(logicalPlan("C").isVisible() && !logicalPlan("B2").isVisible());
	}

	@Test
	public void highlightWorksWithAPlanThatNoActivationReaches() throws Exception {
		choose("/unreferenced-plan.xml");
		// An offset of 30 only selects the plan. Its bar in the temporal view must be highlighted
		// too, although this file holds a plan that no activation reaches.
		clickLogical(logicalPlan("First Step"), 30, 1);
		assertTrue(logicalPlan("First Step").getHighlight());
		assertTrue(bar("First Step").getHighlight());
	}

	@Test
	public void highlightFollowsIntoTheOtherView() throws Exception {
		clickLogical(logicalPlan("Diagnostic Work-up"), 40, 1);
		assertTrue(bar("Diagnostic Work-up").getHighlight());

		PlanNode root = bar("Management of Neonatal Jaundice");
		// Clicking a bar highlights the matching logical plan and clears the earlier logical
		// highlight.
		clickBar(root, 100, 1);
		assertTrue(logicalPlan("Management of Neonatal Jaundice").getHighlight());
		assertTrue(!logicalPlan("Diagnostic Work-up").getHighlight());
	}

	@Test
	public void doubleClickOpensThePlanInTheOtherView() throws Exception {
		// A double click opens the plan in the other view: from logical to temporal here, then
		// from temporal to logical.
		clickLogical(logicalPlan("Follow-up"), 40, 2);
		waitFor("temporal sub-plan of the double-clicked plan", () -> bar("Discharge Check").isVisible());

		clickBar(bar("Phototherapy"), 40, 2);
		waitFor("logical caption of the double-clicked bar", () -> shows("Phototherapy"));
		waitFor("its logical sub-plans", () -> logicalPlan("Check Bilirubin").isVisible());
	}

	@Test
	public void fisheyeExpandImageOpensAndClosesTheNestedWindow() throws Exception {
		// Switches to the fisheye view. planvis1 is the outer visualization, and planvis2 the one
		// in the nested window, which is the first component in layer 1 of the layered pane.
		frame.fishEyeItem.doClick();
		LogicalFishEyeViewPanel panel = (LogicalFishEyeViewPanel) frame.logicalPanel;
		PlanNode followUp = plan(panel.planvis1, LogicalFishEyeVisualization.PLANS_NODES, "Follow-up");
		// A width above 1 shows the node has real bounds, so the click offset lands inside it.
		waitFor("plans laid out", () -> followUp.isVisible() && followUp.getBounds().getWidth() > 1);
		Component nested = find(panel, FilledLayeredPane.class, p -> true).get(0).getComponentsInLayer(1)[0];
		FishEyeExpandedStateToggler toggler = control(panel.planvis1.getDisplay(0), FishEyeExpandedStateToggler.class);

		toggler.itemClicked(followUp, mouseAt(followUp, 5, 1));
		waitFor("nested window", () -> nested.getWidth() > 0 && nested.getHeight() > 0);
		waitFor("its sub-plans",
				() -> plan(panel.planvis2, LogicalFishEyeVisualization.PLANS_NODES, "Discharge Check").isVisible());

		toggler.itemClicked(followUp, mouseAt(followUp, 5, 1));
		// A second click on the same image shrinks the nested window to zero width and leaves no
		// plan open.
		waitFor("nested window closed", () -> nested.getWidth() == 0);
		assertEquals(null, panel.planvis1.getOpen());

		// after a leaf without sub-plan order, the caption shows the next plan's order and intentions again
		clickBar(bar("Clinical Observation"), 40, 2);
		waitFor("caption of the leaf", () -> shows("Clinical Observation"));
		clickBar(bar("Management of Neonatal Jaundice"), 40, 2);
		waitFor("caption of the root", () -> shows("Management of Neonatal Jaundice"));
		assertTrue(find(panel, JLabel.class,
				l -> "<html>Intensions: avoid (bilirubin>toxic)</html>".equals(l.getText())).get(0).isVisible());
	}
}
