/*
 * Passes the parent frame, the column array and the print header unchanged to ResultsTableDisplay,
 * accepting only diagnostics columns.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.awt.Frame;

import smx.tracker.apps4xxx.utility.ResultsTableDisplay;

/**
 * The diagnostics results table.
 */
public class DiagnosticsTableDisplay extends ResultsTableDisplay {
	public DiagnosticsTableDisplay(Frame parent, DiagnosticsTableColumnData[] columns, String printHeader) {
		super(parent, columns, printHeader);
	}
}
