/*
 * Shows the operational checks results table in a window owned by parent, with the given columns
 * and print header; ResultsTableDisplay does all the work.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.Frame;

import smx.tracker.apps4xxx.utility.ResultsTableDisplay;

/**
 * The operational checks results table.
 */
public class OpChecksTableDisplay extends ResultsTableDisplay {
	public OpChecksTableDisplay(Frame parent, OpChecksTableColumnData[] columns, String printHeader) {
		super(parent, columns, printHeader);
	}
}
