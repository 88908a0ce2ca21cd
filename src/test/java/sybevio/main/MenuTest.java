/*
 * Checks the main frame from its start with jaundice.xml and through each menu job: loading a plan
 * file, failing to load one, dragging a caption onto a bar, exiting, switching between the detail
 * and fisheye views, the overview window and re-adding the temporal facet. Menu items are pressed
 * with doClick and files are loaded through choose. Checks that depend on layout wait for a
 * caption label or a bar with real width. The help test instead starts a separate JVM and reads
 * its output.
 */
package sybevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

import sybevio.ui.Facet;
import sybevio.ui.LogicalFishEyeViewPanel;
import sybevio.ui.PlanNode;
import sybevio.ui.TimeDisplay;
import sybevio.ui.TimeVisualization;
import sybevio.ui.control.ExpandedStateToggler;
import sybevio.ui.control.OverviewExpandedStateToggler;
import sybevio.ui.logicalView.LogicalOverviewDisplay;
import sybevio.ui.logicalView.LogicalOverviewVisualization;
import sybevio.ui.logicalView.LogicalPlanViewPanel;
import sybevio.ui.logicalView.LogicalVisualization;
import sybevio.ui.logicalView.OverviewNode;

/** The start and the jobs of the menus. */
public class MenuTest extends SybevioFixture {

	private boolean shows(String text) {
		return !find(frame.logicalPanel, JLabel.class, l -> text.equals(l.getText())).isEmpty();
	}

	/**
	 * A bar counts as shown only when it is visible and wider than one pixel, so a bar with no
	 * real extent does not pass.
	 */
	private boolean hasBar(String title) {
		PlanNode bar = plan(frame.timedis.getTimeVisualization(), TimeVisualization.NODES, title);
		return bar.isVisible() && bar.getBounds().getWidth() > 1;
	}

	@Test
	public void startShowsThePlanInBothViews() throws Exception {
		assertTrue(frame.getTitle().endsWith(" - jaundice.xml"));
		waitFor("caption of the root plan", () -> shows("Management of Neonatal Jaundice"));
		waitFor("bar of the root plan", () -> hasBar("Management of Neonatal Jaundice"));
	}

	@Test
	public void helpPrintsTheUsage() throws Exception {
		// Uses the java launcher and class path of the running JVM, so the child process runs the
		// same classes. Its error stream is merged into the output read below.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "sybevio.main.sybevio_2",
				"help").redirectErrorStream(true).start();
		String output = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Reading to the end before waitFor keeps the child from blocking on a full output
			// pipe.
			for (String line; (line = in.readLine()) != null;)
				output += line + "\n";
		}
		assertEquals(0, p.waitFor());
		assertTrue(output, output.contains("SybeVio  <asbrufile>"));
	}

	@Test
	public void loadRebuildsTheViewsAndKeepsThePlanOnABadFile() throws Exception {
		choose("/small-plan.xml");
		assertTrue(frame.getTitle().endsWith("small-plan.xml"));
		waitFor("caption of the loaded plan", () -> shows("Small Plan"));
		waitFor("bar of the loaded plan", () -> hasBar("Small Plan"));

		// answer the error dialog from another thread, as the user would
		String[] message = new String[1];
		// Loading the bad file brings up an error dialog, so a thread started beforehand looks for
		// the first showing JDialog. It keeps the dialog's message in a one-element array the
		// lambda can write to, and disposes the window on the event thread.
		Thread answer = new Thread(() -> {
			try {
				waitFor("error dialog", () -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) {
							JOptionPane pane = find((JDialog) w, JOptionPane.class, o -> true).get(0);
							message[0] = String.valueOf(pane.getMessage());
							EventQueue.invokeLater(() -> w.dispose());
							return true;
						}
					return false;
				});
			} catch (InterruptedException e) {
			}
		});
		answer.start();
		choose("/not-a-plan.txt");
		// join returns once the dialog has been answered. The title and caption must still be
		// those of the small plan loaded before.
		answer.join();
		assertTrue(message[0], message[0].startsWith("Couldn't load Asbruplan"));
		assertTrue(frame.getTitle().endsWith("small-plan.xml"));
		waitFor("caption of the plan kept", () -> shows("Small Plan"));
	}

	@Test
	public void draggingTheCaptionOntoABarAfterALoadOpensThePlanThere() throws Exception {
		choose("/small-plan.xml");
		waitFor("bar of the loaded plan", () -> hasBar("Small Plan"));
		PlanNode root = plan(frame.timedis.getTimeVisualization(), TimeVisualization.NODES, "Small Plan");
		// The bar's point is moved from display to screen coordinates, because the release event
		// below carries absolute screen coordinates for the drop.
		Point drop = mouseAt(root, 5, 1).getPoint();
		Point display = frame.timedis.getLocationOnScreen();
		drop.translate(display.x, display.y);

		JLabel caption = find(frame.logicalPanel, JLabel.class, l -> "Small Plan".equals(l.getText())).get(0);
		// A drag and then a release over the bar; after it, the bar of the sub-plan First Step
		// must appear.
		caption.dispatchEvent(new MouseEvent(caption, MouseEvent.MOUSE_DRAGGED, 0, 0, 20, 5, 0, false));
		caption.dispatchEvent(new MouseEvent(caption, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 5, drop.x, drop.y, 1,
				false, MouseEvent.BUTTON1));
		waitFor("bar of the sub-plan", () -> hasBar("First Step"));
	}

	@Test
	public void exitDisposesTheWindow() {
		frame.exitItem.doClick();
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void switchingTheLogicalViewKeepsPlanAndHighlight() throws Exception {
		LogicalVisualization vis = ((LogicalPlanViewPanel) frame.logicalPanel).planvis;
		ExpandedStateToggler toggler = control(vis.getDisplay(0), ExpandedStateToggler.class);
		PlanNode diagnostics = plan(vis, LogicalVisualization.PLANS_NODES, "Diagnostic Work-up");
		waitFor("plans laid out", () -> diagnostics.isVisible());
		// Opens Diagnostic Work-up with a click near its left edge, then selects Blood Tests
		// further in, so there is a highlight to carry across views.
		toggler.itemClicked(diagnostics, mouseAt(diagnostics, 5, 1));
		PlanNode bloodTests = plan(vis, LogicalVisualization.PLANS_NODES, "Blood Tests");
		waitFor("its sub-plans", () -> bloodTests.isVisible());
		toggler.itemClicked(bloodTests, mouseAt(bloodTests, 30, 1));
		String id = bloodTests.getPlan().getId();

		// The fisheye view must take over the highlighted id and the caption, hide the root's
		// abort condition and disable the overview window item. Switching back must restore all
		// three and put the overview frame back in the layered pane.
		frame.fishEyeItem.doClick();
		LogicalFishEyeViewPanel fisheye = (LogicalFishEyeViewPanel) frame.logicalPanel;
		assertEquals(id, fisheye.getHighlighted());
		waitFor("fisheye caption", () -> shows("Diagnostic Work-up"));
		assertFalse("the root's abort condition", shows("bilirubin>25"));
		assertFalse(frame.overviewWindowItem.isEnabled());

		frame.overviewItem.doClick();
		LogicalPlanViewPanel detail = (LogicalPlanViewPanel) frame.logicalPanel;
		assertEquals(id, detail.getHighlighted());
		waitFor("detail caption", () -> shows("Diagnostic Work-up"));
		assertTrue(frame.overviewWindowItem.isEnabled());
		assertTrue(frame.overviewFrame.getParent() == frame.getLayeredPane());
	}

	@Test
	public void overviewWindowComesBackAndOpensAPlanInTheDetailView() throws Exception {
		// Closing the overview frame only hides it, and the menu item shows it again.
		frame.overviewFrame.doDefaultCloseAction();
		assertFalse(frame.overviewFrame.isVisible());
		frame.overviewWindowItem.doClick();
		assertTrue(frame.overviewFrame.isVisible());

		LogicalOverviewDisplay display = (LogicalOverviewDisplay) frame.overviewFrame.getContentPane();
		OverviewNode followUp = null;
		// Finds the overview node of Follow-up by its plan title; if several match, the last one
		// wins.
		for (Iterator it = frame.planvis.items(LogicalOverviewVisualization.PLANS_NODES); it.hasNext();) {
			OverviewNode node = (OverviewNode) it.next();
			if (node.getPlan().getTitle().equals("Follow-up"))
				followUp = node;
		}
		// A click at offset 2 on the overview node opens that plan in the detail view.
		control(display, OverviewExpandedStateToggler.class).itemClicked(followUp, mouseAt(followUp, 2, 1));
		waitFor("caption of the clicked plan", () -> shows("Follow-up"));
		LogicalVisualization vis = ((LogicalPlanViewPanel) frame.logicalPanel).planvis;
		waitFor("sub-plans of the clicked plan",
				() -> plan(vis, LogicalVisualization.PLANS_NODES, "Discharge Check").isVisible());
	}

	private int timeFacets() {
		return find(frame.timeView, Facet.class, f -> f.getContent() instanceof TimeDisplay).size();
	}

	@Test
	public void addPlanFacetBringsBackTheClosedTemporalFacetOnce() {
		// Finds the facet that holds the temporal display, then its close button by tooltip.
		Facet facet = find(frame.timeView, Facet.class, f -> f.getContent() == frame.timedis).get(0);
		find(facet, JButton.class, b -> "Close facet".equals(b.getToolTipText())).get(0).doClick();
		assertEquals(0, timeFacets());

		// Add plan must bring back the same display once; a second press must not add another
		// facet.
		frame.addPlanItem.doClick();
		assertEquals(1, timeFacets());
		assertTrue(frame.timeView.exists(frame.timedis));
		frame.addPlanItem.doClick();
		assertEquals(1, timeFacets());
	}
}
