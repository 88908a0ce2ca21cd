/*
 * Checks how Asbru plan files are read into a SingleStepGraph and how the overview and temporal
 * graphs are built from one. Most tests write a small plan library to a temporary file through
 * read(String). The others read the bundled jaundice.xml through read(), which also removes the
 * plan references. Steps are then looked up by type and name or title with step(), and the link
 * between two steps is checked with edge(). The graph's own condition-passing and
 * reference-removing methods are also called directly, so their effects show in each step.
 */
package sybevio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;

/** The rules of reading a plan file and of deriving the overview and temporal graphs from it. */
public class PlanReadingTest {

	/**
	 * Removes the plan references before any test looks at the steps. The activations found
	 * afterwards therefore carry the title, conditions, cycle and children of the plans they name,
	 * which the first test relies on.
	 */
	private static SingleStepGraph read() throws Exception {
		SingleStepGraph graph = new AsbruReader("jaundice.xml").readFromXMLFile();
		graph.removePlanRefs();
		return graph;
	}

	/** @return the graph read from a plan library of the given plans, written to a file */
	private static SingleStepGraph read(String plans) throws Exception {
		// Each call gets a fresh temporary file, deleted when the JVM exits, so tests never share
		// a plan file.
		File file = File.createTempFile("plans", ".xml");
		file.deleteOnExit();
		// The given plans are wrapped in a plan-library element, so a test writes only the plan
		// elements themselves.
		Files.write(file.toPath(), ("<plan-library>" + plans + "</plan-library>").getBytes("UTF-8"));
		return new AsbruReader(file.getPath()).readFromXMLFile();
	}

	/** @return the type of the edge from the one step to the other, or null if there is none */
	private static String edge(SingleStep from, SingleStep to) {
		// Targets are compared by identity, so both steps must come from the same graph. Only the
		// first out-edge to the target counts, and null means there is no edge in that direction.
		for (Iterator it = from.outEdges(); it.hasNext();) {
			SingleStepRelation relation = (SingleStepRelation) it.next();
			if (relation.getTargetNode() == to)
				return relation.getType();
		}
		return null;
	}

	/** @return the first step of the type whose name or title is given */
	private static SingleStep step(SingleStepGraph graph, String type, String nameOrTitle) {
		// A null type matches any type. The name is tried before the title, and the first match in
		// node order wins, so a test must use a name or title that only one step of that type has.
		// A null result is what the tests use to show that a step was left out.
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
		// In jaundice.xml the root orders its sub-plans sequentially, and the diagnostics,
		// follow-up and subplan0 steps each use one of the other three orders, so every order
		// constant is checked once.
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
		// The START and REPEAT parts are joined by a single newline, START first.
		assertEquals("START: every 6 h from 0 h\nREPEAT: retry delay 30 min", photo.getCyclicalText());
		assertTrue(photo.getCyclic());
		assertEquals("bilirubin>25 or temperature>38", photo.getAbortCondition());
		assertEquals("bilirubin<15", photo.getCompleteCondition());
		assertEquals("<html>Intensions: avoid (bilirubin>toxic)</html>", root.getIntensions());

		// The other step kinds keep their own text: the decision's condition, the parameter asked
		// for and the assignment. Each is found by a generated name equal to its type.
		assertEquals("bilirubin>=high?", step(graph, "ifThenElse", "ifthenelse").getIfCondition());
		assertEquals("Total serum bilirubin (mg/dl)", step(graph, "ask", "ask").getAskParameter());
		assertEquals("treatment-done = yes",
				step(graph, "variableAssignment", "variableAssignment").getAssignExpression());
		assertTrue(step(graph, "planActivation", "parent-education").getUserPerformed());
	}

	@Test
	public void readerReportsAMissingFile() throws Exception {
		// Only an IOException passes. Any other exception fails the test, and a normal return
		// reaches fail().
		try {
			new AsbruReader("no-such-plan.xml").readFromXMLFile();
			fail("a missing file must be reported");
		} catch (IOException e) {
		}
	}

	@Test
	public void creatorsLeaveOutUserStepsAndScheduleSubPlans() throws Exception {
		SingleStepGraph graph = read();
		// Both creators get the same read graph. Parent Education is user-performed and must be
		// missing from both results, and the ask step from the temporal one. The overview must
		// keep discharge-check under its title.
		SingleStepGraph overview = new OverviewGraphCreator().getOverviewGraph(graph);
		SingleStepGraph temporal = new TemporalGraphCreator().getTemporalGraph(graph);
		assertNull(step(overview, null, "Parent Education"));
		assertNull(step(temporal, null, "Parent Education"));
		assertNull(step(temporal, null, "ask"));
		assertEquals("Discharge Check", step(overview, null, "discharge-check").getTitle());

		// sequential sub-plans get back-to-back equal slices of the parent's time
		SingleStep root = (SingleStep) temporal.getSpanningTree().getRoot();
		SingleStep first = step(temporal, null, "diagnostics"), second = step(temporal, null, "phototherapy");
		// The root's interval is split into fifths. For a root spanning 10 hours, each sequential
		// sub-plan must last 2 hours, the first starting at the root's start and the next at the
		// first one's end. Integer division drops any leftover milliseconds.
		long slice = (root.getLatestEnd().getTime() - root.getEarliestStart().getTime()) / 5;
		assertEquals(root.getEarliestStart(), first.getEarliestStart());
		assertEquals(slice, first.getLatestEnd().getTime() - first.getEarliestStart().getTime());
		assertEquals(first.getLatestEnd(), second.getEarliestStart());

		// parallel sub-plans share the parent's interval
		SingleStep group = step(temporal, null, "subplan0");
		// Each member of the parallel group subplan0 must start and end exactly with the group.
		for (String name : new String[] { "feeding", "monitoring" }) {
			assertEquals(group.getEarliestStart(), step(temporal, null, name).getEarliestStart());
			assertEquals(group.getLatestEnd(), step(temporal, null, name).getLatestEnd());
		}
	}

	@Test
	public void readerFollowsNestedSubPlansAndBranches() throws Exception {
		// These leaf plans are the ones the activations name, so every activation has a plan to
		// refer to.
		String leaves = "<plan name='a'/><plan name='b'/><plan name='c'/><plan name='d'/>";
		// sub-plans three levels deep: the step after them is the root's again
		SingleStepGraph graph = read("<plan name='root'><plan-body><subplans type='sequentially'>"
				+ "<plan-activation><plan-schema name='a'/></plan-activation>"
				+ "<subplans type='parallel'><plan-activation><plan-schema name='b'/></plan-activation>"
				+ "<subplans type='any-order'><plan-activation><plan-schema name='c'/></plan-activation></subplans>"
				+ "</subplans><plan-activation><plan-schema name='d'/></plan-activation>"
				+ "</subplans></plan-body></plan>" + leaves);
		// Sub-plan groups get the generated names subplan0 and subplan1 in the order they are met.
		// So outer is the parallel group and inner the any-order group inside it.
		SingleStep root = step(graph, "plan", "root"), outer = step(graph, null, "subplan0");
		SingleStep inner = step(graph, null, "subplan1"), d = step(graph, "planActivation", "d");
		// The inner group hangs under the outer one. d, written after the outer group, is a child
		// of the root with the outer group as its predecessor. No edge runs from the root to the
		// step of type plan named a.
		assertEquals(SingleStepRelation.PARENT_CHILD_TYPE, edge(outer, inner));
		assertEquals(SingleStepRelation.PARENT_CHILD_TYPE, edge(root, d));
		assertEquals(SingleStepRelation.HAS_SUCCESSOR, edge(outer, d));
		assertNull(edge(root, step(graph, "plan", "a")));

		// a decision nested in a decision inside nested sub-plans, first in its branch
		String condition = "<simple-condition><comparison type='equal'><left-hand-side><parameter-ref name='p'/>"
				+ "</left-hand-side><right-hand-side><qualitative-constant value='v'/></right-hand-side>"
				+ "</comparison></simple-condition>";
		graph = read("<plan name='root'><plan-body><subplans type='sequentially'>"
				+ "<plan-activation><plan-schema name='a'/></plan-activation><subplans type='sequentially'>"
				+ "<if-then-else>" + condition + "<then-branch><if-then-else>" + condition
				+ "<then-branch><plan-activation><plan-schema name='b'/></plan-activation></then-branch>"
				+ "</if-then-else></then-branch><else-branch><ask><string-constant value='weight?'/></ask>"
				+ "</else-branch></if-then-else></subplans><plan-activation><plan-schema name='d'/></plan-activation>"
				+ "</subplans></plan-body></plan>" + leaves);
		// The two decisions are told apart only by node order: the first ifThenElse met is taken
		// as the outer one and any later one as the nested one. The IS_THEN_BRANCH check below
		// depends on that order.
		SingleStep decision = null, nested = null;
		for (Iterator it = graph.nodes(); it.hasNext();) {
			SingleStep s = (SingleStep) it.next();
			if ("ifThenElse".equals(s.getType()))
				if (decision == null)
					decision = s;
				else
					nested = s;
		}
		assertEquals(SingleStepRelation.IS_THEN_BRANCH, edge(decision, nested));
		// The outer decision sits first in the then branch of a decision inside an inner group. It
		// must still leave d as the successor of the outer group.
		assertEquals(SingleStepRelation.HAS_SUCCESSOR, edge(step(graph, null, "subplan0"), step(graph, "planActivation", "d")));
		SingleStep ask = step(graph, "ask", "ask");
		assertEquals(SingleStepRelation.IS_ELSE_BRANCH, edge(decision, ask));
		// The ask text is the string constant with Ask put in front.
		assertEquals("Ask weight?", ask.getAskParameter());
	}

	@Test
	public void readerBuildsAssignmentsAndRepeatTextsAndSkipsOtherOperations() throws Exception {
		// The group and the plan named later share the same time points and repeat specification.
		// In the group they enclose sub-plans, in later they come before the activation, so both
		// must yield the same cyclical text.
		String time = "<set-of-cyclical-time-points><time-point><numerical-constant value='0' unit='h'/></time-point>"
				+ "<frequency><numerical-constant value='8' unit='h'/></frequency></set-of-cyclical-time-points>";
		String repeat = "<repeat-specification><retry-delay><minimum><numerical-constant value='1' unit='h'/>"
				+ "</minimum><maximum><numerical-constant value='1' unit='h'/></maximum></retry-delay></repeat-specification>";
		SingleStepGraph graph = read("<plan name='root'><conditions><abort-condition>"
				+ "<parameter-proposition parameter-name='x'><value-description type='greater-than'>"
				+ "<operation operator='add'><numerical-constant value='1'/><numerical-constant value='2'/></operation>"
				+ "</value-description></parameter-proposition></abort-condition></conditions>"
				+ "<plan-body><subplans type='sequentially'>"
				+ "<variable-assignment variable='dose'><operation operator='multiply'><parameter-ref name='weight'/>"
				+ "<numerical-constant value='2'/></operation></variable-assignment>"
				+ "<cyclical-plan>" + time + "<subplans type='parallel'><plan-activation><plan-schema name='a'/>"
				+ "</plan-activation></subplans>" + repeat + "</cyclical-plan></subplans></plan-body></plan>"
				+ "<plan name='a'/><plan name='later'><plan-body><cyclical-plan>" + time + repeat
				+ "<plan-activation><plan-schema name='a'/></plan-activation></cyclical-plan></plan-body></plan>");
		// The expected texts show how operations are written out. The add of 1 and 2 appears as 12
		// after the comparison sign. The multiply appears as a parenthesised product with a space
		// before its second operand.
		assertEquals("x>12", step(graph, "plan", "root").getAbortCondition());
		assertEquals("dose =(weight* 2)", step(graph, "variableAssignment", "variableAssignment").getAssignExpression());
		String text = "START: every 8 h from 0 h\nREPEAT: retry delay 1 h";
		assertEquals(text, step(graph, null, "subplan0").getCyclicalText());
		assertEquals(text, step(graph, "plan", "later").getCyclicalText());
	}

	@Test
	public void graphRulesForUserStepsConditionsAndReferences() throws Exception {
		// a user-performed step with sub-plans of its own: it and they stay out of the overview
		SingleStepGraph graph = read("<plan name='root'><conditions><abort-condition>"
				+ "<parameter-proposition parameter-name='x'><value-description type='greater-than'>"
				+ "<numerical-constant value='1'/></value-description></parameter-proposition></abort-condition>"
				+ "</conditions><plan-body><subplans type='sequentially'>"
				+ "<plan-activation><plan-schema name='by-hand'/></plan-activation>"
				+ "<plan-activation><plan-schema name='checked'/></plan-activation></subplans></plan-body></plan>"
				+ "<plan name='by-hand'><plan-body><user-performed/><subplans type='sequentially'>"
				+ "<plan-activation><plan-schema name='inner'/></plan-activation></subplans></plan-body></plan>"
				+ "<plan name='inner'/><plan name='checked'/>");
		// Once references are removed, the overview must hold exactly two nodes, and inner must
		// not be one of them.
		graph.removePlanRefs();
		SingleStepGraph overview = new OverviewGraphCreator().getOverviewGraph(graph);
		assertEquals(2, overview.getNodeCount());
		assertNull(step(overview, null, "inner"));

		// abort conditions pass from parents to children; a parent without one adds none
		SingleStep inner = step(graph, "planActivation", "inner");
		// Called with a start step, setConditions passes abort conditions down from that step.
		// by-hand has none, so inner keeps y<2 as is. Called with no argument, it starts at the
		// root: checked gets x>1 unchanged, and inner gets x>1 joined by or to its own condition
		// in parentheses.
		inner.setAbortCondition("y<2");
		graph.setConditions(step(graph, "plan", "by-hand"));
		assertEquals("y<2", inner.getAbortCondition());
		graph.setConditions();
		assertEquals("x>1", step(graph, "planActivation", "checked").getAbortCondition());
		assertEquals("x>1 or (y<2)", inner.getAbortCondition());

		// every reference gives way to the plan it names, which takes over its relations
		graph = read("<plan name='root'><plan-body><subplans type='sequentially'>"
				+ "<plan-activation><plan-schema name='a'/></plan-activation>"
				+ "<plan-activation><plan-schema name='b'/></plan-activation></subplans></plan-body></plan>"
				+ "<plan name='a'/><plan name='b'/>");
		// removeRefs runs here on a freshly read graph without removePlanRefs first. Afterwards no
		// step named REF may remain, and plans a and b must carry the parent and successor edges
		// themselves.
		graph.removeRefs();
		assertNull(step(graph, null, "REF"));
		SingleStep root = step(graph, "plan", "root"), a = step(graph, "plan", "a"), b = step(graph, "plan", "b");
		assertEquals(SingleStepRelation.PARENT_CHILD_TYPE, edge(root, a));
		assertEquals(SingleStepRelation.PARENT_CHILD_TYPE, edge(root, b));
		assertEquals(SingleStepRelation.HAS_SUCCESSOR, edge(a, b));
	}
}
