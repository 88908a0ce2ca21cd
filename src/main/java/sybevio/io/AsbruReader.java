/*
 * Builds a SingleStepGraph from an Asbru XML file by acting as the SAX content and error handler
 * for its own parser. readFromXMLFile resets the working stacks, parses the file, and then makes
 * two passes over the finished graph: one links placeholder plan-schema steps to the plans they
 * name, the other swaps ask parameters for their raw-data-def texts. While parsing, startElement
 * and endElement dispatch on each element's qualified name to handlers that share boolean context
 * flags and several stacks. Condition, assignment, intention and timing texts are built by
 * appending strings to the current step or to fields.
 */
package sybevio.io;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Asbru XML file with SAX and builds a <code>SingleStepGraph</code> from it.
 */
public class AsbruReader extends DefaultHandler {

	/**
	 * Writes debug messages when a then or else branch closes without having collected a step of
	 * its own.
	 */
	private final Logger log = Logger.getLogger(this.getClass());


	// Error message
	private static final String ERR_NO_FILENAME = "No Filename provided";
	// Well known Element/Attribute Names
	private static final String PLAN_ELEMENT_NAME = "plan";
	private static final String PLAN_ELEMENT_NAME_ATTR = "name";
	private static final String PLAN_ELEMENT_TITLE_ATTR = "title";
	private static final String PLAN_ACTIVATION_ELEMENT_NAME = "plan-activation";
	private static final String PLAN_SCHEMA_ELEMENT_NAME = "plan-schema";
	private static final String PLAN_SCHEMA_ELEMENT_NAME_ATTR = "name";
	private static final String SUBPLANS_ELEMENT_NAME = "subplans";
	private static final String USER_PERFORMED_ELEMENT_NAME = "user-performed";
	private static final String SUBPLAN_ELEMENT_TYPE_ATTR = "type";

	private static final String CYCLICAL_PLAN_ELEMENT_NAME = "cyclical-plan";

	// Condition elements
	private static final String COMPLETE_CONDITION_ELEMENT_NAME = "complete-condition";

	private static final String ABORT_CONDITION_ELEMENT_NAME = "abort-condition";
	
	private static final String CONSTRAINT_COMBINATION_ELEMENT_NAME = "constraint-combination";
	private static final String PARAMETER_PROPOSITION_ELEMENT_NAME = "parameter-proposition";
	private static final String VALUE_DESCRIBTION_ELEMENT_NAME = "value-description";
	private static final String NUMERICAL_CONSTANT_ELEMENT_NAME = "numerical-constant";
	
	
	//Instructions
	private static final String CONSTANT_REF_ELEMENT_NAME = "constant-ref";
	private static final String CONSTANT_REF_TYPE_ATTR = "name";

	private static final String OPERATION_ELEMENT_NAME = "operation";
	private static final String VARIABLE_REF_ELEMENT_NAME = "variable-ref";
	private static final String PARAMETER_DEF_ELEMENT_NAME = "parameter-def";
	private static final String RAW_DATA_DEF_ELEMENT_NAME = "raw-data-def";
	private static final String ON_ABORT_ELEMENT_NAME = "on-abort";
	
	//Intensions
	private static final String INTENSIONS_ELEMENT_NAME = "intentions";
	private static final String INTENSION_ELEMENT_NAME = "intention";
	private static final String IS_KNOWN_VARIABLE_ELEMENT_NAME = "is-known-variable";
	private static final String IS_KNOWN_VARIABLE_NAME_ATTR = "name";
	
	//Instruction elements 
	private static final String ASK_ELEMENT_NAME = "ask";
	private static final String IF_THEN_ELSE_ELEMENT_NAME = "if-then-else";
	private static final String SIMPLE_CONDITION_ELEMENT_NAME = "simple-condition";
	private static final String THEN_BRANCH_ELEMENT_NAME = "then-branch";
	private static final String ELSE_BRANCH_ELEMENT_NAME = "else-branch";
	private static final String VARIABLE_ASSIGNMENT_ELEMENT_NAME = "variable-assignment";
	private static final String COMPARISON_ELEMENT_NAME = "comparison";
	private static final String LEFT_HAND_SIDE_ELEMENT_NAME = "left-hand-side";
	private static final String RIGHT_HAND_SIDE_ELEMENT_NAME = "right-hand-side";
	private static final String PARAMETER_REF_ELEMENT_NAME = "parameter-ref";
	private static final String QUALITATIVE_CONSTANT_ELEMENT_NAME = "qualitative-constant";
	
	//repeat spec
	private static final String SET_OF_CYCLICAL_TIME_POINTS_ELEMENT_NAME = "set-of-cyclical-time-points";
	private static final String TIME_POINT_ELEMENT_NAME = "time-point";
	private static final String OFFSET_ELEMENT_NAME = "offset";
	private static final String FREQUENCY_ELEMENT_NAME = "frequency";
	private static final String NUMERICAL_CONSTANT_TYPE_ATTR_SCALE = "scale";
	private static final String NUMERICAL_CONSTANT_TYPE_ATTR_UNIT = "unit";
	private static final String REPEAT_SPECIFICATION_ELEMENT_NAME = "repeat-specification";
	private static final String RETRY_DELAY_ELEMENT_NAME = "retry-delay";
	private static final String RETRY_DELAY_TYPE_ATTR = "include-limit-value";
	private static final String MINIMUM_ELEMENT_NAME = "minimum";
	private static final String MAXIMUM_ELEMENT_NAME = "maximum";
	
	
	private static final String PARAMETER_DEF_NAME_ATTR = "name";
	private static final String RAW_DATA_DEF_USER_TEXT = "user-text";
	private static final String STRING_CONSTANT_ELEMENT_NAME = "string-constant";

	private static final String SIMPLE_CONDITION_COMBINATION_ELEMENT_NAME = "simple-condition-combination";
	private static final String SIMPLE_CONDITION_COMBINATION_TYPE_ATTR = "type";


	private static final String STRING_CONSTANT_TYPE_ATTR = "value";

	private static final String COMPARISON_ELEMENT_TYPE_ATTR = "type";

	private static final String QUALITATIVE_CONSTANT_TYPE_ATTR = "value";
	private static final String PARAMETER_REF_TYPE_ATTR = "name";
	
	private static final String VARIABLE_ASSIGNMENT_TYPE_ATTR = "variable";
	private static final String OPERATION_TYPE_ATTR = "operator";
	private static final String VARIABLE_REF_TYPE_ATTR = "name";
	
	private static final String INTENTION_VERB_ATTR = "verb";
	
	private static final String CONSTRAINT_COMBINATION_TYPE_ATTR = "type";
	private static final String PARAMETER_PROPOSITION_TYPE_ATTR = "parameter-name";
	
	private static final String VALUE_DESCRIBTION_TYPE_ATTR = "type";
	private static final String NUMERICAL_CONSTANT_TYPE_ATTR = "value";

	
	// Prefixes/Suffixes/Indicators
	private static final String REF_INDICATOR = "REF";

	// Misc. constants
	private static final String ERR_PLAN_NOT_FOUND = "Referenced plan can't be found";
	
	/**
	 * Attribute spellings of comparison and arithmetic operators. getValueDescribtion maps each of
	 * them to the matching symbol constant below, so the two groups must stay paired.
	 */
	public static final String GREATER_THAN_TEXT = "greater-than";
	public static final String LESS_THAN_TEXT = "less-than";
	public static final String LESS_OR_EQUAL_TEXT = "less-or-equal";
	public static final String GREATER_OR_EQUAL_TEXT = "greater-or-equal";
	public static final String EQUAL_TEXT = "equal";
	public static final String ADD_TEXT = "add";
	public static final String NOT_EQUAL_TEXT = "not-equal";
	public static final String SUBTRACT_TEXT = "subtract";
	public static final String MULTIPLY_TEXT = "multiply";
	public static final String DIVIDE_TEXT = "divide";
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN = "<";
	public static final String LESS_OR_EQUAL = "<=";
	public static final String GREATER_OR_EQUAL = ">=";
	public static final String NOT_EQUAL = "!=";
	public static final String EQUAL = "=";
	public static final String ADD = "+";
	public static final String SUBTRACT = "-";
	public static final String MULTIPLY = "*";
	public static final String DIVIDE = "/";
	
	
	/**
	 * Symbol of the last comparison seen inside a complete, abort or if condition, set by
	 * handleComparisonElementStart. It is appended right after the left-hand name when that
	 * condition's text is built.
	 */
	private String completeCombination;
	private String abortCombination;
	private String ifCombination;
	
	/**
	 * Joining word between condition terms, taken from the type attribute of the outer
	 * simple-condition-combination or of a constraint-combination. The nested field holds the type
	 * of an inner simple-condition-combination. Each is set to null when its element closes.
	 */
	private String simpleConditionCombination = "";
	private String nestedSimpleConditionCombination = "";
	/**
	 * Name of the most recent parameter-def. The raw-data-def that follows stores its user-text in
	 * definitionMap under this key.
	 */
	private String parameterDef = "";

	/**
	 * START text of a set-of-cyclical-time-points seen while a cyclic nested subplan is pending.
	 * The end of the repeat-specification writes it onto that subplan step.
	 */
	private String startstring = "";
	/**
	 * Intention text gathered across the intention elements of one intentions block. It is written
	 * to the current plan and reset to empty when the block closes.
	 */
	private String intension = "";
	private boolean inIntensions = false;
	private String intensionCombination = "";
	/**
	 * Maps parameter-def names to raw-data-def user-texts. It is read after parsing to replace ask
	 * parameters.
	 */
	private HashMap<String,String> definitionMap = null;
	
	/**
	 * Last step of the most recently closed then and else branch. The next step added to the main
	 * sequence (a plan-schema, if-then-else, ask or assignment) gets an end-branch edge from each,
	 * and the field is then cleared, so both branches rejoin at that step.
	 */
	private SingleStep lastThenElement = null;
	private SingleStep lastElseElement = null;

	// member variables
	private String xmlFilename = null;
	private SingleStepGraph plans;
	private SAXParserFactory spf = null;
	private SAXParser saxParser = null;
	/**
	 * planStack holds the enclosing plans, innermost on top, and new steps are created against the
	 * plan on top. Plans, including synthetic nested subplans, are pushed on entry and popped on
	 * exit.
	 */
	private Stack planStack = null;
	/**
	 * Step sequence of the current plan outside branches. Its top is the step the next one
	 * follows, or the if-then-else whose branches are being read.
	 */
	private Stack stepStack = null;
	/**
	 * Copies of stepStack and of the then/else stacks taken when an if-then-else opens inside a
	 * branch. endElement restores them when that inner if-then-else closes.
	 */
	private Stack nestedStepStack = null;
	/**
	 * One saved copy of stepStack for each open nested subplans element. It is restored when that
	 * element closes, so the outer sequence resumes after the subplan step.
	 */
	private Stack subplanStepStacks = null;
	private Stack nestedThenStepStack = null;
	private Stack nestedElseStepStack = null;
	/**
	 * Steps added so far inside the open then and else branch. The first step of a branch hangs
	 * off the if-then-else on stepStack, and later ones follow the top of these stacks.
	 */
	private Stack thenStepStack = null;
	private Stack elseStepStack = null;
	/**
	 * Operator symbols pushed by an operation inside a variable assignment. Each one is popped by
	 * the next operand written into the expression.
	 */
	private Stack assignmentStack = null;
	/**
	 * Width in characters after which plan titles are wrapped at the next blank.
	 */
	private static int maxString = 40;

	private int IfThenElseId = 0;
	/**
	 * Counter that names nested subplans Subplan0, Subplan1 and so on. It is incremented once per
	 * nested subplans element.
	 */
	private int nestedId = 0;

	// state variables
	private boolean planActivation = false;
	private boolean inSubplans = false;
	private boolean inCompleteCondition = false;
	private boolean inAbortCondition = false;
	private boolean inIfThenElse = false;
	private boolean inSimpleCondition = false;
	private boolean inAsk = false;
	private boolean inLeftSide = false;
	private boolean inRightSide = false;
	private boolean inThenBranch = false;
	private boolean inElseBranch = false;
	private boolean inVariableAssignment = false;
	private boolean inNestedSubplan = false;
	private boolean inSimpleConditionCombination = false;
	private boolean inNestedSimpleConditionCombination = false;
	private boolean inNestedIfthenElse = false;
	private boolean inNestedThenBranch = false;
	private boolean inNestedElseBranch = false;
	private boolean inOnAbort = false;
	private boolean inTimePoint = false;
	private boolean inOffset = false;
	private boolean inFrequency = false;
	private boolean inSetOfCyclicalTimePoints = false;
	private boolean inMinimum = false;
	private boolean inMaximum = false;
	private boolean inRepeatspec = false;
	/**
	 * nextIsCyclic records that a cyclical-plan appeared after steps of the current plan, so the
	 * next nested subplan becomes cyclic. That subplan then sets nextRepeatSpec, which sends the
	 * repeat-specification text to it on stepStack rather than to the plan on planStack.
	 */
	private boolean nextRepeatSpec = false;
	private boolean nextIsCyclic = false;
	private String next_repeat = ""; 
	/**
	 * Timing values kept as "constant unit" text, for example "8 h". They are filled by
	 * numerical-constant elements inside the matching time-point, offset, frequency, minimum or
	 * maximum element.
	 */
	private String offset = "0";
	private String frequency = "0";
	private String timepoint = "0";
	private String minimum = "0";
	private String maximum = "0";

	// constructors
	public AsbruReader() throws ParserConfigurationException, SAXException,
			IOException {
		// No file name is set here, so setXMLFilename must be called before readFromXMLFile, which
		// otherwise throws IOException.
		this(null, false);
	}

	public AsbruReader(String xmlFilename) throws ParserConfigurationException,
			SAXException, IOException {
		this(xmlFilename, false);
	}

	/**
	 * The validation flag is passed to the factory. With validation on, validity problems reach
	 * error() below, which rethrows them and stops the parse.
	 */
	public AsbruReader(String xmlFilename, boolean validation)
			throws ParserConfigurationException, SAXException, IOException {
		super();

		this.xmlFilename = xmlFilename;
		this.spf = SAXParserFactory.newInstance();
		this.spf.setValidating(validation);
		// do not resolve external general entities
		this.spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// One parser is built here and reused by every readFromXMLFile call of this reader.
		this.saxParser = this.spf.newSAXParser();
	}

	// get methods
	public SingleStepGraph readFromXMLFile() throws SAXException, IOException {
		// have the sax parser run through the xml file

		if (this.xmlFilename == null) {
			// A null name fails before any state is touched, so the graph from an earlier call
			// stays in plans.
			throw new IOException(ERR_NO_FILENAME);
		}

		// A file that does not exist ends in the same IOException as a null name, but only after
		// plans has been replaced by an empty graph.
		File xmlFile = new File(this.xmlFilename);
		
		this.plans = new SingleStepGraph();
		
		if (xmlFile.exists()) {
			XMLReader xmlReader = this.saxParser.getXMLReader();
			xmlReader.setContentHandler(this);
			xmlReader.setErrorHandler(this);
			// The stacks and the definition map are recreated on every call, so one reader can
			// parse several files in turn.
			this.planStack = new Stack();
			this.stepStack = new Stack();
			this.thenStepStack = new Stack();
			this.assignmentStack = new Stack();
			this.nestedStepStack = new Stack();
			this.subplanStepStacks = new Stack();
			this.elseStepStack = new Stack();
			this.nestedElseStepStack = new Stack();
			this.nestedThenStepStack = new Stack();
			this.definitionMap = new HashMap<String,String>();
			// XMLReader.parse takes the name as a system identifier. Parse errors propagate as
			// SAXException through the handler methods below, and then neither resolution pass
			// runs.
			xmlReader.parse(xmlFilename);
			// resolve the referenced plan-schemas
			resolvePlanReferences();
			// Both passes run only after the whole document is read, because a plan-schema may
			// name a plan that appears later in the file and a raw-data-def may follow the ask
			// that uses it.
			resolveParameterReferences();
			
			return this.plans;
		}
		throw new IOException(ERR_NO_FILENAME);
	}

	// helper methods
	private void resolvePlanReferences() {
		// plans is null only before the first read. Each node of the graph is handed to the
		// one-argument overload.
		if (plans != null) {
			Iterator planNodes = plans.nodes();
			while (planNodes.hasNext()) {
				resolvePlanReferences((SingleStep) planNodes.next());
			}
		}
	}
	
	/**
	 * Replaces the parameter of each step of type ask with the user-text stored for that parameter
	 * name. For example, an ask on "weight" takes the user-text of the parameter-def named
	 * "weight". Names without a definition keep their value.
	 */
	private void resolveParameterReferences(){
		String value;
		SingleStep currStep;
		Iterator it = plans.nodes();
		while (it.hasNext()){
			currStep = (SingleStep) it.next();
			if ("ask".equals(currStep.getType())){
				value = definitionMap.get(currStep.getAskParameter());
				if (value != null)
					currStep.setAskParmeter(value);
			}
		}
	}

	/**
	 * Only nodes flagged as having subplans are checked. A child qualifies when it has type
	 * planActivation, is reached by a Parent-Child edge and is titled REF, which is how
	 * handlePlanSchemaElementStart creates placeholders. An instance_of edge then links it to the
	 * plan of the same name. Unknown names are reported on standard error and the placeholder
	 * stays unlinked.
	 */
	private void resolvePlanReferences(SingleStep step) {
		SingleStep currPlan = null;
		SingleStep refPlan = null;
		SingleStep currPlanStep = null;

		if (step.getHasSubplans() ) {
			Iterator subplans;
			SingleStepRelation rel;
			subplans = step.childEdges();
			// each plan may have one or more plan-schemas as children
			while (subplans.hasNext()) {
				rel = (SingleStepRelation) subplans.next();
				currPlanStep = (SingleStep) (rel.getTargetNode());
				if ((currPlanStep.getType().equalsIgnoreCase("planActivation")) && (rel.getType().equals("Parent-Child")) && (currPlanStep.getTitle().equals(REF_INDICATOR))) {
					refPlan = plans.findPlan(currPlanStep.getName());
					if (refPlan != null) {
						// add a plan-activation from the currentPlan-Step to
						// the referenced plan
						plans.addPlanActivation(currPlanStep, refPlan, "instance_of");
					} else {
						System.err.println("AsbruFile:  " + ERR_PLAN_NOT_FOUND + " (" + currPlanStep.getName() + ")");
					}
				}
			}
		}
	}

	// element handlers

	private void handlePlanElementStart(String namespaceURI, String localName,
			String qName, Attributes attrs) {

		// Attribute names are matched ignoring case, and the last match wins. A missing name or
		// title stays null.
		String name = null;
		String title = null;

		// get the plan-id
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(PLAN_ELEMENT_NAME_ATTR)) {
				name = attrs.getValue(i);
			} else if (attrs.getQName(i).equalsIgnoreCase(
					PLAN_ELEMENT_TITLE_ATTR)) {
				title = attrs.getValue(i);
			}
		}
		
		// wrap long titles at the next blank after every maxString characters
		if (title != null && title.length() > maxString){
			int whitespc;
			for (int i=maxString; i < title.length(); i = whitespc + maxString){
				whitespc = title.indexOf(" ",i);
				if (whitespc != -1)
					title = title.substring(0,whitespc) + System.getProperty("line.separator") + title.substring(whitespc);					
				else
					break;
			}
		}

		// add a new plan to the graph
		SingleStep step = this.plans.addPlan(name, title);
		// New plans start non-cyclic, not user-performed and with subplan order 0. Later
		// cyclical-plan, user-performed and subplans elements override these values.
		step.setCyclic(false);
		step.setSubplanOrder(0);
		step.setUserPerformed(false);
		step.setType("plan");
		// maintain the plan-stack
		if (!planStack.empty()) {
			// store the child relation between parent and child plan
			plans.addPlanActivation((SingleStep) planStack.peek(), step,"Parent-Child");

			((SingleStep) planStack.peek()).setHasSubplans(true);
			// A plan nested in another plan becomes its Parent-Child child and also enters the
			// step sequence, so the next step is linked after it. A top-level plan goes only onto
			// planStack.
			stepStack.push(step);
		}
		planStack.push(step);// we must add this as the main-plan to the
								// plan-stack, either way
	}

	/**
	 * Clears the pending branch ends and the step sequence, so no step read afterward links back
	 * to this plan's last step.
	 */
	private void handlePlanElementEnd(String namespaceURI, String localName,
			String qName) {
		lastElseElement = null;
		lastThenElement = null;
		// pop the current-plan from the stack
		// so the parser doesn't assign sub-plans or other
		// plan-elements to it
		planStack.pop();
		stepStack.clear();
	}

	private void handlePlanActivationElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		// Only while this flag is set does a plan-schema create a step.
		planActivation = true;
	}

	/**
	 * Inside on-abort the flag is left as it is when a plan-activation closes.
	 */
	private void handlePlanActivationElementEnd(String namespaceURI,
			String localName, String qName) {
		if(!inOnAbort)
			planActivation = false;
	}

	/**
	 * A plan-schema inside a plan-activation and outside on-abort becomes a placeholder step named
	 * after the schema and titled REF, to be resolved after parsing. It is always a Parent-Child
	 * child of the current plan. Its place in the flow follows the same rules as ask and
	 * assignment steps.
	 */
	private void handlePlanSchemaElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		SingleStep step;
		String name = null;
		if(!inOnAbort){
			if(planActivation){
			// the plan-id
			for (int i = 0; i < attrs.getLength(); i++) {
	
				if (attrs.getQName(i).equalsIgnoreCase(
						PLAN_SCHEMA_ELEMENT_NAME_ATTR)) {
					name = attrs.getValue(i);
				}
			}
	
			// add a new plan to the graph - marked as REF
			// REFerences are resolved after parsing
			step = this.plans.addPlan(name,
					REF_INDICATOR);
	
			// Outside branches the step follows the previous step of the sequence. If there is
			// none, it is the plan's first step and the plan is marked as having subplans.
			if(!inThenBranch && !inElseBranch){
				if(!stepStack.empty()){
					// add the actual PlanActivation
					plans.addPlanActivation((SingleStep) planStack.peek(), step,
							"Parent-Child");
					step.setType("planActivation");
	
					plans.addAsSuccessor((SingleStep) stepStack.peek(), step);
				}
				else{
					// add the actual PlanActivation
					plans.addPlanActivation((SingleStep) planStack.peek(), step,
							"Parent-Child");
					step.setType("planActivation");
					
					((SingleStep) planStack.peek()).setHasSubplans(true);
				}
				if(lastThenElement != null){
					plans.addEndBranch(lastThenElement, step);
					lastThenElement = null;
				}
				if(lastElseElement != null){
					plans.addEndBranch(lastElseElement, step);
					lastElseElement = null;
				}
				stepStack.push(step);
			} else{
				// Else is tested before then, so if both flags were set the step would go into the
				// else branch.
				if(inElseBranch){
					// The first step of a branch is attached to the if-then-else on top of
					// stepStack. Later steps follow the previous step of the same branch.
					if(!elseStepStack.empty()){
						// add the actual PlanActivation
						plans.addPlanActivation((SingleStep) planStack.peek(),
								step, "Parent-Child");
						step.setType("planActivation");
						plans.addAsSuccessor((SingleStep) elseStepStack.peek(), step);
					}
					else{
						// add the actual PlanActivation
	
						plans.addPlanActivation((SingleStep) planStack.peek(), step,
								"Parent-Child");
						step.setType("planActivation");
						plans.addAsElseBranch((SingleStep) stepStack.peek(), step);
					}
					elseStepStack.push(step);
				} else	if(inThenBranch){
					if(!thenStepStack.empty()){
	
						// add the actual PlanActivation
	
						plans.addPlanActivation((SingleStep) planStack.peek(),
								step, "Parent-Child");
						step.setType("planActivation");
	
						plans.addAsSuccessor((SingleStep) thenStepStack.peek(), step);
					}
					else{
						// add the actual PlanActivation
	
						plans.addPlanActivation((SingleStep) planStack.peek(), step,
								"Parent-Child");
						step.setType("planActivation");
						plans.addAsThenBranch((SingleStep) stepStack.peek(), step);
					}
					thenStepStack.push(step);
	
				}
			}
		}
		}
		
	}

	/**
	 * The first subplans element of a plan stores its type attribute as the current plan's subplan
	 * order. A subplans element met while one is already open becomes a synthetic SubplanN step.
	 * That step is a Parent-Child child of the current plan and is then pushed onto planStack, so
	 * its contents attach to it.
	 */
	private void handleSubplansElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String subplanOrder = null;
		// get the subplan order
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i)
					.equalsIgnoreCase(SUBPLAN_ELEMENT_TYPE_ATTR)) {
				subplanOrder = attrs.getValue(i);
			}
		}
		// a subplans element inside another one becomes a nested plan of its own
		
		
		if (!this.inSubplans) {
			this.inSubplans = true;
			((SingleStep) planStack.peek()).setSubplanOrder(subplanOrder); 
		
		} else {
			if(!stepStack.empty()){
				this.inNestedSubplan = true;

				// nested subplans go as plans into the main-plan
				SingleStep step = this.plans.addPlan("Subplan" + this.nestedId, "subplan" + this.nestedId);
				step.setCyclic(false);
				// A cyclical-plan seen earlier makes this subplan cyclic and routes the coming
				// repeat-specification to it. The flag is consumed either way.
				if(nextIsCyclic){
					this.nextRepeatSpec = true;
					step.setCyclic(true);
										
				}
				nextIsCyclic = false;
				// add this plan as child
				plans.addPlanActivation((SingleStep) planStack.peek(), step,"Parent-Child");
				step.setType("planActivation");
				step.setSubplanOrder(subplanOrder);
				plans.addAsSuccessor((SingleStep) stepStack.peek(), step);
				stepStack.push(step);

				// The saved copy includes the new subplan step, so once the nested element closes,
				// the next step follows the subplan. Clearing afterwards lets the subplan's own
				// steps start a fresh sequence.
				this.subplanStepStacks.push(this.stepStack.clone());

				// push this to the plan-stack too
				planStack.push(step);
				
				stepStack.clear();
			}
			else{
				this.inNestedSubplan = true;

				// nested subplans go as plans into the main-plan
				SingleStep step = this.plans.addPlan("Subplan" + this.nestedId, "subplan" + this.nestedId);
				step.setCyclic(false);
				if(nextIsCyclic){
					step.setCyclic(true);
					this.nextRepeatSpec = true;
					
				}
				nextIsCyclic = false;
				// add this plan as child
				plans.addPlanActivation((SingleStep) planStack.peek(), step,"Parent-Child");
				step.setType("planActivation");
				((SingleStep) planStack.peek()).setHasSubplans(true);
				step.setSubplanOrder(subplanOrder);
				stepStack.push(step);

				this.subplanStepStacks.push(this.stepStack.clone());

				// push this to the plan-stack too
				planStack.push(step);
				
				stepStack.clear();
			}
			// Numbers the next nested subplan. For example, the third nested subplans element of a
			// file is named Subplan2.
			this.nestedId += 1;
		}
	}

	private void handleSubplansElementEnd(String namespaceURI,
			String localName, String qName) {
		// Closing a nested subplans element restores the outer plan and its saved sequence.
		// Nesting stays active while saved copies remain, so the close after the last nested one
		// leaves the top-level subplans.
		if (!this.inNestedSubplan) {
			// leave the top-level subplans
			this.inSubplans = false;
		} else {
			// pop this plan from the top
			// so any contents are added to one level higher plans
			// besides, this plan is finished
			planStack.pop();
			this.stepStack = (Stack)this.subplanStepStacks.pop();
			
			this.inNestedSubplan = !this.subplanStepStacks.empty();
		}
	}

	private void handleCyclicalPlanElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		// If no step has been read yet, the current plan itself is cyclic. Otherwise the flag
		// carries over to the next nested subplans element.
		if(stepStack.empty())
			((SingleStep) planStack.peek()).setCyclic(true);
		else
			nextIsCyclic = true;
	}

	/**
	 * The complete and abort flags decide which of the plan's two condition strings the
	 * proposition, constant and reference handlers append to.
	 */
	private void handleCompleteConditionElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
			inCompleteCondition = true;
	}

	private void handleCompleteConditionElementEnd(String namespaceURI,
			String localName, String qName) {
			inCompleteCondition=false;

	}
	
	private void handleAbortConditionElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
			inAbortCondition = true;
	}
	
	private void handleAbortConditionElementEnd(String namespaceURI,
			String localName, String qName) {
			inAbortCondition = false;
	}
	
	/**
	 * Inside a complete or abort condition the combination type becomes the joining word between
	 * terms. Inside intentions it is kept in a field of its own.
	 */
	private void handleConstraintCombinationElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String combination = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(
					CONSTRAINT_COMBINATION_TYPE_ATTR)) {
				combination = attrs.getValue(i);
			}
		}
		if(inCompleteCondition){
			simpleConditionCombination = combination;
		}
		else if(inAbortCondition){
			simpleConditionCombination = combination;
		}else if(inIntensions){
			intensionCombination = combination; 
		}
	}

	/**
	 * The first proposition sets the condition to the parameter name. Later ones append the
	 * joining word and the name, so "a" followed by parameter "b" with combination type T gives "a
	 * T b".
	 */
	private void handleParameterPropositionElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String parameterName = "";
		String conditionHistory;
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(
					PARAMETER_PROPOSITION_TYPE_ATTR)) {
				parameterName = attrs.getValue(i);
			}
		}
		if(inCompleteCondition){
			if(((SingleStep) planStack.peek()).getCompleteCondition() == null){
				((SingleStep) planStack.peek()).setCompleteCondition(parameterName);
			}
			else{
				conditionHistory = ((SingleStep) planStack.peek()).getCompleteCondition();
				((SingleStep) planStack.peek()).setCompleteCondition(conditionHistory+ " " + simpleConditionCombination + " " + parameterName);
			}
		}
		else if(inAbortCondition){
			if(((SingleStep) planStack.peek()).getAbortCondition() == null){
				((SingleStep) planStack.peek()).setAbortCondition(parameterName);
			}
			else{
				conditionHistory = ((SingleStep) planStack.peek()).getAbortCondition();
				((SingleStep) planStack.peek()).setAbortCondition(conditionHistory+ " " + simpleConditionCombination + " " + parameterName);
			}
		}
	}
	
	/**
	 * The type is turned into a symbol and appended directly. For example, "a" with type
	 * greater-than becomes "a>", and a following numerical constant 5 makes it "a>5".
	 */
	private void handleValueDescriptionElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String valueDescription = "";
		String conditionHistory;
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(
					VALUE_DESCRIBTION_TYPE_ATTR)) {
				valueDescription = getValueDescribtion(attrs.getValue(i));
			}
		}
		
		if(inCompleteCondition){
			conditionHistory = ((SingleStep) planStack.peek()).getCompleteCondition();
			((SingleStep) planStack.peek()).setCompleteCondition(conditionHistory + valueDescription);
		}
		else if(inAbortCondition){
			conditionHistory = ((SingleStep) planStack.peek()).getAbortCondition();
			((SingleStep) planStack.peek()).setAbortCondition(conditionHistory + valueDescription);
		}
	}
	
	/**
	 * The value goes to the first matching context in this order: complete condition, abort
	 * condition, assignment, cyclical time points, repeat specification. Only the last two also
	 * read the unit attribute.
	 */
	private void handleNumericalConstantElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String constant = "";
		String conditionHistory;
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(
					NUMERICAL_CONSTANT_TYPE_ATTR)) {
				constant = attrs.getValue(i);
			}
		}
		
		if(inCompleteCondition){
			conditionHistory = ((SingleStep) planStack.peek()).getCompleteCondition();
			((SingleStep) planStack.peek()).setCompleteCondition(conditionHistory + constant);
		}
		else if(inAbortCondition){
			conditionHistory = ((SingleStep) planStack.peek()).getAbortCondition();
			((SingleStep) planStack.peek()).setAbortCondition(conditionHistory + constant);
		} else if(inVariableAssignment){
			// Inside an assignment, the expression to extend belongs to the open then branch, the
			// open else branch, or else the main sequence.
			if(inThenBranch){
				String assignHistory = ((SingleStep)thenStepStack.peek()).getAssignExpression();
				((SingleStep)thenStepStack.peek()).setAssignExpression(assignHistory + " " + constant);
			}else if(inElseBranch){
				String assignHistory = ((SingleStep)elseStepStack.peek()).getAssignExpression();
				((SingleStep)elseStepStack.peek()).setAssignExpression(assignHistory + " " + constant);
			} else {
				String assignHistory = ((SingleStep)stepStack.peek()).getAssignExpression();
				((SingleStep)stepStack.peek()).setAssignExpression(assignHistory + " " + constant);
			}
		} else if(inSetOfCyclicalTimePoints){
			if(inTimePoint){
				String unit = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getQName(i).equalsIgnoreCase(
							NUMERICAL_CONSTANT_TYPE_ATTR_UNIT)) {
						unit = attrs.getValue(i);
					}
				}
				
				// For example, value 8 with unit "h" gives "8 h", and a missing unit leaves a
				// trailing blank, as in "8 ".
				timepoint = constant + " " + unit;
			}
			else if(inOffset){
				String unit = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getQName(i).equalsIgnoreCase(
							NUMERICAL_CONSTANT_TYPE_ATTR_UNIT)) {
						unit = attrs.getValue(i);
					}
				}
				offset = constant + " " + unit;
			}
			else if(inFrequency){
				String unit = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getQName(i).equalsIgnoreCase(
							NUMERICAL_CONSTANT_TYPE_ATTR_UNIT)) {
						unit = attrs.getValue(i);
					}
				}
				frequency = constant + " " + unit;
			}
		}else if(inRepeatspec){
			if(inMinimum){
				String unit = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getQName(i).equalsIgnoreCase(
							NUMERICAL_CONSTANT_TYPE_ATTR_UNIT)) {
						unit = attrs.getValue(i);
					}
				}
				minimum = constant + " " + unit;
			}
			else if (inMaximum){
	
				String unit = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getQName(i).equalsIgnoreCase(
							NUMERICAL_CONSTANT_TYPE_ATTR_UNIT)) {
						unit = attrs.getValue(i);
					}
				}
				maximum = constant + " " + unit;
			}
		}
	}
	
	/**
	 * Inside an assignment this opens a parenthesis and pushes the operator symbol for the next
	 * operand. Trace: "x =" becomes "x =(", then variable-ref a gives "x =( a+", numerical
	 * constant 1 gives "x =( a+ 1", and the operation's end gives "x =( a+ 1)".
	 */
	private void handleOperationElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String operator = "";
		
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(
					OPERATION_TYPE_ATTR)) {
				operator = attrs.getValue(i);
			}
		}
		
		// Operations outside assignments leave no trace, here and in handleOperationElementEnd.
		if(inVariableAssignment){
			operator = getValueDescribtion(operator);
			assignmentStack.push(operator);
			if(inThenBranch){
				String history = ((SingleStep)thenStepStack.peek()).getAssignExpression();
				((SingleStep)thenStepStack.peek()).setAssignExpression(history + "(");
			} else if(inElseBranch){
				String history = ((SingleStep)elseStepStack.peek()).getAssignExpression();
				((SingleStep)elseStepStack.peek()).setAssignExpression(history + "(");
			} else{
				String history = ((SingleStep)stepStack.peek()).getAssignExpression();
				((SingleStep)stepStack.peek()).setAssignExpression(history + "(");
			}
		}
	}

	/**
	 * Handles both a top-level if-then-else and one nested inside a branch. In both cases the new
	 * step is linked after the previous step of its sequence, or becomes the first step. It then
	 * receives any pending branch ends and is pushed onto stepStack, so its branches hang off it.
	 */
	private void handleIfThenElseElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		
		SingleStep step;
		if(!inIfThenElse){
			this.inIfThenElse = true;
			
			if(!stepStack.empty()){
				// add a new if-then-else step to the graph
				step = this.plans.addIfThenElse((SingleStep)planStack.peek());
				plans.addAsSuccessor((SingleStep)stepStack.peek(), step);
			}
			else{
				// add a new if-then-else step to the graph
				step = this.plans.addIfThenElse((SingleStep)planStack.peek());
				((SingleStep)planStack.peek()).setHasSubplans(true);
			}
			
			if(lastThenElement != null){
				plans.addEndBranch(lastThenElement, step);
				lastThenElement = null;
			}
			if(lastElseElement != null){
				plans.addEndBranch(lastElseElement, step);
				lastElseElement = null;
			}
			stepStack.push(step);
		} else {
			// Inside a branch, the outer stacks are saved, and the open branch's sequence becomes
			// the working stepStack, so the inner if-then-else follows the branch's last step.
			this.inNestedIfthenElse = true;
			
			this.nestedStepStack = (Stack)this.stepStack.clone();
			if(inThenBranch)
				this.stepStack = (Stack)this.thenStepStack.clone();
			this.nestedElseStepStack = (Stack)this.elseStepStack.clone();
			if(inElseBranch)
				this.stepStack = (Stack)this.elseStepStack.clone();
			this.nestedThenStepStack = (Stack)this.thenStepStack.clone();
			
			// Emptied so the inner if-then-else collects its own branches; the outer branch
			// contents come back from the saved copies when it closes.
			this.thenStepStack.clear();
			this.elseStepStack.clear();
			
			this.inIfThenElse = true;
		
			if(!stepStack.empty()){
				// add a new if-then-else step to the graph
				step = this.plans.addIfThenElse((SingleStep)planStack.peek());
				plans.addAsSuccessor((SingleStep)stepStack.peek(), step);
			}
			else{
				// add a new if-then-else step to the graph
				step = this.plans.addIfThenElse((SingleStep)planStack.peek());
				((SingleStep)planStack.peek()).setHasSubplans(true);
				// the first step of a branch hangs on the enclosing if-then-else
				if(inThenBranch)
					plans.addAsThenBranch((SingleStep)nestedStepStack.peek(), step);
				else if(inElseBranch)
					plans.addAsElseBranch((SingleStep)nestedStepStack.peek(), step);
			}
			
			if(lastThenElement != null){
				plans.addEndBranch(lastThenElement, step);
				lastThenElement = null;
			}
			if(lastElseElement != null){
				plans.addEndBranch(lastElseElement, step);
				lastElseElement = null;
			}
			stepStack.push(step);
			
			
		}
		
	}
	
	private void handleAskElementStart(String namespaceURI, String localName,
			String qName, Attributes attrs) {
		SingleStep step;
		// inAsk sends the following parameter-ref or string-constant to this step until the ask
		// element closes.
		this.inAsk = true;
		
		
		// Placement follows the same three cases as plan-schema and assignment steps: main
		// sequence, else branch, then branch.
		if(!inThenBranch && !inElseBranch){
			if(!stepStack.empty()){
				// add a new ask step to the graph
				step = this.plans.addAsk((SingleStep)planStack.peek());
				plans.addAsSuccessor((SingleStep)stepStack.peek(), step);
			}
			else{
				// add a new ask step to the graph
				step = this.plans.addAsk((SingleStep)planStack.peek());
				((SingleStep)planStack.peek()).setHasSubplans(true);
			}
			if(lastThenElement != null){
				plans.addEndBranch(lastThenElement, step);
				lastThenElement = null;
			}
			if(lastElseElement != null){
				plans.addEndBranch(lastElseElement, step);
				lastElseElement = null;
			}
			stepStack.push(step);
		}
		else{
			if(inElseBranch){
				if(!elseStepStack.empty()){
					step = this.plans.addAsk((SingleStep)planStack.peek());
					plans.addAsSuccessor((SingleStep)elseStepStack.peek(), step);
				}
				else{
					step = this.plans.addAsk((SingleStep)planStack.peek());
					plans.addAsElseBranch((SingleStep)stepStack.peek(), step);
				}
				elseStepStack.push(step);
			} else	if(inThenBranch){
				if(!thenStepStack.empty()){
					step = this.plans.addAsk((SingleStep)planStack.peek());
					plans.addAsSuccessor((SingleStep)thenStepStack.peek(), step);
				}
				else{
					step = this.plans.addAsk((SingleStep)planStack.peek());
					plans.addAsThenBranch((SingleStep)stepStack.peek(), step);
				}
				thenStepStack.push(step);
			}
		}
	}
	
	private void handleVariableAssignmentElementStart(String namespaceURI, String localName, String qName, Attributes attrs){
		this.inVariableAssignment = true;
		SingleStep step = new SingleStep();

		// Each path below replaces the initial new SingleStep with a step created in the graph
		// under the current plan.
		if(!inThenBranch && !inElseBranch){			
			if(!stepStack.empty()){
				step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
				plans.addAsSuccessor((SingleStep)stepStack.peek(), step);
			}
			else{
				step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
				((SingleStep)planStack.peek()).setHasSubplans(true);
			}
			
			if(lastThenElement != null){
				plans.addEndBranch(lastThenElement, step);
				lastThenElement = null;
			}
			if(lastElseElement != null){
				plans.addEndBranch(lastElseElement, step);
				lastElseElement = null;
			}
			
			stepStack.push(step);
		} else{
			if(inElseBranch){
				if(!elseStepStack.empty()){
					step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
					plans.addAsSuccessor((SingleStep)elseStepStack.peek(), step);
				}
				else{
					step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
					plans.addAsElseBranch((SingleStep)stepStack.peek(), step);
				}
				elseStepStack.push(step);
			} else	if(inThenBranch){
				if(!thenStepStack.empty()){
					step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
					plans.addAsSuccessor((SingleStep)thenStepStack.peek(), step);
				}
				else{
					step = this.plans.addVariableAssignment((SingleStep)planStack.peek());
					plans.addAsThenBranch((SingleStep)stepStack.peek(), step);
				}
				thenStepStack.push(step);
			}
		}
		
		String variable = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(VARIABLE_ASSIGNMENT_TYPE_ATTR)) {
				variable = attrs.getValue(i);
			}
		}
		
		// The expression starts as "variable =", and operand and operation handlers append the
		// rest, e.g. "x = 5" after a numerical constant 5.
		step.setAssignExpression(variable + " =");
	}
	
	private void handleParameterRefElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String name = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(PARAMETER_REF_TYPE_ATTR)) {
				name = attrs.getValue(i);
			}
		}
		
		// The context is chosen in this order: ask, intentions, abort condition, complete
		// condition, then if-then-else or assignment.
		if(this.inAsk){
			if(!inThenBranch && !inElseBranch){
				((SingleStep) stepStack.peek()).setAskParmeter(name);
			}else if(inElseBranch){
				((SingleStep) elseStepStack.peek()).setAskParmeter(name);
			}else if(inThenBranch){
				((SingleStep) thenStepStack.peek()).setAskParmeter(name);
			}	
		}else if (this.inIntensions){
			
				// Right after "verb (" the name is appended with no joining word. Otherwise the
				// joining word separates it from earlier terms. The comparison symbol follows the
				// name, e.g. "give (" plus dose and less-than becomes "give (dose&lt;".
				if(this.inLeftSide){
					String history = this.intension;
					String left = "";
					String comb = "";
					if(simpleConditionCombination != null)
						comb = simpleConditionCombination;
					if(history == null){
						left = name +  intensionCombination;
					}else if(history.endsWith("(")){
						left = history +  name + intensionCombination;
					} else {
						left = history + " " + comb + " " + name + intensionCombination;
					}
					
					this.intension = left;
				}
			
			
		}else if (this.inAbortCondition){
			if(this.inLeftSide){
				String history = ((SingleStep) planStack.peek()).getAbortCondition();
				String left = "";
				if(history == null){
					left = name +  abortCombination;
				}else if(history.equals("(")){
					left = history + name +  abortCombination;
				} else {
					left = history + " " + simpleConditionCombination + " " + name + abortCombination;
				}
				
				((SingleStep) planStack.peek()).setAbortCondition(left);
			}
		}else if(this.inCompleteCondition){
			if(this.inLeftSide){
				String history = ((SingleStep) planStack.peek()).getCompleteCondition();
				String left = "";
				if(history == null){
					left = name +  completeCombination;
				}else if(history.equals("(")){
					left = history + name +  completeCombination;
				} else {
					left = history + " " + simpleConditionCombination + " " + name + completeCombination;
				}
				
				((SingleStep) planStack.peek()).setCompleteCondition(left);
			}
		}else if(this.inIfThenElse || this.inVariableAssignment){
			// Left-hand names start or extend the if condition of the step on stepStack.
			// Right-hand names are appended directly after the comparison symbol.
			if(this.inLeftSide){
				String history = ((SingleStep) stepStack.peek()).getIfCondition();
				String left = "";
				if(history == null){
					left = name +  ifCombination;
				}else if(history.equals("(")){
					left = history + name +  ifCombination;
				} else if(!inNestedSimpleConditionCombination ){
					// While an inner combination is open its joining word is used instead of the
					// outer one. A line break separates the terms.
					left = history + " " + simpleConditionCombination + "\n" + name + ifCombination;
				} else {
					left = history + " " + nestedSimpleConditionCombination + "\n" + name + ifCombination;
				}
				
				((SingleStep) stepStack.peek()).setifCondition(left);
			}else if(this.inRightSide){
				((SingleStep) stepStack.peek()).setifCondition(((SingleStep) stepStack.peek()).getIfCondition() + name);
			} else if(this.inVariableAssignment){
				// Outside both sides, an assignment operand appends its name and then any pending
				// operator, so "x =(" with name a and operator + becomes "x =(a+".
				if(this.inThenBranch){
					String history = ((SingleStep)thenStepStack.peek()).getAssignExpression();
					((SingleStep)thenStepStack.peek()).setAssignExpression(history + name + (assignmentStack.empty() ? "" : assignmentStack.pop()));
				}else if(this.inElseBranch){
					String history = ((SingleStep)elseStepStack.peek()).getAssignExpression();
					((SingleStep)elseStepStack.peek()).setAssignExpression(history + name + (assignmentStack.empty() ? "" : assignmentStack.pop()));
				} else{
					String history = ((SingleStep)stepStack.peek()).getAssignExpression();
					((SingleStep)stepStack.peek()).setAssignExpression(history + name + (assignmentStack.empty() ? "" : assignmentStack.pop()));
				}
			}
		}
	}
	
	private void handleStringConstantElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String value = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(STRING_CONSTANT_TYPE_ATTR)) {
				value = attrs.getValue(i);
			}
		}
		// In an ask the literal becomes the ask parameter prefixed with "Ask ", so value "weight?"
		// gives "Ask weight?".
		if(this.inAsk){
			if(!inThenBranch && !inElseBranch){
				((SingleStep) stepStack.peek()).setAskParmeter("Ask "+value);
			}else if(inElseBranch){
				((SingleStep) elseStepStack.peek()).setAskParmeter("Ask "+value);
			}else if(inThenBranch){
				((SingleStep) thenStepStack.peek()).setAskParmeter("Ask "+value);
			}
		}else if(this.inIfThenElse){
			if(this.inLeftSide){
				((SingleStep) stepStack.peek()).setifCondition(((SingleStep) stepStack.peek()).getIfCondition() + value + ifCombination);
			}else if(this.inRightSide){
				((SingleStep) stepStack.peek()).setifCondition(((SingleStep) stepStack.peek()).getIfCondition() + value);
			} else if(this.inVariableAssignment){
				if(this.inThenBranch){
					String history = ((SingleStep)thenStepStack.peek()).getAssignExpression();
					((SingleStep)thenStepStack.peek()).setAssignExpression(history + value + assignmentStack.pop());
				}else if(this.inElseBranch){
					String history = ((SingleStep)elseStepStack.peek()).getAssignExpression();
					((SingleStep)elseStepStack.peek()).setAssignExpression(history + value + assignmentStack.pop());
				}
			}
		}
		
	}
	
	/**
	 * The comparison symbol is stored for the context that will use it. In intentions a less-than
	 * is escaped, so "<=" becomes "&lt;=".
	 */
	private void handleComparisonElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String type = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(COMPARISON_ELEMENT_TYPE_ATTR)) {
				type = attrs.getValue(i);
			}
		}
		if (inIfThenElse && inSimpleCondition) {
			ifCombination = getValueDescribtion(type);
		} else if (inAbortCondition) {
			abortCombination =getValueDescribtion(type); 
		} else if (inCompleteCondition) {
			completeCombination = getValueDescribtion(type);
		} else if (inIntensions) {
			// the intentions text is HTML: keep a less-than from being read as markup
			intensionCombination = String.valueOf(getValueDescribtion(type)).replace(LESS_THAN, "&lt;");
		}
	}
	
	/**
	 * In an if simple condition the constant completes the condition and also becomes the step's
	 * title. For example, "x = " plus "yes" gives both "x = yes".
	 */
	private void handleQualitativeConstantElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String constant = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(QUALITATIVE_CONSTANT_TYPE_ATTR)) {
				constant = attrs.getValue(i);
			}
		}
		
		String conditionHistory;
		
		if(inIfThenElse){
			
			if(inSimpleCondition){
				conditionHistory = ((SingleStep) stepStack.peek()).getIfCondition();
				((SingleStep) stepStack.peek()).setifCondition(conditionHistory + constant);
				((SingleStep) stepStack.peek()).setTitle(conditionHistory + constant);
			}
			
			if (inVariableAssignment){
				if(inThenBranch){
					String assignHistory = ((SingleStep)thenStepStack.peek()).getAssignExpression();
					((SingleStep)thenStepStack.peek()).setAssignExpression(assignHistory + " "+ constant);
				}else if(inElseBranch){
					String assignHistory = ((SingleStep)elseStepStack.peek()).getAssignExpression();
					((SingleStep)elseStepStack.peek()).setAssignExpression(assignHistory + " "+ constant);
				}else{
					String assignHistory = ((SingleStep)stepStack.peek()).getAssignExpression();
					((SingleStep)stepStack.peek()).setAssignExpression(assignHistory + " "+ constant);
				}
			}
		}else if(inVariableAssignment) {
			// Outside an if-then-else the constant is appended to the assignment at the top of the
			// main sequence.
			String assignHistory = ((SingleStep)stepStack.peek()).getAssignExpression();
			((SingleStep)stepStack.peek()).setAssignExpression(assignHistory + " "+ constant);

		}else if(inCompleteCondition){
			if(inRightSide){
				String history = ((SingleStep) planStack.peek()).getCompleteCondition();
				((SingleStep) planStack.peek()).setCompleteCondition(history + constant);
			}else{
			String history = ((SingleStep) planStack.peek()).getCompleteCondition();
			((SingleStep) planStack.peek()).setCompleteCondition(history + constant);
			}
		}else if(inAbortCondition){
			if(inRightSide){
				String history = ((SingleStep) planStack.peek()).getAbortCondition();
				((SingleStep) planStack.peek()).setAbortCondition(history + constant);
			} else{
				String history = ((SingleStep) planStack.peek()).getAbortCondition();
				((SingleStep) planStack.peek()).setAbortCondition(history + constant);
			}
		}else if(inIntensions){
			String intension = this.intension;
			this.intension = intension + constant;
		}
	}
	
	
	/**
	 * After a closed operation the pending operator is placed before the name, so "x =( a+ 1)"
	 * with variable y and operator * becomes "x =( a+ 1) *y". Otherwise the operator follows the
	 * name.
	 */
	private void handleVariableRefElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String name = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(VARIABLE_REF_TYPE_ATTR)) {
				name = attrs.getValue(i);
			}
		}
	
		if(inVariableAssignment){
			if(inThenBranch){
				String assignHistory = ((SingleStep)thenStepStack.peek()).getAssignExpression();
				if(assignHistory.endsWith(")")){
					((SingleStep)thenStepStack.peek()).setAssignExpression(assignHistory + " "+ assignmentStack.pop() + name);
				} else{
					((SingleStep)thenStepStack.peek()).setAssignExpression(assignHistory + " " + name + assignmentStack.pop() );
				}
			} else if(inElseBranch){
				String assignHistory = ((SingleStep)elseStepStack.peek()).getAssignExpression();
				if(assignHistory.endsWith(")")){
					((SingleStep)elseStepStack.peek()).setAssignExpression(assignHistory + " "+ assignmentStack.pop() + name);
				} else{
					((SingleStep)elseStepStack.peek()).setAssignExpression(assignHistory +  " " +name + assignmentStack.pop() );
				}
			} else {
				String assignHistory = ((SingleStep)stepStack.peek()).getAssignExpression();
				if(assignHistory.endsWith(")")){
					((SingleStep)stepStack.peek()).setAssignExpression(assignHistory + " " + assignmentStack.pop() + name);
				} else{
					((SingleStep)stepStack.peek()).setAssignExpression(assignHistory + " " + name + assignmentStack.pop());
				}
			}
		} else if(inSimpleCondition){
			// In an if simple condition the left-hand variable opens a new term "name = ". The
			// qualitative constant and the closing "?" are appended to it later.
			if(inIfThenElse){
				if(inLeftSide){
					String history = ((SingleStep) stepStack.peek()).getIfCondition();
					if(history == null){
						((SingleStep) stepStack.peek()).setifCondition(name + " = ");
					} else 
						((SingleStep) stepStack.peek()).setifCondition(history + " " + simpleConditionCombination + "\n" + name + " = ");
				}
			}
			else if(inAbortCondition){
				if(inLeftSide){
					String history = ((SingleStep) planStack.peek()).getAbortCondition();
					String left = "";
					if(history == null){
						left = name +  abortCombination;
					}else if(history.equals("(")){
						left = history + name +  abortCombination;
					} else {
						left = history + " " + simpleConditionCombination + " " + name + abortCombination;
					}
					
					((SingleStep) planStack.peek()).setAbortCondition(left);
				}
			} else if(inCompleteCondition){
				if(inLeftSide){
					String history = ((SingleStep) planStack.peek()).getCompleteCondition();
					String left = "";
					if(history == null){
						left = name +  completeCombination;
					}else if(history.equals("(")){
						left = history + name +  completeCombination;
					} else {
						left = history + " " + simpleConditionCombination + " " + name + completeCombination;
					}
					
					((SingleStep) planStack.peek()).setCompleteCondition(left);
				}
			}
		}
	}
	
	/**
	 * An outer combination only records its joining word. An inner one also opens a parenthesis in
	 * the if condition, which its end closes again.
	 */
	private void handleSimpleConditionCombinationElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String type = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(SIMPLE_CONDITION_COMBINATION_TYPE_ATTR)) {
				type = attrs.getValue(i);
			}
		}
		
		if(inSimpleConditionCombination){
			String history = ((SingleStep) stepStack.peek()).getIfCondition();
			if(history == null)
				((SingleStep) stepStack.peek()).setifCondition("(");
			else
				((SingleStep) stepStack.peek()).setifCondition(history + "(");
			
			inNestedSimpleConditionCombination = true;
			nestedSimpleConditionCombination = type;
		}else{
			inSimpleConditionCombination = true;
			simpleConditionCombination = type;
			}
	}

	
	
	private void handleConstantRefElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {
		String name = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(CONSTANT_REF_TYPE_ATTR)) {
				name = attrs.getValue(i);
			}
		}

		// In an assignment the constant name is appended after a blank. In conditions and
		// intentions it is appended only on the right-hand side.
		if(inVariableAssignment){
			if(inThenBranch){
				((SingleStep)thenStepStack.peek()).setAssignExpression(((SingleStep)thenStepStack.peek()).getAssignExpression()+ " " + name);
			}else if(inElseBranch){
				((SingleStep)elseStepStack.peek()).setAssignExpression(((SingleStep)elseStepStack.peek()).getAssignExpression()+ " " + name);
			}else{
				((SingleStep)stepStack.peek()).setAssignExpression(((SingleStep)stepStack.peek()).getAssignExpression()+ " " + name);
			}
		} else if (inAbortCondition){
			if(this.inRightSide){
				String history = ((SingleStep) planStack.peek()).getAbortCondition();
				((SingleStep) planStack.peek()).setAbortCondition(history + name);
			}
		} else if(inCompleteCondition){
			if(this.inRightSide){
				String history = ((SingleStep) planStack.peek()).getCompleteCondition();
				((SingleStep) planStack.peek()).setCompleteCondition(history + name);
			}
		}else if (inIntensions){
			if(inRightSide){
				String intension = this.intension;
				this.intension = intension + name;
			}
		}
	}
	
	
	private void handleParameterElementStart(String namespaceURI, String localName, String qName, Attributes attrs){
		String name = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(PARAMETER_DEF_NAME_ATTR)) {
				name = attrs.getValue(i);
			}
		}
		// Remembered so the raw-data-def that follows can store its text under this name.
		this.parameterDef = name;
	}
	
	private void handleIntensionElementStart(String namespaceURI, String localName, String qName, Attributes attrs){
		String verb = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(INTENTION_VERB_ATTR)) {
				verb = attrs.getValue(i);
			}
		}
		// The first intention starts the text as "verb (". Later ones start a new HTML paragraph,
		// so after "treat (a)" comes "<p>monitor (".
		if(intension.equals(""))
			this.intension = verb + " (";
		else{
			String intension = this.intension;
			this.intension = intension + "<p>" + verb + " (";
		}
	}
	
	private void handleRawDataElementStart(String namespaceURI, String localName, String qName, Attributes attrs){
		String usertext = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(RAW_DATA_DEF_USER_TEXT)) {
				usertext = attrs.getValue(i);
			}
		} 
		// A duplicate parameter name overwrites the earlier text.
		this.definitionMap.put(parameterDef, usertext);
	}
	
	private void handleIsKnownVariableElementStart(String namespaceURI, String localName, String qName, Attributes attrs){
		String name = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(IS_KNOWN_VARIABLE_NAME_ATTR)) {
				name = attrs.getValue(i);
			}
		} 
		// Inside a combination the known variable is joined with the combination word unless it
		// directly follows an opening parenthesis. Otherwise it is appended as is.
		if(this.inIntensions){
			if(this.inSimpleConditionCombination){
				if(intension.endsWith("(")){
					String intension = this.intension;
					this.intension = intension + name;
				}else{
					String intension = this.intension;
					this.intension = intension + " " + simpleConditionCombination + " " + name;
				}
			}else{
				String intension = this.intension;
				this.intension = intension + name;
			}
				
		}
	}
	
	
	
	private void handleUserPerformedElementStart(String namespaceURI,
			String localName, String qName, Attributes attrs) {

		// planStack is null only before the first read. The current plan is marked as performed by
		// the user.
		if (planStack != null) {
			((SingleStep) planStack.peek()).setUserPerformed(true);
		}
	}

	/**
	 * Nothing happens when a cyclical-plan closes; the state it set stays until a plan or subplan
	 * consumes it.
	 */
	private void handleCyclicalPlanElementEnd(String namespaceURI,
			String localName, String qName) {

	}
	
	private void handleOperationElementEnd(String namespaceURI, String localName, String qName){
		// only the operation of an assignment opened a parenthesis
		if(!inVariableAssignment)
			return;
		// Closes the parenthesis that handleOperationElementStart opened, on the same target step,
		// chosen by branch.
		if(!inThenBranch && !inElseBranch){
			String history = ((SingleStep)stepStack.peek()).getAssignExpression();
			((SingleStep)stepStack.peek()).setAssignExpression(history + ")" );
		} else if(inElseBranch){
			String history = ((SingleStep)elseStepStack.peek()).getAssignExpression();
			((SingleStep)elseStepStack.peek()).setAssignExpression(history + ")" );
		} else if(inThenBranch){
			String history = ((SingleStep)thenStepStack.peek()).getAssignExpression();
			((SingleStep)thenStepStack.peek()).setAssignExpression(history + ")" );
		}
	}
	
	private void handleSetOfCyclicalTimePointsElementEnd(String namespaceURI, String localName, String qName){
		// For example, frequency "8 h" and time point "0 h" give "START: every 8 h from 0 h".
		String Start = "START: every "+ frequency + " from " + timepoint;
		// While a cyclic nested subplan is pending the text is held in startstring; otherwise it
		// becomes the current plan's cyclical text.
		if(nextIsCyclic){
			startstring = Start;
		}else{
			((SingleStep) planStack.peek()).setCyclicalText(Start);
		}
		
	}
	
	private void handleRepeatSpecificationElementEnd(String namespaceURI, String localName, String qName){
	
		String repeat="";
		String history = "";
		if(!nextRepeatSpec)
			history = ((SingleStep) planStack.peek()).getCyclicalText();
		else
			history = ((SingleStep) stepStack.peek()).getCyclicalText();
		
		// Equal limits give one line, e.g. "REPEAT: retry delay 5 min". Different limits list MIN
		// and MAX on two lines.
		if(minimum.equalsIgnoreCase(maximum)){
			repeat = "REPEAT: retry delay "+ minimum;
		} else{
			repeat = "REPEAT: retry delay MIN " + minimum + "\n" + "                                    MAX " + maximum;
		}	
		// For a plan the repeat line is added below its existing cyclical text. For a cyclic
		// nested subplan it follows the held START text.
		if(!nextRepeatSpec)
			((SingleStep) planStack.peek()).setCyclicalText(history + "\n" +  repeat );
		else
			((SingleStep) stepStack.peek()).setCyclicalText(startstring + "\n" +  repeat );
		
		// Resets the pending-subplan state so the next repeat-specification goes to the plan
		// again.
		nextIsCyclic = false;
		nextRepeatSpec = false;
		startstring = "";
	}
	
	private void handleSimpleConditionElementEnd(String namespaceURI, String localName, String qName){
		// Marks the end of an if condition with "?". For example, "x = yes" becomes "x = yes?".
		if(inIfThenElse && !stepStack.empty())
			((SingleStep) stepStack.peek()).setifCondition(((SingleStep) stepStack.peek()).getIfCondition() + "?");

	}
	
	
	// overridden parent-class methods
	public void fatalError(SAXParseException ex) throws SAXParseException {
		// Error, fatal error and warning all print the file name and rethrow, so even a warning
		// stops the parse and leaves readFromXMLFile with a SAXException.
		System.err.println("AsbruFile - fatal error while parsing:  " + this.xmlFilename );
		throw (ex);
	}

	public void error(SAXParseException ex) throws SAXParseException {
		System.err.println("AsbruFile - error while parsing:  " + this.xmlFilename );
		throw (ex);
	}

	public void warning(SAXParseException ex) throws SAXParseException {
		System.err.println("AsbruFile - warning while parsing:  " + this.xmlFilename );
		throw (ex);
	}

	public void startDocument() {
	}

	/**
	 * The qualified name is compared ignoring case, and the first matching branch handles the
	 * element. Elements that are not listed leave no trace.
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) {

		if (qName.equalsIgnoreCase(PLAN_ELEMENT_NAME)) {// Start of a new plan
			handlePlanElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(PLAN_ACTIVATION_ELEMENT_NAME)) {// Start
																			// of
																			// a
																			// new
																			// plan-activation
			handlePlanActivationElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(PARAMETER_DEF_ELEMENT_NAME)) {//new parameter
			handleParameterElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(RAW_DATA_DEF_ELEMENT_NAME)) {//new definition
			handleRawDataElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(PLAN_SCHEMA_ELEMENT_NAME)) { // References
			// every
			// definition
			// originated
			// by a
			// <plan-schema>...</plan-schema>
			// will be flagged to be resolved after parsing
			handlePlanSchemaElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(SUBPLANS_ELEMENT_NAME)) { // Start
																		// of a
																		// sub-plans-tag
			handleSubplansElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(CYCLICAL_PLAN_ELEMENT_NAME)) { // set
																			// to
																			// "cyclical-plan"
			handleCyclicalPlanElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(COMPLETE_CONDITION_ELEMENT_NAME)) {// Everything
																				// below
																				// Complete-Condition
																				// get's
																				// parsed
			// to put the complete-condition together
			handleCompleteConditionElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(USER_PERFORMED_ELEMENT_NAME)) { // user-performed
																			// tag
			handleUserPerformedElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(ON_ABORT_ELEMENT_NAME)) {// plan-schemas in on-abort
																   // are ignored.
			inOnAbort = true;
		} else if (qName.equalsIgnoreCase(ABORT_CONDITION_ELEMENT_NAME)) {
			handleAbortConditionElementStart(namespaceURI, localName, qName,
					attrs);
		}else if (qName.equalsIgnoreCase(CONSTRAINT_COMBINATION_ELEMENT_NAME)){
			handleConstraintCombinationElementStart(namespaceURI, localName, qName,
					attrs);
		}else if (qName.equalsIgnoreCase(PARAMETER_PROPOSITION_ELEMENT_NAME)){
			handleParameterPropositionElementStart(namespaceURI, localName, qName,
					attrs);
		}else  if (qName.equalsIgnoreCase(VALUE_DESCRIBTION_ELEMENT_NAME)){
			handleValueDescriptionElementStart(namespaceURI, localName, qName,
					attrs);
		}else  if (qName.equalsIgnoreCase(NUMERICAL_CONSTANT_ELEMENT_NAME)){
			handleNumericalConstantElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(IF_THEN_ELSE_ELEMENT_NAME)) {
			handleIfThenElseElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(SIMPLE_CONDITION_ELEMENT_NAME)) {
			// The simple-condition, left-hand, right-hand, branch and timing flags only mark
			// context, and the matching endElement branches reset them.
			inSimpleCondition=true;
		} else if (qName.equalsIgnoreCase(COMPARISON_ELEMENT_NAME)) {
			handleComparisonElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(ASK_ELEMENT_NAME)) {
			handleAskElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(PARAMETER_REF_ELEMENT_NAME)) {
			handleParameterRefElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(LEFT_HAND_SIDE_ELEMENT_NAME)) {
			inLeftSide = true;
		} else if (qName.equalsIgnoreCase(RIGHT_HAND_SIDE_ELEMENT_NAME)) {
			inRightSide = true;
		} else if (qName.equalsIgnoreCase(QUALITATIVE_CONSTANT_ELEMENT_NAME)) {
			handleQualitativeConstantElementStart(namespaceURI, localName, qName,
					attrs);
		} else if (qName.equalsIgnoreCase(THEN_BRANCH_ELEMENT_NAME)) {
			inThenBranch = true;
		} else if (qName.equalsIgnoreCase(ELSE_BRANCH_ELEMENT_NAME)) {			
			inElseBranch = true;
		} else if (qName.equalsIgnoreCase(VARIABLE_ASSIGNMENT_ELEMENT_NAME)) {
			handleVariableAssignmentElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(OPERATION_ELEMENT_NAME)){
			handleOperationElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(VARIABLE_REF_ELEMENT_NAME)){
			handleVariableRefElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(TIME_POINT_ELEMENT_NAME)){
			inTimePoint = true;
		} else if (qName.equalsIgnoreCase(OFFSET_ELEMENT_NAME)){
			inOffset = true;
		} else if (qName.equalsIgnoreCase(FREQUENCY_ELEMENT_NAME)){
			inFrequency = true;
		} else if (qName.equalsIgnoreCase(SET_OF_CYCLICAL_TIME_POINTS_ELEMENT_NAME)){
			inSetOfCyclicalTimePoints = true;
		} else if (qName.equalsIgnoreCase(REPEAT_SPECIFICATION_ELEMENT_NAME)){
			inRepeatspec = true;
		} else if (qName.equalsIgnoreCase(MINIMUM_ELEMENT_NAME)){
			inMinimum = true;
		} else if (qName.equalsIgnoreCase(MAXIMUM_ELEMENT_NAME)){
			inMaximum = true;
		} else if (qName.equalsIgnoreCase(STRING_CONSTANT_ELEMENT_NAME)){
			handleStringConstantElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(SIMPLE_CONDITION_COMBINATION_ELEMENT_NAME)){			
			handleSimpleConditionCombinationElementStart(namespaceURI, localName,
					qName, attrs);
		} else if (qName.equalsIgnoreCase(CONSTANT_REF_ELEMENT_NAME)){			
			handleConstantRefElementStart(namespaceURI, localName,
					qName, attrs);
		} else if (qName.equalsIgnoreCase(INTENSIONS_ELEMENT_NAME)){			
			// Until intentions closes, comparisons, combinations and references are routed into
			// the intention text.
			this.inIntensions = true;
		} else if (qName.equalsIgnoreCase(INTENSION_ELEMENT_NAME)){			
			handleIntensionElementStart(namespaceURI, localName, qName, attrs);
		} else if (qName.equalsIgnoreCase(IS_KNOWN_VARIABLE_ELEMENT_NAME)){			
			handleIsKnownVariableElementStart(namespaceURI, localName, qName, attrs);
		}
	}
	
	

	/**
	 * Element text is ignored: every value the reader uses comes from attributes.
	 */
	public void characters(char[] ch, int start, int length) {
	}

	/**
	 * The qualified name is compared ignoring case, and each close undoes the context set by its
	 * start or finishes the text it was building.
	 */
	public void endElement(String namespaceURI, String localName, String qName) {

		if (qName.equalsIgnoreCase(PLAN_ELEMENT_NAME)) {// End of a plan
			handlePlanElementEnd(namespaceURI, localName, qName);
		} else if (qName.equalsIgnoreCase(PLAN_ACTIVATION_ELEMENT_NAME)) {// End
																			// of
																			// a
																			// plan-activation
			handlePlanActivationElementEnd(namespaceURI, localName, qName);
		} else if (qName.equalsIgnoreCase(CYCLICAL_PLAN_ELEMENT_NAME)) { // end
																			// of
																			// "cyclical-plan"
			handleCyclicalPlanElementEnd(namespaceURI, localName, qName);
		} else if (qName.equalsIgnoreCase(SUBPLANS_ELEMENT_NAME)) {
			handleSubplansElementEnd(namespaceURI, localName, qName);
		} else if (qName.equalsIgnoreCase(COMPLETE_CONDITION_ELEMENT_NAME)) {
			handleCompleteConditionElementEnd(namespaceURI, localName, qName);
		} else if(qName.equalsIgnoreCase(ABORT_CONDITION_ELEMENT_NAME)) {
			handleAbortConditionElementEnd(namespaceURI, localName, qName);
		} else if(qName.equalsIgnoreCase(IF_THEN_ELSE_ELEMENT_NAME)) {
			// An inner if-then-else restores the stacks saved when it opened, and the outer one
			// stays active. Only a top-level close clears inIfThenElse.
			if (!this.inNestedIfthenElse)
				this.inIfThenElse = false;
			else {
				this.inNestedIfthenElse = false;
				stepStack = (Stack) this.nestedStepStack.clone();
				elseStepStack = (Stack) this.nestedElseStepStack.clone();
				thenStepStack = (Stack) this.nestedThenStepStack.clone();
			}
		} else if(qName.equalsIgnoreCase(SIMPLE_CONDITION_ELEMENT_NAME)) {			
			handleSimpleConditionElementEnd(namespaceURI, localName, qName);
			inSimpleCondition=false;
			
		} else if(qName.equalsIgnoreCase(ASK_ELEMENT_NAME)) {			
			this.inAsk = false;
		} else if (qName.equalsIgnoreCase(LEFT_HAND_SIDE_ELEMENT_NAME)) {
			inLeftSide = false;
		}else if (qName.equalsIgnoreCase(ON_ABORT_ELEMENT_NAME)) {
			inOnAbort = false;
		} else if (qName.equalsIgnoreCase(RIGHT_HAND_SIDE_ELEMENT_NAME)) {
			inRightSide = false;
		} else if (qName.equalsIgnoreCase(THEN_BRANCH_ELEMENT_NAME)) {
			if(!this.inNestedIfthenElse){
				// At top level the first recorded branch end is kept until a following step
				// consumes it. Inside an inner if-then-else the latest then step always replaces
				// it.
				if(lastThenElement == null){
					if(thenStepStack.empty())
						log.debug("then Stack empty " + stepStack.peek());
					else
						lastThenElement = (SingleStep)thenStepStack.peek();
				}
			} else {
				if(thenStepStack.empty())
					log.debug("then Stack empty " + stepStack.peek());
				else
					lastThenElement = (SingleStep)thenStepStack.peek();
			}
			
			// The then stack is emptied so the else branch and later if-then-else elements start
			// without its steps.
			inThenBranch = false;	
			thenStepStack.clear();
		} else if (qName.equalsIgnoreCase(ELSE_BRANCH_ELEMENT_NAME)) {						
			// The last else step becomes the pending branch end that the next main-sequence step
			// joins.
			if(elseStepStack.empty())
				log.debug("else Stack empty " + stepStack.peek());
			else
				lastElseElement = (SingleStep)elseStepStack.peek();
			inElseBranch = false;
			elseStepStack.clear();
		} else if (qName.equalsIgnoreCase(ELSE_BRANCH_ELEMENT_NAME)) {
			inElseBranch = false;
			elseStepStack.clear();
		} else if (qName.equalsIgnoreCase(VARIABLE_ASSIGNMENT_ELEMENT_NAME)) {
			inVariableAssignment = false;
		} else if (qName.equalsIgnoreCase(OPERATION_ELEMENT_NAME)){
			handleOperationElementEnd(namespaceURI, localName, qName);
		} else if (qName.equalsIgnoreCase(TIME_POINT_ELEMENT_NAME)){
			inTimePoint= false;
		} else if (qName.equalsIgnoreCase(OFFSET_ELEMENT_NAME)){
			inOffset= false;
		} else if (qName.equalsIgnoreCase(FREQUENCY_ELEMENT_NAME)){
			inFrequency= false;
		} else if (qName.equalsIgnoreCase(SET_OF_CYCLICAL_TIME_POINTS_ELEMENT_NAME)){
			handleSetOfCyclicalTimePointsElementEnd(namespaceURI, localName, qName);
			inSetOfCyclicalTimePoints = false;
		} else if (qName.equalsIgnoreCase(REPEAT_SPECIFICATION_ELEMENT_NAME)){
			handleRepeatSpecificationElementEnd(namespaceURI, localName, qName);
			inRepeatspec = false;
		} else if (qName.equalsIgnoreCase(MINIMUM_ELEMENT_NAME)){
			inMinimum = false;
		} else if (qName.equalsIgnoreCase(MAXIMUM_ELEMENT_NAME)){
			inMaximum = false;
		} else if (qName.equalsIgnoreCase(SIMPLE_CONDITION_COMBINATION_ELEMENT_NAME)){
			// Closing an inner combination appends ")" to the if condition. Closing the outer one
			// ends the combination context.
			if(inNestedSimpleConditionCombination){
				inNestedSimpleConditionCombination = false;
				nestedSimpleConditionCombination = null;
				String history = ((SingleStep) stepStack.peek()).getIfCondition();
				((SingleStep) stepStack.peek()).setifCondition(history + ")");
			} else{
				inSimpleConditionCombination = false;
				simpleConditionCombination = null;
			}
		} else if (qName.equalsIgnoreCase(INTENSION_ELEMENT_NAME)){
			// Closes the parenthesis opened by handleIntensionElementStart, so "treat (a" becomes
			// "treat (a)".
			String intension = this.intension;
			this.intension = intension + ")";
		} else if (qName.equalsIgnoreCase(INTENSIONS_ELEMENT_NAME)){
			// Stores the collected text on the current plan as HTML, e.g. "<html>Intensions: treat
			// (a)</html>", and starts the next block empty.
			this.inIntensions = false;
			((SingleStep)this.planStack.peek()).setIntensions("<html>Intensions: " + this.intension + "</html>");
			this.intension = "";
		}
			
	}

	public void endDocument() {
	}

	// set methods

	/**
	 * Sets the xmlFilename to use.
	 * 
	 * @param xmlFilename
	 *            String: to use
	 */
	public void setXMLFilename(String xmlFilename) {
		// The new name takes effect on the next readFromXMLFile call.
		this.xmlFilename = xmlFilename;
	}

	/**
	 * Returns the xmlFilename used.
	 * 
	 * @return String: the xmlFilename used
	 */
	public String getXMLFilename() {
		return this.xmlFilename;
	}

	/**
	 * Case-insensitive lookup from attribute text to symbol, e.g. "Greater-Than" gives ">". Any
	 * other text yields null.
	 */
	public static String getValueDescribtion(String text){
		if(text.equalsIgnoreCase(GREATER_THAN_TEXT))
			return GREATER_THAN;
		if(text.equalsIgnoreCase(LESS_OR_EQUAL_TEXT))
			return LESS_OR_EQUAL;
		if(text.equalsIgnoreCase(GREATER_OR_EQUAL_TEXT))
			return GREATER_OR_EQUAL;
		if(text.equalsIgnoreCase(EQUAL_TEXT))
			return EQUAL;
		if(text.equalsIgnoreCase(LESS_THAN_TEXT))
			return LESS_THAN;
		if(text.equalsIgnoreCase(ADD_TEXT))
			return ADD;
		if(text.equalsIgnoreCase(SUBTRACT_TEXT))
			return SUBTRACT;
		if (text.equalsIgnoreCase(MULTIPLY_TEXT))
			return MULTIPLY;
		if (text.equalsIgnoreCase(DIVIDE_TEXT))
			return DIVIDE;
		if(text.equalsIgnoreCase(NOT_EQUAL_TEXT))
			return NOT_EQUAL;
		return null;
	}
	
}
