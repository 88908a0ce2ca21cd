package sybevio.model;

import prefuse.data.tuple.TableEdge;

/**
 * SingleStepGraph Relation which represents an edge in the SingleStep Tree.
 */
public class SingleStepRelation extends TableEdge {
	/** TYPE. */
	public static final String TYPE = "relationType";
	/** PARENT_CHILD_TYPE. */
	public static final String PARENT_CHILD_TYPE = "Parent-Child";
	/** INSTANCE_OF_TYPE. */
	public static final String INSTANCE_OF_TYPE = "instance_of";
	/** HAS_SUCCESSOR. */
	public static final String HAS_SUCCESSOR = "has_successor";
	/** IS_THEN_BRANCH. */
	public static final String IS_THEN_BRANCH = "is_than_branch";
	/** IS_ELSE_BRANCH. */
	public static final String IS_ELSE_BRANCH = "is_else_branch";
	/** IS_END_BRANCH. */
	public static final String IS_END_BRANCH = "is_end_branch";

	@Override
	public String toString() {
		return null;
	}

	/**
	 * getType get the type of the edge.
	 * 
	 * @return type.
	 */
	public String getType() {
		// Reads the "relationType" column that SingleStepGraph adds to the edge table. It is null
		// until setType is called.
		return getString(TYPE);
	}

	/**
	 * setType.
	 * 
	 * @param type
	 *            of the edge.
	 */
	public void setType(final String type) {
		setString(TYPE, type);
	}

	/** @return is the edge a end branch relation */
	public boolean isEndBranchRelation() {
		// The constant receives equals, so an untyped edge yields false rather than throwing. The
		// other is-methods follow the same pattern.
		final String type = getType();
		return IS_END_BRANCH.equals(type);
	}

	/** @return is the edge a parent-child relation */
	public boolean isParentChildRelation() {
		final String type = getType();
		return PARENT_CHILD_TYPE.equals(type);
	}

	/** @return is the edge a instance-of relation */
	public boolean isInstanceOfRelation() {
		final String type = getType();
		return INSTANCE_OF_TYPE.equals(type);
	}

	/** @return does the source has the target as success plan */
	public boolean isHasSuccessor() {
		final String type = getType();
		return HAS_SUCCESSOR.equals(type);
	}

	/** @return is the edge a then branch relation */
	public boolean isThenBranch() {
		final String type = getType();
		return IS_THEN_BRANCH.equals(type);
	}

	/** @return is the edge a else branch relation */
	public boolean isElseBranch() {
		final String type = getType();
		return IS_ELSE_BRANCH.equals(type);
	}

}
