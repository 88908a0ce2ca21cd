/*
 * Checks and completes the timing of each SingleStep in a graph. The four start and end bounds and
 * the minimum and maximum durations are checked against each other. Missing bounds and durations
 * are derived from those present, and the minimum and maximum windows (MinStart, MaxStart) are
 * placed inside them. With randomize set, it instead fills the step with random windows and
 * randomly drops some constraints, returning before any checks. A failed check is logged at warn
 * level and returned as false; derived values are written straight back to the step.
 */
package sybevio.model;

import at.ac.tuwien.cs.timevis.util.DateUtil;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;


public class ActivityProcessor {
	
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * When true, process(SingleStep) generates random timings instead of checking and deriving
	 * them.
	 */
	private final boolean randomize;
	
	private SingleStepGraph graph;
	
	public ActivityProcessor(SingleStepGraph graph,boolean randomize) {
		this.randomize = randomize;
		this.graph = graph;
	}
	
	public void processAll() {
		process(0);
	}
	
	/**
	 * Runs process(SingleStep) on every node in iterator order; the booleans are not collected, so
	 * a failed check shows only in the log.
	 */
	public void process(int fromId) {
		Iterator nodes = graph.nodes();
		while (nodes.hasNext()) {
			SingleStep node = (SingleStep )nodes.next();
			process(node);
		}
	}
	
	/**
	 * Returns false at the first failed check, true otherwise. Dates count as set when
	 * DateUtil.isNull says so, and durations count as set only when positive, so -1 means absent.
	 */
	public boolean process(SingleStep s) {
		
		Date estart = s.getEarliestStart();
		Date eend = s.getEarliestEnd();
		
		Date lstart = s.getLatestStart();
		Date lend = s.getLatestEnd();
		
		long minimum =  s.getMinimumDuration();
		long maximum =  s.getMaximumDuration();
		
		boolean es = !DateUtil.isNull(estart);
		boolean ls = !DateUtil.isNull(lstart);
		boolean ee = !DateUtil.isNull(eend);
		boolean le = !DateUtil.isNull(lend);
		boolean min = minimum > 0;
		boolean max = maximum > 0;
		
		if (randomize) {
			
			// Every random point below is a fraction of this span from earliest start to latest
			// end.
			long interval = lend.getTime() - estart.getTime(); 

			double rnd1 = Math.random();
			double rnd2 = Math.random();
			
			// rnd1 lands in [0,0.5) and rnd2 in (0.5,1), then rnd3 below rnd1 and rnd4 above rnd2,
			// so the minimum window [rnd1,rnd2] always sits inside the maximum window [rnd3,rnd4];
			// e.g. span 100 min, rnd1 0.3 and rnd2 0.6 give a 30 min minimum starting 30 min in.
			while (rnd1>=0.5) {
				rnd1 = Math.random();
			}
			
			while (rnd2<=0.5) {
				rnd2 = Math.random();
			}
			
			double rnd3 = Math.random();
			double rnd4 = Math.random();
			

			while (rnd3>=rnd1) {
				rnd3 = Math.random();
			}
			
			while (rnd4<=rnd2) {
				rnd4 = Math.random();
			}
			
			double rnd5 = Math.random(); 
			double rnd6 = Math.random();
			
			long minduration = (long)(estart.getTime()+rnd2*interval)-(long)(estart.getTime()+rnd1*interval);
			s.setMinimumDuration(minduration);
			s.setMinStart(new Date((long)(estart.getTime()+rnd1*interval)));
			
			
			long maxduration = (long)(estart.getTime()+rnd4*interval)-(long)(estart.getTime()+rnd3*interval);
			s.setMaximumDuration(maxduration);
			s.setMaxStart(new Date((long)(estart.getTime()+rnd3*interval)));
			
			
			if (lstart==null) lstart =  new Date();
			if (eend==null) eend = new Date();
			
			lstart.setTime((long)(estart.getTime()+rnd5*interval));
			eend.setTime((long)(estart.getTime()+rnd6*interval));
			
			s.setLatestStart(lstart);
			s.setEarliestEnd(eend);
			
			// The root row keeps every bound and duration generated so far.
			if (s.equals(graph.getSpanningTree().getRootRow()))	return true;
			
			// Five bands: up to 0.6 nothing changes, up to 0.7 the same latest start and earliest
			// end are written again, up to 0.8 and 0.9 start or end bounds are cleared, and above
			// 0.9 a leaf step collapses to a point at its earliest start.
			double rnd7 = Math.random();
			if (rnd7 <= 0.6) {
				// nothing is set
			}
			else if (rnd7 <= 0.7) {
				if (rnd7 <= 0.633) s.setLatestStart(lstart);
				else if (rnd7 <= 0.666) s.setEarliestEnd(eend);
				else {					
					s.setLatestStart(lstart);
					s.setEarliestEnd(eend);
				}
			}
			else if (rnd7 <= 0.8) {
				if (rnd7 <= 0.733) s.setEarliestStart(null);
				else if (rnd7 <= 0.766) s.setLatestEnd(null);
				else {
					s.setEarliestStart(null);
					s.setLatestEnd(null);
				}
			}
			else if (rnd7 <= 0.9) {
				if (rnd7 <= 0.833) s.setLatestStart(null);
				else if (rnd7 <= 0.866) s.setLatestEnd(null);
				else {
					s.setLatestStart(null);
					s.setLatestEnd(null);
				}
			}
			else if (rnd7 <= 1) {
				if (s.getChildCount()<=0) {
					s.setMinimumDuration(-1);
					s.setMaximumDuration(-1);
					s.setLatestEnd(estart);
					s.setEarliestEnd(estart);
					s.setLatestStart(estart);
					s.setMaxStart(null);
					s.setMinStart(null);
				}
			}
			
			// Independently, each quarter keeps both durations, drops the maximum, drops the
			// minimum, or drops both, clearing the matching window start.
			double rnd8 = Math.random(); 
			if (rnd8 <= 0.25) {
				// nothing is set
			}
			else if (rnd8 <= 0.50) {
				s.setMaximumDuration(-1);
				s.setMaxStart(null);
			}
			else if (rnd8 <= 0.75) {
				s.setMinimumDuration(-1);
				s.setMinStart(null);
			}
			else {
				s.setMaximumDuration(-1);
				s.setMinimumDuration(-1);
				s.setMaxStart(null);
				s.setMinStart(null);
			}				
			
			return true;
		}
		
		// consistency checks:
		
		if (es&&le&&(estart.getTime()>lend.getTime())) {
			log.warn(s.getName()+": Earlist Start is greater than Latest End!");
			return false;
		}
		
		if (es&&ls&&(estart.getTime()>lstart.getTime())) {
			log.warn(s.getName()+":  Earlist Start is greater than Latest Start!");
			return false;
		}		
		
		if (ee&&le&&(eend.getTime()>lend.getTime())) {
			log.warn(s.getName()+":  Earlist End is greater than Latest End!");
			return false;
		}				
		
		// The span from latest start to latest end must hold the minimum and stay within the
		// maximum.
		if (le&&ls) {
			long l = lend.getTime() - lstart.getTime();
			
			if (l<0) {
				log.warn(s.getName()+": Latest Start is after Latest End!");				
				return false;
			}							
			
			if (min && (l< minimum)) {
				log.warn(s.getName()+":  Minimum Duration is too long!");
				return false;
			}
			if (max && (l> maximum)) {
				log.warn(s.getName()+":  Maximum Duration is too short!");
				return false;
			}
		}
		
		if (ee&&es) {
			long l = eend.getTime() - estart.getTime();
			
			if (l<0) {
				log.warn(s.getName()+": Earliest End is before Earliest Start!");				
				return false;
			}							
			
			if (min && (l< minimum)) {
				log.warn(s.getName()+":  Minimum Duration is too long!");
				return false;
			}
			if (max && (l> maximum)) {
				log.warn(s.getName()+":  Maximum Duration is too short!");
				return false;
			}
		}		
		
		if (min && max && (minimum>maximum)) {
			log.warn(s.getName()+":  Minimum Duration is greater than Maximum Duration!");
			return false;
		}
		
		// Without a minimum, it is latest start to earliest end, e.g. 10:00 to 12:00 gives two
		// hours; if that is zero or less, the smaller of latest end minus latest start and
		// earliest end minus earliest start is used, among those whose bounds exist.
		if (!min) {
			
			if (ls&&ee) {
				min=true;
				minimum = eend.getTime()-lstart.getTime();
				if (minimum<=0) {
					min=false;
					long m1 = Long.MAX_VALUE;
					long m2 = Long.MAX_VALUE;
					if (le) {
						m1 = lend.getTime() - lstart.getTime();
						min = true;
					}
					if (es) {
						m2 = eend.getTime() - estart.getTime();
						min = true;
					}
					
					if (m1<m2) minimum = m1;
					else minimum = m2;
				}				
			}			
				
			if (min) {
				log.debug("setting minimum duration:"+minimum);
				s.setMinimumDuration(minimum);
			}
		}
		
		// Without a maximum, it is the whole span from earliest start to latest end.
		if (!max) {
			if (le&&es) {
				maximum = lend.getTime() - estart.getTime();
				max=true;
			}
			
			if (max) {
				log.debug("setting maximum duration:"+maximum);
				s.setMaximumDuration(maximum);
			}			
		}

		// A minimum fills at most one missing bound, the first match in this order.
		if (min) {
			if (!ls&&ee) {
				lstart = new Date(eend.getTime()-minimum);
				s.setLatestStart(lstart);
				ls=true;
			}
			else if (!ee&&ls) {
				eend = new Date(lstart.getTime()+minimum);
				s.setEarliestEnd(eend);
				ee=true;
			}
			else if (!ee&&es) {
				eend = new Date(estart.getTime()+minimum);
				s.setEarliestEnd(eend);
				ee=true;
			}
			else if (!ls&&le) {
				lstart = new Date(lend.getTime()-minimum);
				s.setLatestStart(lstart);
				ls=true;
			}
		}

		// Once earliest start is filled from latest end, the second test is false, so a maximum
		// adds at most one bound.
		if (max) {
			if (!es&&le) {
				estart = new Date(lend.getTime()-maximum);
				s.setEarliestStart(estart);
				es=true;
			}	
			if (!le&&es) {
				lend = new Date(estart.getTime()+maximum);
				s.setLatestEnd(lend);
				le=true;
			}	
		}		
		
		// These checks see the bounds after derivation, so a bound filled above counts as present.
		if (!es && !ls) {
			log.warn(s.getName()+": Starting Interval completly missing!");			
			return false;
		}
		
		if (!ee && !le) {
			log.warn(s.getName()+": Ending Interval completly missing!");
			return false;
		}
		
		if (!es && !le) {
			log.warn(s.getName()+": Earliest Start and Latest End not defined!");
			return false;
		}
		
		// The maximum window is centred in the span: earliest start 0, latest end 10 h and maximum
		// 6 h give diff 2 h, so MaxStart is at 2 h.
		if (max) {
			if (es&&le) {
				long interval = lend.getTime() - estart.getTime(); 
				long diff = (interval - maximum) /2;			
				s.setMaxStart(new Date(estart.getTime()+diff));				
			}
			else if (es) {				
				s.setMaxStart(new Date(estart.getTime()));
			}
			else if (le) {				
				s.setMaxStart(new Date(lend.getTime() - maximum));
			}
		}
		
		// With both durations, the minimum window is centred in the maximum window; in the same
		// example, minimum 2 h adds (6-2)/2 = 2 h, so MinStart is at 4 h.
		if (min) {
			if (max) {
				long diff = (maximum - minimum) /2;			
				s.setMinStart(new Date(s.getMaxStart().getTime()+diff));				
			}
			
			else if (ls&&ee) {					
				// MinStart moves back from latest start by half the gap between the minimum and
				// the span from latest start to earliest end, but not before earliest start.
				long interval = Math.abs(eend.getTime() - lstart.getTime());
				long diff = Math.abs(minimum - interval) /2;			
				long mins = lstart.getTime()-diff;
				
				if (es && (estart.getTime()>mins)) mins = estart.getTime();
				
				s.setMinStart(new Date(mins));		
			}
			else if (ls) {				
				s.setMinStart(new Date(lstart.getTime()));
			}
			else if (ee) {				
				s.setMinStart(new Date(eend.getTime()-minimum));
			}			
		}
		
		return true;
	}

}
