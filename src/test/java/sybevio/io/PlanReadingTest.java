package sybevio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Iterator;

import org.junit.Test;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;

/** The rules of reading a plan file and of deriving the overview and temporal graphs from it. */
public class PlanReadingTest {

	private static SingleStepGraph read() throws Exception {
		SingleStepGraph graph = new AsbruReader("jaundice.xml").readFromXMLFile();
		graph.removePlanRefs();
		return graph;
	}

	/** @return the first step of the type whose name or title is given */
	private static SingleStep step(SingleStepGraph graph, String type, String nameOrTitle) {
		for (Iterator it = graph.nodes(); it.hasNext();) {
			SingleStep s = (SingleStep) it.next();
			if ((type == null || type.equals(s.getType()))
					&& (nameOrTitle.equals(s.getName()) || nameOrTitle.equals(s.getTitle())))
				return s;
		}
		return null;
	}

	@Test
	public void readerResolvesActivationsAndBuildsTheStepTexts() throws Exception {
		SingleStepGraph graph = read();
		SingleStep root = (SingleStep) graph.getSpanningTree().getRoot();
		assertEquals("Management of Neonatal Jaundice", root.getTitle());
		assertEquals(SingleStep.SEQUENTIALLY, root.getSubplanOrder());
		assertEquals(SingleStep.ANY_ORDER, step(graph, "planActivation", "diagnostics").getSubplanOrder());
		assertEquals(SingleStep.UNORDERED, step(graph, "planActivation", "follow-up").getSubplanOrder());
		assertEquals(SingleStep.PARALLEL, step(graph, "planActivation", "subplan0").getSubplanOrder());

		// the activation took over the title, conditions, cycle and children of the plan it names
		SingleStep photo = step(graph, "planActivation", "phototherapy");
		assertEquals("Phototherapy", photo.getTitle());
		assertTrue(photo.getHasSubplans());
		assertEquals("START: every 6 h from 0 h\nREPEAT: retry delay 30 min", photo.getCyclicalText());
		assertTrue(photo.getCyclic());
		assertEquals("bilirubin>25 or temperature>38", photo.getAbortCondition());
		assertEquals("bilirubin<15", photo.getCompleteCondition());
		assertEquals("<html>Intensions: avoid (bilirubin>toxic)</html>", root.getIntensions());

		assertEquals("bilirubin>=high?", step(graph, "ifThenElse", "ifthenelse").getIfCondition());
		assertEquals("Total serum bilirubin (mg/dl)", step(graph, "ask", "ask").getAskParameter());
		assertEquals("treatment-done = yes",
				step(graph, "variableAssignment", "variableAssignment").getAssignExpression());
		assertTrue(step(graph, "planActivation", "parent-education").getUserPerformed());
	}

	@Test
	public void readerReportsAMissingFile() throws Exception {
		try {
			new AsbruReader("no-such-plan.xml").readFromXMLFile();
			fail("a missing file must be reported");
		} catch (IOException e) {
		}
	}

	@Test
	public void creatorsLeaveOutUserStepsAndScheduleSubPlans() throws Exception {
		SingleStepGraph graph = read();
		SingleStepGraph overview = new OverviewGraphCreator().getOverviewGraph(graph);
		SingleStepGraph temporal = new TemporalGraphCreator().getTemporalGraph(graph);
		assertNull(step(overview, null, "Parent Education"));
		assertNull(step(temporal, null, "Parent Education"));
		assertNull(step(temporal, null, "ask"));
		assertEquals("Discharge Check", step(overview, null, "discharge-check").getTitle());

		// sequential sub-plans get back-to-back equal slices of the parent's time
		SingleStep root = (SingleStep) temporal.getSpanningTree().getRoot();
		SingleStep first = step(temporal, null, "diagnostics"), second = step(temporal, null, "phototherapy");
		long slice = (root.getLatestEnd().getTime() - root.getEarliestStart().getTime()) / 5;
		assertEquals(root.getEarliestStart(), first.getEarliestStart());
		assertEquals(slice, first.getLatestEnd().getTime() - first.getEarliestStart().getTime());
		assertEquals(first.getLatestEnd(), second.getEarliestStart());

		// parallel sub-plans share the parent's interval
		SingleStep group = step(temporal, null, "subplan0");
		for (String name : new String[] { "feeding", "monitoring" }) {
			assertEquals(group.getEarliestStart(), step(temporal, null, name).getEarliestStart());
			assertEquals(group.getLatestEnd(), step(temporal, null, name).getLatestEnd());
		}
	}
}
