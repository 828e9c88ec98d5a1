/*
 * Describes one column of the operational checks results table by header, width and alignment; all
 * of its behaviour comes from ResultsTableColumnData.
 */
package smx.tracker.apps4xxx.operationalchecks;

import smx.tracker.apps4xxx.utility.ResultsTableColumnData;

/**
 * A column of the operational checks results table.
 */
public class OpChecksTableColumnData extends ResultsTableColumnData {
	public OpChecksTableColumnData(String header, int width, int alignment) {
		super(header, width, alignment);
	}
}
