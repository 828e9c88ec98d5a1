/*
 * Checks the results table's text exports: a header row of column names, then one line per data
 * row, each line ended by the platform line separator. An update with null leaves only the header.
 */
package smx.tracker.apps4xxx.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingConstants;

import org.junit.Test;

/** The results table's export formats, shared by the diagnostics and operational checks apps. */
public class ResultsTableDisplayTest {
	private static final String NL = System.getProperty("line.separator");

	@Test
	public void exportsTextAndCommaSeparatedValuesAndEmptiesOnNull() {
		ResultsTableDisplay table = new ResultsTableDisplay(null, new ResultsTableColumnData[] {
			new ResultsTableColumnData("Reference position", 175, SwingConstants.LEFT),
			new ResultsTableColumnData("dX", 75, SwingConstants.RIGHT)}, null);
		assertFalse(table.isDataAvailable());
		table.updateTable(new String[][] {{"1.0 2.0 3.0", "0,001"}, {"4 5 \"6\"", "-0.002"}});
		assertTrue(table.isDataAvailable());
		assertEquals("Reference position\tdX" + NL + "1.0 2.0 3.0\t0,001" + NL + "4 5 \"6\"\t-0.002" + NL,
			table.getTableData());
		// With a comma separator, the cell holding a comma is quoted, so 0,001 becomes "0,001".
		// Cells without a comma are not quoted, even the one with quotes inside, whose quotes are
		// kept as they are. The tab export quotes nothing.
		assertEquals("Reference position,dX" + NL + "1.0 2.0 3.0,\"0,001\"" + NL + "4 5 \"6\",-0.002" + NL,
			table.getTableData(","));
		table.updateTable(null);
		assertFalse(table.isDataAvailable());
		assertEquals("Reference position,dX" + NL, table.getTableData(","));
	}
}
