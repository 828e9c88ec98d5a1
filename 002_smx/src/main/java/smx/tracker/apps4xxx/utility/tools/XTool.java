/*
 * Static helpers for the apps. openFileSaveAsChooser builds its filter list from one string,
 * checks the chosen name and adds a default extension. It also records the append box in
 * dataAppended, one value for all callers, which isDataAppended reports afterwards. saveResults
 * writes or appends the text and turns any I/O failure into an error dialog.
 * calculateMaxFontThatFits binary-searches font sizes against the component's inner size and uses
 * a caller-held Dimension to skip the work while the size is unchanged.
 */
package smx.tracker.apps4xxx.utility.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;

/**
 * Tools the apps share: result files, the Save As chooser, fitting a font to a field, error
 * dialogs, sleeping.
 */
public class XTool {

	/** The state of the append check box when the last Save As chooser was closed. */
	private static boolean dataAppended = false;

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Sleeps for ms milliseconds; an interrupt only ends the sleep early.
	 * @param t the current thread
	 */
	public static void putToSleep(Thread t, int ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) { }
	}

	/**
	 * Finds the largest font, of the component's family and style, in which its text fits inside
	 * it (less its insets).
	 * @param last the size the font was last fitted for. When the component still has this size,
	 * or shows no text yet, null is returned and the caller keeps its font; otherwise last is set
	 * to the new size.
	 */
	public static Font calculateMaxFontThatFits(JComponent c, Dimension last) {
		// c must be a JTextComponent or a JLabel, since any other component fails the cast. last
		// must not be null.
		Dimension size = c.getSize();
		String text = c instanceof JTextComponent ? ((JTextComponent) c).getText()
			: ((JLabel) c).getText();
		if(size.equals(last) || text == null || text.length() == 0)
			return null;
		// The size is recorded before the search, so the next call at the same size returns null
		// at once.
		last.setSize(size);
		Insets in = c.getInsets();
		int width = size.width - in.left - in.right;
		int height = size.height - in.top - in.bottom;
		Font font = c.getFont();
		// The largest size that fits, between 1 (always taken) and 1000.
		int low = 1, high = 1000;
		// low always fits or is 1, and high is the largest size still possible. Rounding mid up
		// keeps the loop moving: with low 5 and high 6, mid is 6, not 5. Example: if sizes up to
		// 37 fit, mid runs 501, 251, 126, 63, 32, 47, 39, 35, 37, 38 and the result is 37.
		while(low < high) {
			int mid = (low + high + 1) / 2;
			FontMetrics fm = c.getFontMetrics(font.deriveFont((float) mid));
			if(fm.stringWidth(text) <= width && fm.getHeight() <= height)
				low = mid;
			else
				high = mid - 1;
		}
		return font.deriveFont((float) low);
	}

	public static void displayErrorToUser(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void displayErrorToUser(TrackerException e, String title, Component parent) {
		// The empty extra adds no second line.
		TrackerExceptionString.displayErrorToUser(parent, e, title, "");
	}

	/**
	 * Writes text to the file, after its old content when append is set. If the file cannot be
	 * written, an error dialog shows errMsg and the path.
	 */
	public static void saveResults(Frame parent, String path, String text, boolean append,
			String errTitle, String errMsg) {
		try {
			// FileWriter uses the platform's default charset. With append true it keeps the old
			// content and writes after it.
			Writer out = new FileWriter(path, append);
			try {
				out.write(text);
			} finally {
				// Closing in finally releases the file even when write fails. A failure to open,
				// write or close ends in the same dialog.
				out.close();
			}
		} catch(IOException e) {
			displayErrorToUser(parent, errTitle, errMsg + "\n" + path);
		}
	}

	/**
	 * Asks for a file to save to, with a check box to append to it.
	 * @param currentFileName preselected file name, may be null
	 * @param filters the file types offered, as "description,.ext;description,.ext"; the last
	 * is the one selected, and its extension is added to a name typed without one
	 * @return {directory, file name}, or null when cancelled or the name is not valid
	 */
	public static String[] openFileSaveAsChooser(Frame parent, String title, String appendCheckboxText,
			boolean appendDefault, String currentFileName, String currentDir, String filters,
			String errTitle, String errMsg) {
		JFileChooser chooser = new JFileChooser(currentDir);
		chooser.setDialogTitle(title);
		JCheckBox append = new JCheckBox(appendCheckboxText, appendDefault);
		chooser.setAccessory(append);
		// Example: "Text,.txt;CSV,.csv" adds two filters and leaves CSV selected. Each token must
		// hold a comma, or substring throws.
		StringTokenizer types = new StringTokenizer(filters, ";");
		while(types.hasMoreTokens()) {
			String type = types.nextToken();
			// Each filter added is selected, so the last one stays selected.
			FileFilter filter = new ExtensionFilter(type.substring(0, type.indexOf(',')).trim(),
				type.substring(type.indexOf(',') + 1).trim());
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
		}
		if(currentFileName != null)
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), currentFileName));
		if(chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		// The box is recorded on approval, before the name check, so a rejected name still updates
		// isDataAppended. A cancel leaves the previous value.
		dataAppended = append.isSelected();
		File file = chooser.getSelectedFile();
		String name = file.getName().trim();
		// An empty name is refused with errMsg, as is any name holding a backslash, slash, colon,
		// asterisk, question mark, double quote, angle bracket or bar.
		if(name.length() == 0 || name.matches(".*[\\\\/:*?\"<>|].*")) {
			displayErrorToUser(parent, errTitle, errMsg);
			return null;
		}
		// Only a name without any dot gets the extension. run1 with the CSV filter becomes
		// run1.csv, run1.v2 stays as typed, and the accept-all filter adds nothing.
		if(name.indexOf('.') == -1 && chooser.getFileFilter() instanceof ExtensionFilter)
			name = name + ((ExtensionFilter) chooser.getFileFilter()).extension;
		return new String[] {file.getParentFile().getPath(), name};
	}

	/** Shows the files of one extension, such as ".txt", and the directories. */
	private static class ExtensionFilter extends FileFilter {
		private String description;
		private String extension;

		ExtensionFilter(String description, String extension) {
			this.description = description;
			this.extension = extension;
		}

		public boolean accept(File f) {
			// The suffix match ignores case, so A.TXT passes the .txt filter.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(extension.toLowerCase());
		}

		public String getDescription() {
			return description;
		}
	}

	/** @return whether the append box was checked when the last Save As chooser was closed */
	public static boolean isDataAppended() {
		return dataAppended;
	}
}
