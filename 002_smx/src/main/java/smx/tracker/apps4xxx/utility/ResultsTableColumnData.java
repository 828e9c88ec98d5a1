/*
 * Holds one column's header, width and alignment, fixed at construction. ResultsTableDisplay reads
 * them to title the column, set its preferred width and align its renderer.
 */
package smx.tracker.apps4xxx.utility;

/**
 * One column of a ResultsTableDisplay: its title, its width in pixels and the alignment of its
 * cells (SwingConstants.LEFT, CENTER or RIGHT).
 */
public class ResultsTableColumnData {
	private String header;
	private int width;
	private int alignment;

	public ResultsTableColumnData(String header, int width, int alignment) {
		this.header = header;
		this.width = width;
		this.alignment = alignment;
	}

	public String getHeader() {
		return header;
	}

	public int getWidth() {
		return width;
	}

	public int getAlignment() {
		return alignment;
	}
}
