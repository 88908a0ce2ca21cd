/*
 * Stand-in for the makers' time-scale library at.ac.tuwien.cs.timevis,
 * written for Sybevio from its callers (see README).
 */
package at.ac.tuwien.cs.timevis;

import javax.swing.DefaultBoundedRangeModel;

/**
 * A bounded range (value and extent) that range actions change.
 */
@SuppressWarnings("serial")
public class RangeAdapter extends DefaultBoundedRangeModel {
}
