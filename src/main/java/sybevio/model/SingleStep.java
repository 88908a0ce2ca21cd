/*
 * Wraps one row of a prefuse node table as a plan step, reading and writing each property through
 * a named column. Start and end dates are never stored as null: unset values become
 * DateUtil.NULL_DATE. Each write of a start or end bound also recomputes the derived realStart or
 * realEnd column, so those two follow the current bounds. Durations are plain long columns, and
 * the timing code treats values at or below zero as unset. Two steps are equal when they wrap the
 * same row.
 */
package sybevio.model;

import at.ac.tuwien.cs.timevis.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;

import prefuse.data.tuple.TableNode;

public class SingleStep extends TableNode {
    /**
     * Names of the table columns the accessors read and write.
     */
    public static final String PLANID = "planId";
    public static final String NAME = "name";
    public static final String TITLE = "title";
	public static final String ABORTCONDITION = "abortCondition";
	public static final String COMPLETECONDITION = "completeCondition";
	public static final String SUBPLANORDER = "subplanOrder";	
	public static final String HASSUBPLANS = "hasSubplans";
	public static final String INTENSIONS = "intensions";
	public static final String TYPE = "type";
	
	public static final String PLANACTIVATION = "planActivation";
	public static final String PLAN = "plan";
	public static final String ASK = "ask";
	public static final String IFTHENELSE = "ifThenElse";
	public static final String VARIABLEASSIGNMENT = "variableAssignment";	

	public static final String CYCLICALTEXT = "cyctext";	

	public static final String USER_PERFORMED = "user_performed";

	public static final String ASKPARAMETER = "askParmeter";

	public static final String CYCLIC = "cyclic";

	public static final String IFCONDITION = "ifcondition";
	
	public static final String ASSIGNEXPRESSION = "assignexpression";
	
	public static final String VARIABLE = "variable";	
	

	
	/**
	 * Text forms accepted by setSubplanOrder(String), each mapped to the int code below.
	 */
	public static final String SEQUENTIALLY_TEXT = "sequentially";
	public static final String PARALLEL_TEXT = "parallel";
	public static final String ANY_ORDER_TEXT = "any-order";
	public static final String UNORDERED_TEXT = "unordered";	
	
	/**
	 * Codes held in the subplanOrder column.
	 */
	public static final int SEQUENTIALLY = 1;
	public static final int PARALLEL = 2;
	public static final int ANY_ORDER = 3;
	public static final int UNORDERED = 4;	
	
	/**
	 * Columns for the planned bounds; realStart and realEnd are derived from them and written only
	 * by the bound setters.
	 */
	public static final String EARLIEST_START = "earliestStart";
	public static final String LATEST_START = "latestStart";
	public static final String EARLIEST_END = "earliestEnd";
	public static final String LATEST_END = "latestEnd";
	
	public static final String REAL_START = "realStart";
	public static final String REAL_END = "realEnd";
	
	/**
	 * Durations in milliseconds, as ActivityProcessor derives them from date differences; -1 marks
	 * a dropped value.
	 */
	public static final String MINIMUM_DURATION = "minimumDuration";
	public static final String MAXIMUM_DURATION = "maximumDuration";
	
	/**
	 * Starts of the minimum and maximum duration windows.
	 */
	public static final String MIN_START = "minStart";
	public static final String MAX_START = "maxStart";
	
    
    public String getName() {
        return getString(NAME);
    }
 
    public void setName(String name) {
        setString(NAME, name);
    }
    
    public String getId() {
        return getString(PLANID);
    }
 
    public void setId(String id) {
        setString(PLANID, id);
    }    
	

	public void setIntensions(String intensions) {
		setString(INTENSIONS, intensions);		
	}
	
	public String getIntensions() {
		return getString(INTENSIONS);		
	}

	public boolean getUserPerformed() {
		return getBoolean(USER_PERFORMED);		
	}
	
	/**
	 * Unboxes the argument, so a null Boolean throws NullPointerException.
	 */
	public void setUserPerformed(Boolean uperf) {
		setBoolean(USER_PERFORMED,uperf.booleanValue());		
	}
	
	public String getType() {
		return getString(TYPE);
	}
	
	public void setType(String name) {
		setString(TYPE,name);
	}
	
	public String getCyclicalText() {
		return getString(CYCLICALTEXT);
	}
	
	public void setCyclicalText(String name) {
		setString(CYCLICALTEXT,name);
	}	
	
	public String getIfCondition() {
		return getString(IFCONDITION);		
	}
	
	public void setifCondition(String name) {
		setString(IFCONDITION,name);		
	}	
	
	public String getAskParameter() {
		return getString(ASKPARAMETER);		
	}
	
	public void setAskParmeter(String name) {
		setString(ASKPARAMETER,name);		
	}
	
	public String getAssignExpression() {
		return getString(ASSIGNEXPRESSION);		
	}
	
	public void setAssignExpression(String name) {
		setString(ASSIGNEXPRESSION,name);		
	}	
	
	public boolean getCyclic() {
		return getBoolean(CYCLIC);				
	}
	
	public void setCyclic(boolean cyclic) {
		setBoolean(CYCLIC,cyclic);
	}	
	
	public String getVariable() {
		return getString(VARIABLE);		
	}
	
	public void setVariable(String name) {
		setString(VARIABLE,name);		
	}
	

	public String getTitle() {
	    return getString(TITLE);
	}

	public void setTitle(String name) {
	    setString(TITLE, name);
	}
	
	
	public String getAbortCondition() {
	    return getString(ABORTCONDITION);
	}

	public void setAbortCondition(String name) {
	    setString(ABORTCONDITION, name);
	}
	
	public String getCompleteCondition() {
	    return getString(COMPLETECONDITION);
	}

	public void setCompleteCondition(String name) {
	    setString(COMPLETECONDITION, name);
	}	
		
	public int getSubplanOrder() {
	    return getInt(SUBPLANORDER);
	}
	
	public void setSubplanOrder(int order) {
	    setInt(SUBPLANORDER,order);
	}	
	
	/**
	 * Matching ignores case; text matching none of the four leaves the column unchanged, and a
	 * null argument throws.
	 */
	public void setSubplanOrder(String order) {
		if (order.equalsIgnoreCase(PARALLEL_TEXT)) setInt(SUBPLANORDER,PARALLEL);
		else if (order.equalsIgnoreCase(SEQUENTIALLY_TEXT)) setInt(SUBPLANORDER,SEQUENTIALLY);
		else if (order.equalsIgnoreCase(UNORDERED_TEXT)) setInt(SUBPLANORDER,UNORDERED);
		else if (order.equalsIgnoreCase(ANY_ORDER_TEXT)) setInt(SUBPLANORDER,ANY_ORDER);
	}
	
	public boolean getHasSubplans() {
		return getBoolean(HASSUBPLANS);
	}
	
	public void setHasSubplans(boolean hasSubs) {
		setBoolean(HASSUBPLANS,hasSubs);
	}
	
    public Date getEarliestEnd() {
        return getDate(EARLIEST_END);
    }
 
    public void setEarliestEnd(Date earliestEnd) {
        setDate(EARLIEST_END, notNull(earliestEnd));
		setDate(REAL_END, calcRealEnd());
    }
    
    public Date getLatestEnd() {
        return getDate(LATEST_END);
    }
 
    public void setLatestEnd(Date latestEnd) {
        // Stored before the recompute, because calcRealEnd reads the new value back through
        // hasLatestEnd.
        setDate(LATEST_END, notNull(latestEnd));
		setDate(REAL_END, calcRealEnd());
    }
    
    /**
     * Prefers the latest end and falls back to the earliest end, which may itself be NULL_DATE.
     */
    private Date calcRealEnd() {
    	if (hasLatestEnd()) return getLatestEnd();
    	else return getEarliestEnd();
    }    
    
    
    
    
    public Date getEarliestStart() {
        return getDate(EARLIEST_START);
    }
 
    public void setEarliestStart(Date earliestStart) {
        setDate(EARLIEST_START, notNull(earliestStart));
		setDate(REAL_START, calcRealStart());
    }
    
    public Date getLatestStart() {
        return getDate(LATEST_START);
    }
 
    public void setLatestStart(Date latestStart) {
        setDate(LATEST_START, notNull(latestStart));
		setDate(REAL_START, calcRealStart());		
    }
    
    /**
     * Prefers the earliest start and falls back to the latest start; e.g. a step with only a
     * latest start at 09:00 has a real start of 09:00.
     */
    private Date calcRealStart() {
    	
    	if (!DateUtil.isNull(getEarliestStart())) return getEarliestStart();
    	else return getLatestStart();
    }	
    
    public long getMinimumDuration() {
    	return getLong(MINIMUM_DURATION);
    }
    
    /**
     * No range check, since ActivityProcessor writes -1 to mark an unset duration.
     */
    public void setMinimumDuration(long dur) {
    	setLong(MINIMUM_DURATION, dur);
    }
    

    public long getMaximumDuration() {
    	return getLong(MAXIMUM_DURATION);
    }
 
    public void setMaximumDuration(long dur) {
    	setLong(MAXIMUM_DURATION, dur);
    }

    
    public Date getMaxStart() {
        return getDate(MAX_START);
    }
 
    /**
     * A null window start is stored as NULL_DATE, the same as the bounds.
     */
    public void setMaxStart(Date maxStart) {
        setDate(MAX_START, notNull(maxStart));
    }	
    
    public Date getMinStart() {
        return getDate(MIN_START);
    }
 
    public void setMinStart(Date minStart) {
        setDate(MIN_START, notNull(minStart));
    }    
    
    public Date getRealStart() {
    	return getDate(REAL_START);
    }	
    
    public Date getRealEnd() {
    	return getDate(REAL_END);
    }

    public boolean hasEarliestEnd() {
    	return !DateUtil.isNull(getEarliestEnd());
    }
    
    public boolean hasLatestStart() {
    	return !DateUtil.isNull(getLatestStart());
    }
    
    public boolean hasEarliestStart() {
    	return !DateUtil.isNull(getEarliestStart());
    }
    
    public boolean hasLatestEnd() {
    	return !DateUtil.isNull(getLatestEnd());
    }    
    
    /**
     * Span from real start to real end in milliseconds, e.g. 09:00 to 11:00 gives 7,200,000.
     */
    public long calcMaxDuration() {
    	return calcRealEnd().getTime() - calcRealStart().getTime();
    }    
    
    /**
     * Zero span makes a milestone, such as the point ActivityProcessor builds by setting every
     * bound to the earliest start.
     */
    public boolean isMilestone() {
    	if (calcMaxDuration()==0) return true;
    	else return false;
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Identity is the row index, so separate SingleStep objects for the same row are equal.
    	if (obj instanceof SingleStep) {
    		if (this.getRow()==((SingleStep)obj).getRow()) return true;
    		else return false;    		
    	}
    	else return false;
    }
	
    @Override
    public String toString() {
       StringBuilder sb = new StringBuilder();
       return getTitle();
    }
    
    // unset dates are stored as DateUtil.NULL_DATE
    private Date notNull(Date date) {
    	return date != null ? date : DateUtil.NULL_DATE;
    }
    
    /**
     * Unset dates become an empty string; others use the default locale's short date and time
     * style.
     */
    private String format(Date date) {
    	return DateUtil.isNull(date) ? "" : DateFormat.getInstance().format(date);
    }
}
