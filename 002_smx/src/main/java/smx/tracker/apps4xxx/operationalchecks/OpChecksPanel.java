/*
 * Abstract Swing panel base for operational-check screens. It collects result records as delimited
 * strings, splits them into a string grid for a table display, and writes that table to a text or
 * CSV file through Save and Save As. An ancestor listener calls onFocusGained and onFocusLost as
 * the panel enters or leaves a displayed hierarchy. A beam break stops background measurement and
 * disables every control except Home. A Home command sent through the parent tab pane clears that
 * state when its response has null in its first slot. Subclasses call initialize() to wire the
 * buttons.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;

public abstract class OpChecksPanel extends JPanel {

	/**
	 * Field initializers run in textual order, so the bundle must be set here before the column
	 * definitions below read their headers from it.
	 */
	ResourceBundle res = OperationalChecks.res;

	final OpChecksTableColumnData referencePositionColumn = new OpChecksTableColumnData(
			res.getString("Reference_position"), 175, SwingConstants.LEFT);
	final OpChecksTableColumnData dXColumn = new OpChecksTableColumnData(res
			.getString("dX"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData dYColumn = new OpChecksTableColumnData(res
			.getString("dY"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData dZColumn = new OpChecksTableColumnData(res
			.getString("dZ"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData dRColumn = new OpChecksTableColumnData(res
			.getString("dR"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData dTColumn = new OpChecksTableColumnData(res
			.getString("dT"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData dPColumn = new OpChecksTableColumnData(res
			.getString("dP"), 75, SwingConstants.RIGHT);

	final OpChecksTableColumnData dateColumn = new OpChecksTableColumnData(res
			.getString("Date"), 75, SwingConstants.RIGHT);
	final OpChecksTableColumnData timeColumn = new OpChecksTableColumnData(res
			.getString("Time"), 75, SwingConstants.RIGHT);

	/**
	 * Swing fires ancestorAdded when the panel or an ancestor becomes visible or joins the
	 * hierarchy, so tab switches drive the focus handlers.
	 */
	private class AncestorListenerImplementer implements AncestorListener {

		public void ancestorAdded(AncestorEvent event) {
			onFocusGained();
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			onFocusLost();
		}
	}

	AncestorListenerImplementer ancestorListenerImplementer = new AncestorListenerImplementer();

	protected int intervalRate = 250;

	private String panelTitle;

	protected DecimalFormat displayFormat;

	/**
	 * Separates the fields inside each record stored in pointList.
	 */
	String dataTokenizer = ";";

	/**
	 * Raw list whose elements are cast to String when the grid is built, so any other element type
	 * fails with ClassCastException.
	 */
	ArrayList pointList = new ArrayList(100);
	/**
	 * Starts at 1, rises once per added result and returns to 1 on clear.
	 */
	int currentPtId = 1;
	String[][] strArrayPointData;

	OpChecksTableDisplay resultsPanel;
	protected OpChecksThread opChecksThread;

	protected OperationalChecks parentTabPane;

	// Results save information
	private String resultsFileName;
	/**
	 * Defaults to the working directory; resultsFileName stays null until Save As picks a name,
	 * which sends the first Save through Save As.
	 */
	private String resultsOutputDir = ".";

	protected JButton ctrlClear = new JButton();
	protected JButton ctrlSave = new JButton();
	protected JButton ctrlSaveAs = new JButton();
	protected JButton ctrlHome = new JButton();

	protected Dimension oldDimension = new Dimension(0, 0);

	// it will be reset when getting focus gained.
	protected boolean fontCalculatedOnce = false;

	/**
	 * A zero width or height means no size has been recorded yet, so it is left alone; otherwise
	 * an oversized value and a cleared flag mark the fonts for recalculation.
	 */
	private class HomeCmdListener implements ThreadListener {
		public void commandComplete() {
			if (oldDimension.getHeight() != 0 && oldDimension.getWidth() != 0) {
				oldDimension.setSize(50000, 50000);
				fontCalculatedOnce = false;
			}
		}
	}

	private HomeCmdListener homeCmdListener = new HomeCmdListener();

	/**
	 * Static, so a beam break seen by one panel is shared by every panel of this type when it
	 * gains focus.
	 */
	protected static boolean beamBroken = false;
	/**
	 * True only for the duration of the doThreadTransaction call in onHome; beam breaks reported
	 * meanwhile are ignored.
	 */
	private boolean homeCmdInProgress = false;

	// Constants
	protected final int MAX_UNIT_NAME_LENGTH = 4;

	// Used as flag to remember whether to append data or overwrite.

	protected boolean appendData = true;

	/**
	 * Grouping size 0 stops DecimalFormat inserting separators, so 12345.5 displays as
	 * 12345.500000 (six to nine fraction digits).
	 */
	protected OpChecksPanel(String title) {
		panelTitle = title;

		displayFormat = new DecimalFormat();
		displayFormat.setMinimumFractionDigits(6);
		displayFormat.setMaximumFractionDigits(9);
		displayFormat.setGroupingSize(0);
		addAncestorListener(ancestorListenerImplementer);
	}

	void setTitle(String title) {
		panelTitle = title;
	}

	String getTitle() {
		return panelTitle;
	}
	
	private boolean beamBrokeErrorDisplayedOnce;

	/**
	 * The error dialog shows once, until onHome succeeds or the panel is removed. All controls are
	 * then disabled except Home, the only way to recover.
	 */
	protected void handleBeamBreak() {
		if (homeCmdInProgress) {
			P.rintln("Ignoring the beam break msg");
			return;
		}
		beamBroken = true;
		parentTabPane.stopFactoryBkndMeasurementForTargetPos();
		if (beamBrokeErrorDisplayedOnce == false) {
			beamBrokeErrorDisplayedOnce = true;
			XTool.displayErrorToUser(this, "OperationalChecks",
					res.getString("Beam_broke_err_before_test_started"));
		}
		enableAllControls(false);
		ctrlHome.setEnabled(true);
	}
	
	/**
	 * Example: "1;0.1;0.2" gives three columns for every row. A later record with more tokens is
	 * cut short, and one with fewer throws NoSuchElementException. A null or empty input returns
	 * null, which is what the table receives after a clear.
	 */
	String[][] constructStringArrayFromObjectArray(Object[] objArray) {
		// we will maintain an array of string arrays
		String[][] strArray;
		int columnCount, k;
		StringTokenizer st;
		
		// if the obj array is null or of length zero return from here itself.
		if (objArray == null || objArray.length == 0)
			return null;

		// every record is a delimited string; the first one decides the
		// number of columns. Initialize the string array accordingly.
		columnCount = (new StringTokenizer((String)objArray[0], dataTokenizer)).countTokens();
		strArray = new String[objArray.length][columnCount];
		for (int i = 0; i < objArray.length; i++) {
			st = new StringTokenizer((String)objArray[i], dataTokenizer);
			for (k = 0; k < columnCount; k++) {
				strArray[i][k] = st.nextToken();
			}
		}
		return strArray;
	}

	/**
	 * Rebuilds the whole grid from every stored record on each call, not just the new one.
	 */
	void updatePointDataInTable() {
		// construct string array and pass it to display panel. Start with
		// obj array of string and construct string arrays.
		strArrayPointData = constructStringArrayFromObjectArray(pointList.toArray());
		resultsPanel.updateTable(strArrayPointData);
	}

	void updateResults(String pointDataString) {
		// Add the data point to the list and update table.
		pointList.add(pointDataString);

		// Now update the table with the new data point added to the list
		updatePointDataInTable();
		++currentPtId;
	}

	/**
	 * Disables Clear, Save and Save As because there is nothing left to save.
	 */
	void clearResults() {
		pointList.clear();
		updatePointDataInTable();
		currentPtId = 1;
		ctrlClear.setEnabled(false);
		ctrlSave.setEnabled(false);
		ctrlSaveAs.setEnabled(false);
	}

	protected String getFileFilters(){
		String filters = null;
		// Puts the filter matching the current extension last, where the chooser selects it. The
		// format is "desc,ext;desc,ext".
		if(resultsFileName!=null && resultsFileName.endsWith(res.getString("_csv"))){
			// Order the file filters according to the extension of the file being saved.
			filters = res.getString("Text_files");
			filters = filters+","+res.getString("_txt")+";"+res.getString("CSV_files")+","+res.getString("_csv");
			
		}else{
			// With no file name, or one not ending in the CSV extension, the text filter is placed
			// last.
			filters = res.getString("CSV_files")+","+res.getString("_csv")+";"+res.getString("Text_files")+","+res.getString("_txt");
		}

		return filters;
	}

	/**
	 * Requires resultsFileName to be non-null, which onSave ensures before calling. CSV names get
	 * comma-separated data; others get the table's default layout.
	 */
	protected String getDataToBeSaved(){
		return(resultsFileName.endsWith(res.getString("_csv")) ? resultsPanel.getTableData(",") : resultsPanel.getTableData());
	}

	/**
	 * With no name, Save As runs and calls back here once a name is chosen. The output is a header
	 * line with time and date followed by the table. appendData decides whether the file is
	 * appended to or overwritten.
	 */
	protected void onSave(ActionEvent e) {
		if (resultsFileName == null) {
			onSaveAs(e);
		} else {

			StringBuffer sb = new StringBuffer(10000);

			sb.append(res.getString("Opchecks_performed"))
					.append(" ")
					.append(XTime.getTime())
					.append(" ( ")
					.append(XTime.getDate())
					.append(" ) ")
					.append(XTool.lineSeparator());


			sb.append(getDataToBeSaved());

			XTool.saveResults(OperationalChecks.parentAppFrame, resultsOutputDir + File.separator
					+ resultsFileName,sb.toString(), appendData, res.getString("File_open_error")
					, res.getString("File_open_error_msg"));
		}
	}

	protected void onSaveAs(ActionEvent e) {

		String filterText = getFileFilters();

		// Returns null on cancel; otherwise element 0 is the directory and element 1 the file
		// name, either of which may be null.
		String allFiles[] = XTool.openFileSaveAsChooser(OperationalChecks.parentAppFrame, res.getString("Save_As"),
				res.getString("Append_to_file"), appendData, resultsFileName, resultsOutputDir
				, filterText, res.getString("Invalid_file_error"),res.getString("Invalid_file_error_msg"));

		if (allFiles != null) {	
			// The append choice is kept even when no file name comes back.
			appendData = XTool.isDataAppended();

			if (allFiles[0] != null) {
				resultsOutputDir = allFiles[0];
			}

			if (allFiles[1] != null) {
				resultsFileName = allFiles[1];
				onSave(null);
			}
		}
	}

	/**
	 * Background measurement is stopped before the single-element HOME command is sent.
	 */
	void onHome(ActionEvent e) {
		parentTabPane.stopFactoryBkndMeasurementForTargetPos();
		Object[] dataToSend = new Object[1];

		dataToSend[0] = new Integer(OpChecksThread.HOME);

		homeCmdInProgress = true;
		parentTabPane.doThreadTransaction(dataToSend, "", homeCmdListener, true);
		homeCmdInProgress = false;
		
		Object[] status = null;
		if (opChecksThread != null) {
			status = opChecksThread.peekResponse();
		}

		// A response with null in its first element counts as success: beam-break state resets,
		// controls come back and measurement restarts. If there is no thread or no response, the
		// panel stays disabled.
		if (status != null && status[0] == null) {
			beamBrokeErrorDisplayedOnce = false;
			beamBroken = false;
			enableAllControls(true);
			parentTabPane.startFactoryBkndMeasurementForTargetPos();
		}
	}

	protected void onFocusGained() {
		if (oldDimension.getHeight() != 0 && oldDimension.getWidth() != 0) {
			oldDimension.setSize(50000, 50000);
			fontCalculatedOnce = false;
		}

		// While the beam is broken, only background measurement restarts and the controls stay
		// disabled, so Home remains the way out.
		if (beamBroken)
			parentTabPane.startFactoryBkndMeasurementForTargetPos();
		else
			enableAllControls(true);
	}

	protected void onFocusLost() {
		// Lets the beam-break dialog appear again the next time the panel is shown.
		beamBrokeErrorDisplayedOnce = false;
	}

	protected abstract void enableAllControls(boolean flag);

	abstract void displayTargetPosition();

	/**
	 * The Home button is not wired here. The three buttons start disabled and get Alt mnemonics L,
	 * S and A.
	 */
	protected void initialize() {
		ctrlClear.setText(res.getString("Clear"));
		ctrlClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearResults();
			}
		});

		ctrlSave.setText(res.getString("Save"));
		ctrlSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSave(e);
			}
		});

		ctrlSaveAs.setText(res.getString("Save_As"));
		ctrlSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSaveAs(e);
			}
		});

		ctrlClear.setEnabled(false);
		ctrlClear.setMnemonic('L');
		ctrlSave.setEnabled(false);
		ctrlSave.setMnemonic('S');
		ctrlSaveAs.setEnabled(false);
		ctrlSaveAs.setMnemonic('A');

	}
}
