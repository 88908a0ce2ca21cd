package sybevio.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import prefuse.data.Graph;
import prefuse.data.tuple.TupleManager;

/**
 * SingleStepGraph SingleSteps and their relations.
 */
public class SingleStepGraph extends Graph {

	/**
	 * Logger.
	 */
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Directed graph of plan steps. The columns are added before the tuple managers are set, and
	 * those managers make addNode and addEdge return SingleStep and SingleStepRelation, which
	 * every cast in this class relies on.
	 */
	public SingleStepGraph() {
		// true makes the graph directed, so outEdges lead from parent to child and inEdges lead
		// back.
		super(true);
		// add all the relevant columns to the node table
		getNodeTable().addColumn("name", String.class);
		getNodeTable().addColumn("title", String.class);
		getNodeTable().addColumn("planId", String.class);
		getNodeTable().addColumn("abortCondition", String.class);
		getNodeTable().addColumn("completeCondition", String.class);
		getNodeTable().addColumn("subplanOrder", int.class);
		getNodeTable().addColumn("hasSubplans", boolean.class);

		getNodeTable().addColumn("type", String.class);

		getNodeTable().addColumn("cyclic", boolean.class);
		getNodeTable().addColumn("user_performed", boolean.class);
		getNodeTable().addColumn("intensions", String.class);
		getNodeTable().addColumn("askParmeter", String.class);

		getNodeTable().addColumn("assignexpression", String.class);
		getNodeTable().addColumn("variable", String.class);
		getNodeTable().addColumn("ifcondition", String.class);

		getNodeTable().addColumn("cyctext", String.class);

		// Durations
		getNodeTable().addColumn("earliestStart", Date.class);
		getNodeTable().addColumn("latestStart", Date.class);
		getNodeTable().addColumn("earliestEnd", Date.class);
		getNodeTable().addColumn("latestEnd", Date.class);
		getNodeTable().addColumn("maximumDuration", long.class);
		getNodeTable().addColumn("minimumDuration", long.class);
		getNodeTable().addColumn("maxStart", Date.class);
		getNodeTable().addColumn("minStart", Date.class);

		getNodeTable().addColumn("realStart", Date.class);
		getNodeTable().addColumn("realEnd", Date.class);

		// add all the relevant columns to the edge table
		getEdgeTable().addColumn("relationType", String.class);

		// Without these managers the casts of addNode and addEdge results below would fail.
		final TupleManager nodeManager = new TupleManager(getNodeTable(), this, SingleStep.class);
		final TupleManager edgeManager = new TupleManager(getEdgeTable(), this, SingleStepRelation.class);

		setTupleManagers(nodeManager, edgeManager);
	}

	/**
	 * addPlan add a new Plan or Plan Reference as child of the parent.
	 * 
	 * @param parent
	 *            The parent which contains the new plan as a child or null if no parent should be set.
	 * @param name
	 *            name of the new plan.
	 * @param title
	 *            title of the new plan.
	 * @param abortCondition
	 *            of the new plan.
	 * @param completeCondition
	 *            of the new plan.
	 * @param order
	 *            the order of the new plan.
	 * @param hasplans
	 *            has the plan subplans.
	 * @return single step reference
	 */
	public SingleStep addPlan(SingleStep parent, String name, String title, String abortCondition, String completeCondition,
			int order, boolean hasplans) {
		final SingleStep plan;

		// A null name becomes the placeholder, so every plan added here has a non-null name.
		if (name == null) {
			name = "<no name>";
		}

		plan = (SingleStep) addNode();
		plan.setName(name);
		plan.setTitle(title);
		plan.setAbortCondition(abortCondition);
		plan.setCompleteCondition(completeCondition);
		plan.setSubplanOrder(order);
		plan.setHasSubplans(hasplans);

		if (parent != null) {
			// This edge is added without setting a relation type.
			addEdge(parent, plan);
		}

		return plan;
	}

	/**
	 * addPlan add new plan to the graph.
	 * 
	 * @param name
	 *            of the plan.
	 * @param title
	 *            of the plan.
	 * @return reference
	 */
	public SingleStep addPlan(String name, String title) {
		// Adds an unconnected plan. A null title falls back to the name.
		final SingleStep plan;

		plan = (SingleStep) addNode();
		plan.setName(name);
		plan.setTitle(title);
		if (title == null) {
			plan.setTitle(name);
		}
		log.debug("added Plan: " + name + " with title" + title);
		return plan;
	}

	/**
	 * Adds a new ask step, as child of the parent if one is given.
	 * 
	 * @param parent
	 *            the parent step or null.
	 * @return single step
	 */
	public SingleStep addAsk(SingleStep parent) {
		SingleStep ask;
		ask = (SingleStep) addNode();
		ask.setName("ask");
		ask.setTitle("ask_title");
		ask.setType("ask");
		if (parent != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, ask);
			relation.setType(SingleStepRelation.PARENT_CHILD_TYPE);
		}

		return ask;
	}

	/**
	 * Connects the next step as end branch of the parent.
	 * 
	 * @param parent
	 *            of the relation.
	 * @param nextStep
	 *            the end branch step.
	 */
	public void addEndBranch(SingleStep parent, SingleStep nextStep) {
		// If either end is null, nothing is added and no error is raised. The same holds for the
		// other connect methods.
		if (parent != null && nextStep != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, nextStep);
			relation.setType(SingleStepRelation.IS_END_BRANCH);
		}
	}

	/**
	 * Adds a new if-then-else step, as child of the parent if one is given.
	 * 
	 * @param parent
	 *            the parent step or null.
	 * @return single step
	 */
	public SingleStep addIfThenElse(SingleStep parent) {
		SingleStep ifThenElse;
		ifThenElse = (SingleStep) addNode();
		ifThenElse.setName("ifthenelse");
		ifThenElse.setTitle("ifthenelse_title");
		ifThenElse.setType("ifThenElse");
		if (parent != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, ifThenElse);
			relation.setType(SingleStepRelation.PARENT_CHILD_TYPE);
		}

		return ifThenElse;
	}

	/**
	 * Adds a new variable assignment step, as child of the parent if one is given.
	 * 
	 * @param parent
	 *            the parent step or null.
	 * @return single step
	 */
	public SingleStep addVariableAssignment(SingleStep parent) {
		SingleStep variableAssignment;
		variableAssignment = (SingleStep) addNode();
		variableAssignment.setName("variableAssignment");
		variableAssignment.setTitle("variableAssignment_title");
		variableAssignment.setType("variableAssignment");
		if (parent != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, variableAssignment);
			relation.setType(SingleStepRelation.PARENT_CHILD_TYPE);
		}

		return variableAssignment;
	}

	/**
	 * findPlan find a plan in the graph.
	 * 
	 * @param name
	 *            of the plan.
	 * @return single step reference
	 */
	public SingleStep findPlan(String name) {
		// Linear scan that returns the first node with this name and type "plan", or null. Every
		// node must have a non-null name and type, since both are compared with equals.
		Iterator p = nodes();
		while (p.hasNext()) {
			final SingleStep search = (SingleStep) p.next();
			if (search.getName().equals(name) && search.getType().equals("plan")) {
				return search;
			}
		}
		return null;
	}

	/**
	 * addPlanActivation.
	 * 
	 * @param parent
	 *            of the relation.
	 * @param activation
	 *            the activation to connect.
	 * @param type
	 *            of the relation.
	 */
	public void addPlanActivation(SingleStep parent, SingleStep activation, String type) {
		if (parent != null && activation != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, activation);
			relation.setType(type);
			log.debug("connected Plan: " + activation + (parent != null ? " as child of " + parent : " as root."));
		}
	}

	/**
	 * addAsSuccessor.
	 * 
	 * @param parent
	 *            of the relation.
	 * @param successor
	 *            the successor plan.
	 */
	public void addAsSuccessor(SingleStep parent, SingleStep successor) {
		if (parent != null && successor != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, successor);
			relation.setType(SingleStepRelation.HAS_SUCCESSOR);
			log.debug("connected Plan: " + successor + " as successor of " + parent);
		}
	}

	/**
	 * addAsThenBranch.
	 * 
	 * @param parent
	 *            of the relation.
	 * @param then
	 *            the then branch plan.
	 */
	public void addAsThenBranch(SingleStep parent, SingleStep then) {
		if (parent != null && then != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, then);
			relation.setType(SingleStepRelation.IS_THEN_BRANCH);
		}
	}

	/**
	 * addAsElseBranch.
	 * 
	 * @param parent
	 *            of the relation.
	 * @param elseElement
	 *            the else branch plan.
	 */
	public void addAsElseBranch(SingleStep parent, SingleStep elseElement) {
		if (parent != null && elseElement != null) {
			SingleStepRelation relation = (SingleStepRelation) addEdge(parent, elseElement);
			relation.setType(SingleStepRelation.IS_ELSE_BRANCH);
		}
	}

	/**
	 * method to set the conditions from parents to their child.
	 */
	public void setConditions() {
		// Propagation starts at the spanning-tree root, so only steps reachable from it are
		// updated.
		SingleStep root = (SingleStep) getSpanningTree().getRoot();
		setConditions(root);
	}

	/**
	 * method to set the conditions from parents to their child.
	 * 
	 * @param parent
	 *            from which the method should start.
	 */
	public void setConditions(SingleStep parent) {
		// Depth first. A Parent-Child edge into a "planActivation" node combines that child's
		// abort condition with the parent's, then the walk continues from the child, so conditions
		// accumulate downward. Example: parent "A", child "B", grandchild "C" give "A or (B)" and
		// then "A or (B) or (C)". A null child condition takes the parent's. A null parent
		// condition leaves the child unchanged. Every out edge needs a type, and Parent-Child
		// edges between activations must not form a cycle, because no visited set is kept.
		for (Iterator it = parent.outEdges(); it.hasNext();) {
			SingleStepRelation currentRel = (SingleStepRelation) it.next();
			SingleStep current = (SingleStep) currentRel.getTargetNode();

			if (!currentRel.getType().equals(SingleStepRelation.PARENT_CHILD_TYPE)
					|| !current.getType().equals("planActivation")) {
				continue;
			}
			String history = current.getAbortCondition();
			if (history == null) {
				current.setAbortCondition(parent.getAbortCondition());
			} else if (parent.getAbortCondition() != null) {
				current.setAbortCondition(parent.getAbortCondition() + " or (" + history + ")");
			}

			// follow
			setConditions(current);
		}
	}

	/**
	 * getPlan get single step from the graph.
	 * 
	 * @param id
	 *            of the plan.
	 * @return single step plan.
	 */
	public SingleStep getPlan(String id) {
		// Linear scan by id. Returns null when no node matches, and every id must be non-null.
		Iterator p = nodes();
		while (p.hasNext()) {
			SingleStep search = (SingleStep) p.next();
			if (search.getId().equals(id)) {
				return search;
			}
		}
		return null;
	}

	/**
	 * remove plan references from the graph.
	 */
	public void removePlanRefs() {
		// For each node titled "REF", copies the attributes of its instance_of target and gives
		// the REF node edges to each of the target's children with the same types. The REF nodes
		// themselves stay in the graph.
		Iterator p = nodes();
		while (p.hasNext()) {
			SingleStep search = (SingleStep) p.next();
			if (!search.getTitle().equals("REF")) {
				continue;
			}

			for (Iterator it = search.outEdges(); it.hasNext();) {
				SingleStepRelation relation = (SingleStepRelation) it.next();
				// The relation type is compared ignoring case.
				if (relation.getType().equalsIgnoreCase(SingleStepRelation.INSTANCE_OF_TYPE)) {
					SingleStep temp = (SingleStep) relation.getTargetNode();

					// Once the title is copied, the node no longer counts as "REF" for removeRefs.
					search.setTitle(temp.getTitle());
					search.setSubplanOrder(temp.getSubplanOrder());
					search.setCompleteCondition(temp.getCompleteCondition());
					search.setAbortCondition(temp.getAbortCondition());

					search.setCyclic(temp.getCyclic());
					search.setCyclicalText(temp.getCyclicalText());
					search.setUserPerformed(temp.getUserPerformed());
					search.setIntensions(temp.getIntensions());

					for (Iterator childIt = temp.outEdges(); childIt.hasNext();) {
						SingleStepRelation childRelation = (SingleStepRelation) childIt.next();
						SingleStep child = (SingleStep) childRelation.getTargetNode();

						SingleStepRelation newRelation = (SingleStepRelation) addEdge(search, child);
						newRelation.setType(childRelation.getType());

						// Set only when a child is copied, so a target without children leaves the
						// flag as it was.
						search.setHasSubplans(true);
					}
				}
			}
		}
	}

	/**
	 * delete references in the graph.
	 */
	public void removeRefs() {
		// Replaces each "REF" node by its instance_of target. Incoming edges are redirected to the
		// target, other outgoing edges now start from the target, and the REF node is then
		// removed.
		Set deleteSet = new HashSet();
		Set addSet = new HashSet();

		Iterator p = nodes();
		while (p.hasNext()) {
			SingleStep search = (SingleStep) p.next();
			if (!search.getTitle().equals("REF")) {
				continue;
			}

			for (Iterator it = search.childEdges(); it.hasNext();) {
				SingleStepRelation relation = (SingleStepRelation) it.next();
				if (relation.getType().equalsIgnoreCase(SingleStepRelation.INSTANCE_OF_TYPE)) {
					SingleStep temp = (SingleStep) relation.getTargetNode();

					for (Iterator inIt = search.inEdges(); inIt.hasNext();) {
						SingleStepRelation in = (SingleStepRelation) inIt.next();

						((SingleStepRelation) addEdge(in.getSourceNode(), temp)).setType(in.getType());
					}

					for (Iterator inIt = search.outEdges(); inIt.hasNext();) {
						SingleStepRelation out = (SingleStepRelation) inIt.next();

						// Skipping the instance_of edge keeps the target from getting an edge to
						// itself.
						if (!out.equals(relation)) {
							((SingleStepRelation) addEdge(temp, out.getTargetNode())).setType(out.getType());
						}
					}

					deleteSet.add(search);
					// Only the first instance_of edge of a reference is resolved.
					break;
				}
			}
		}
		// remove the references only now: the node iterator must not change under the loop
		for (Iterator it = deleteSet.iterator(); it.hasNext();) {
			removeNode((SingleStep) it.next());
		}
	}
}
