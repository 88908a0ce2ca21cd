/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis.util;

import java.util.Date;

/**
 * Helpers for dates that may be unset.
 */
public class DateUtil {

	/** The value stored for an unset date; never a real plan time. */
	public static final Date NULL_DATE = new Date(Long.MIN_VALUE);

	/**
	 * @return true if the date is null or stands for an unset date
	 */
	public static boolean isNull(Date date) {
		return date == null || date.getTime() == NULL_DATE.getTime();
	}
}
