package sybevio.main;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.controls.Control;
import prefuse.util.collections.CopyOnWriteArrayList;
import prefuse.visual.VisualItem;
import sybevio.ui.PlanNode;

/**
 * Starts Sybevio on jaundice.xml as main does and offers what the GUI tests need
 * to act as the user: the controls registered on a display, mouse events at an
 * item, and waiting for prefuse's activities.
 */
public abstract class SybevioFixture {

	protected sybevio_2 frame;

	static {
		// the first MouseEvent of the tests must not meet the toolkit thread's first mouse crossing event
		// in the class's initialisation: both wait for the other's lock
		new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false);
	}

	@Before
	public void start() {
		// Set before the frame is built, as the constructor loads the plan named here.
		sybevio_2.data = "jaundice.xml";
		frame = new sybevio_2();
	}

	@After
	public void stop() throws Exception {
		// Disposed on the event thread and awaited, so the next test starts without this window.
		EventQueue.invokeAndWait(() -> frame.dispose());
	}

	/** Loads the plan file of the test resource with File > Load Asbruplan. */
	protected void choose(String resource) {
		// The URL path is used as a file path, so the resource has to be a plain file whose path
		// needs no URL escaping, such as for spaces.
		File file = new File(getClass().getResource(resource).getPath());
		// No dialog is shown: it approves at once and hands back the resource file.
		frame.fc = new JFileChooser() {
			public int showOpenDialog(java.awt.Component parent) {
				return APPROVE_OPTION;
			}

			public File getSelectedFile() {
				return file;
			}
		};
		frame.loadItem.doClick();
	}

	/** Waits up to ten seconds for the condition, as prefuse runs its actions on its own thread. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 checks 50 ms apart give the ten seconds. The condition runs on the test thread, and
		// a true one returns before any sleep.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for: " + what);
	}

	/** @return the control of the given type registered on the display */
	public static <T extends Control> T control(Display display, Class<T> type) throws Exception {
		// prefuse keeps its controls in the private field m_controls, so they are read by
		// reflection. The first control of the type wins.
		Field field = Display.class.getDeclaredField("m_controls");
		field.setAccessible(true);
		for (Object control : ((CopyOnWriteArrayList) field.get(display)).getArray())
			if (type.isInstance(control))
				return type.cast(control);
		throw new AssertionError("no " + type.getSimpleName() + " on " + display);
	}

	/**
	 * @return a mouse event on the display at the screen position of the item's
	 *         left edge plus dx, at its vertical centre
	 */
	public static MouseEvent mouseAt(VisualItem item, double dx, int clickCount) {
		Display display = item.getVisualization().getDisplay(0);
		// Item coordinates go through the display's transform to pixels and are truncated: at zoom
		// 2 with no pan, minX 100 and dx 5 give x 210.
		Point2D p = display.getTransform().transform(
				new Point2D.Double(item.getBounds().getMinX() + dx, item.getBounds().getCenterY()), null);
		// The event is never dispatched; it is handed straight to a control's handler, with the
		// display as source.
		return new MouseEvent(display, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, (int) p.getX(),
				(int) p.getY(), clickCount, false, MouseEvent.BUTTON1);
	}

	/** @return the plan item with the given title in the group of the visualization */
	public static PlanNode plan(Visualization vis, String group, String title) {
		for (Iterator it = vis.items(group); it.hasNext();) {
			Object item = it.next();
			if (item instanceof PlanNode && title.equals(((PlanNode) item).getPlan().getTitle()))
				return (PlanNode) item;
		}
		// A missing plan fails at once instead of returning null.
		throw new AssertionError("no plan " + title + " in " + group);
	}

	/** @return the components of the given type below the container that pass the test */
	public static <T> List<T> find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		// Searches depth first in component order; the root container itself is never tested.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type, test));
		}
		return found;
	}
}
