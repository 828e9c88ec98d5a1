/*
 * Passes header, width and alignment unchanged to ResultsTableColumnData; it gives diagnostics
 * columns their own type.
 */
package smx.tracker.apps4xxx.diagnostics;

import smx.tracker.apps4xxx.utility.ResultsTableColumnData;

/**
 * A column of the diagnostics results table.
 */
public class DiagnosticsTableColumnData extends ResultsTableColumnData {
	public DiagnosticsTableColumnData(String header, int width, int alignment) {
		super(header, width, alignment);
	}
}
