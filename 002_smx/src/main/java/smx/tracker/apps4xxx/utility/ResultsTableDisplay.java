/*
 * Builds a non-editable JTable whose model, column widths and renderers come from the column
 * array, and lets the caller replace the rows and export them. getTableData walks the model row by
 * row, so it returns what updateTable last put in.
 */
package smx.tracker.apps4xxx.utility;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import smx.tracker.apps4xxx.utility.tools.XTool;

/**
 * The results table of the check apps: a read-only table of text rows, one column per
 * ResultsTableColumnData, that can be written out as text or comma-separated values.
 */
public class ResultsTableDisplay extends JPanel {
	/**
	 * Kept for the export headers and the column count, which match the model built from them.
	 */
	private ResultsTableColumnData[] columns;
	private DefaultTableModel model;

	/**
	 * @param parent not used; no caller pops the table up
	 * @param printHeader not used; no caller prints the table
	 */
	public ResultsTableDisplay(Frame parent, ResultsTableColumnData[] columns, String printHeader) {
		super(new BorderLayout());
		this.columns = columns;
		String[] headers = new String[columns.length];
		for(int i = 0; i < columns.length; i++)
			headers[i] = columns[i].getHeader();
		model = new DefaultTableModel(headers, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		// With auto-resize off the preferred widths stay as given, and a wider table scrolls
		// sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for(int i = 0; i < columns.length; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			column.setPreferredWidth(columns[i].getWidth());
			// Each column gets its own renderer because each column has its own alignment.
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment(columns[i].getAlignment());
			column.setCellRenderer(renderer);
		}
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Replaces all rows.
	 * @param rows one array of fields per row, in column order; null empties the table
	 */
	public void updateTable(String[][] rows) {
		model.setRowCount(0);
		if(rows == null)
			return;
		// DefaultTableModel fits each added row to the column count and fills missing fields with
		// null, which getTableData writes as empty.
		for(int i = 0; i < rows.length; i++)
			model.addRow(rows[i]);
	}

	/** @return whether the table holds at least one row */
	public boolean isDataAvailable() {
		return model.getRowCount() > 0;
	}

	/** @return the table as text: a line of column titles, then one line a row, tab-separated */
	public String getTableData() {
		return getTableData("\t");
	}

	/**
	 * @return a line of column titles, then one line a row, the fields joined by separator. A
	 * field that holds the separator is put in double quotes, its own quotes doubled.
	 */
	public String getTableData(String separator) {
		StringBuffer buffer = new StringBuffer(1024);
		for(int i = 0; i < columns.length; i++)
			appendField(buffer, i, columns[i].getHeader(), separator);
		buffer.append(XTool.lineSeparator());
		for(int row = 0; row < model.getRowCount(); row++) {
			for(int i = 0; i < columns.length; i++)
				appendField(buffer, i, (String) model.getValueAt(row, i), separator);
			buffer.append(XTool.lineSeparator());
		}
		return buffer.toString();
	}

	private void appendField(StringBuffer buffer, int column, String field, String separator) {
		if(column > 0)
			buffer.append(separator);
		if(field == null)
			return;
		// Quoting depends only on the separator. With a comma separator the field a,"b" becomes
		// "a,""b""", while with a tab it is written as it is.
		if(field.indexOf(separator) != -1)
			buffer.append('"').append(field.replaceAll("\"", "\"\"")).append('"');
		else
			buffer.append(field);
	}
}
