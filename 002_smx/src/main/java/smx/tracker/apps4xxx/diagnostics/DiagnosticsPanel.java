package smx.tracker.apps4xxx.diagnostics;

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
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.Filter;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureData;
import smx.tracker.NullStartTrigger;
import smx.tracker.StartTrigger;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;

/**
 * <p>Title: DiagnosticsPanel</p>
 * <p>Description: Base class for the panels in the diagnostic app
 * functionality.
 */
public abstract class DiagnosticsPanel extends JPanel {
    ResourceBundle res = Diagnostics.res;

    //TableColumnData
    final DiagnosticsTableColumnData referencePositionColumn =
	new DiagnosticsTableColumnData(res.getString("Reference_position"),
				       175, SwingConstants.LEFT);
    final DiagnosticsTableColumnData dXColumn = new DiagnosticsTableColumnData(res.getString("dX"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dYColumn = new DiagnosticsTableColumnData(res.getString("dY"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dZColumn = new DiagnosticsTableColumnData(res.getString("dZ"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dRColumn = new DiagnosticsTableColumnData(res.getString("dR"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dTColumn = new DiagnosticsTableColumnData(res.getString("dT"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dPColumn = new DiagnosticsTableColumnData(res.getString("dP"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData dateColumn =
	new DiagnosticsTableColumnData(res.getString("Date"), 75, SwingConstants.RIGHT);
    final DiagnosticsTableColumnData timeColumn =
	new DiagnosticsTableColumnData(res.getString("Time"), 75, SwingConstants.RIGHT);

    //Listeners
    AncestorListenerImplementer     ancestorListenerImplementer = new AncestorListenerImplementer();

    //Data objects
    protected DataTag[] tagsToMeasure;//initialization is compulsory for derived classes
    /**
     * Milliseconds between factory bknd readings.
     */
    protected int intervalRate = 250;
    private String panelTitle;
    protected DecimalFormat displayFormat;
    String dataTokenizer = ";";
    /**
     * Holds one ';'-separated result string per table row.
     */
    ArrayList pointList = new ArrayList(100);
    int currentPtId   = 1;
    String strArrayPointData[][];

    DiagnosticsTableDisplay resultsPanel;
    protected DiagnosticsThread diagnosticsThread;
    protected Diagnostics parentTabPane;

    protected String resultsFileName;
    protected String resultsOutputDir = ".";
    protected String newLineString = XTool.lineSeparator();
    protected boolean appendData = true;

    //GUI CONTROLS
    protected JButton ctrlClear  = new JButton();
    protected JButton ctrlSave   = new JButton();
    protected JButton ctrlSaveAs = new JButton();
    protected JButton ctrlHome   = new JButton();

    protected Dimension       oldDimension     = new Dimension(0, 0);
    protected boolean         fontCalculatedOnce = false;

    protected HomeCmdListener homeCmdListener = new HomeCmdListener();

    protected boolean         beamBroken         = false;
    protected boolean         homeCmdInProgress  = false;

    //Inner Members
    private FactoryBkndMeasureDataImplementer factoryBkndDataListener =
	new FactoryBkndMeasureDataImplementer();

    /**
     * Sample count sent with the average filter in every factory bknd start request.
     */
    private static final int NUMBER_OF_SAMPLES = 5;
    private Filter averageFilter = new AverageFilter();
    private StartTrigger nullStartTrigger = new NullStartTrigger();

    private boolean factoryBkndMeasurementsStarted = false;

    protected DiagnosticsPanel(String title) {
	this.panelTitle = title;

	// Between 6 and 9 decimals are shown, and grouping size 0 drops thousands separators, so
	// 12345.5 prints as "12345.500000".
	displayFormat = new DecimalFormat();
	displayFormat.setMinimumFractionDigits(6);
	displayFormat.setMaximumFractionDigits(9);
	displayFormat.setGroupingSize(0);

	// AncestorListener fires when this panel or an ancestor is shown or hidden. Switching tabs
	// therefore starts measurement for the shown panel and stops it for the hidden one.
	addAncestorListener(ancestorListenerImplementer);
    }

    //SETTER METHODS
    void setTitle(String title) { this.panelTitle = title; }

    //GETTER METHODS
    String getTitle() { return panelTitle; }

    /**
     * This method initializes a String double array from an Object array
     * of strings. These strings are tokenized using the dataTokenizer
     * attribute string
     * @param objArray - the Object array whose objects are tokenized strings
     * @return A double String array which contains the individual tokens
     */
    String[][] constructStringArrayFromObjectArray(Object objArray[]) {
	// The column count comes from the first string, so "1;0.5;0.25" gives 3 columns. Each later
	// string needs at least that many tokens, or nextToken throws NoSuchElementException; extra
	// tokens are dropped. Returns null for a null or empty array.
	if(objArray == null || objArray.length == 0)
	    return null;

	StringTokenizer st =
	    new StringTokenizer((String) objArray[0], dataTokenizer);

	int tokenCount = st.countTokens();
	String strArr[][] = new String [objArray.length][tokenCount];

	for(int i = 0; i < objArray.length; i++) {
	    st = new StringTokenizer((String) objArray[i], dataTokenizer);

	    for(int j = 0; j < tokenCount; j++)
		strArr[i][j] = st.nextToken();
	}

	return strArr;
    }

    /**
     * This method updates the data points buffered in the "pointList" array list
     * into the panel's table object
     */
    void updatePointDataInTable() {
	// With an empty point list, this passes null to the table.
	strArrayPointData = constructStringArrayFromObjectArray(pointList.toArray());
	resultsPanel.updateTable(strArrayPointData);
    }

    void updateResults(String resultStr) {
	pointList.add(resultStr);
	updatePointDataInTable();
	// The point id advances only after the row is in the table.
	currentPtId++;
    }

    /**
     * This method restarts the point counter by removing all buffered data
     */
    void clearResults() {
	pointList.clear();
	updatePointDataInTable();
	currentPtId = 1;

	//Nothing left to clear or save
	ctrlClear.setEnabled(false);
	ctrlSave.setEnabled(false);
	ctrlSaveAs.setEnabled(false);
    }

    /**
     * This method handles the save activity initiated from the UI
     * for the specific panel.
     * RESPONSE: Saves the data using the saveResults() utility method
     */
    protected void onSave(ActionEvent e) {
	// With no file name yet, Save goes through Save As, which calls back here once a name is
	// chosen. appendData selects append or overwrite.
	if(resultsFileName == null) {
	    onSaveAs(e);
	    return;
	}
	XTool.saveResults(Diagnostics.parentAppFrame,
			  resultsOutputDir + File.separator + resultsFileName,
			  getDataToSaveToFile(),
			  appendData,
			  res.getString("File_open_error"),
			  res.getString("File_open_error_msg")
			  );
    }

    /**
     * This method handles the saveAs activity initiated from the UI
     * for the specific panel.
     * RESPONSE: Invokes the openFileSaveAsChooser() utility method to get the
     * the save options. Stores the file information.
     * Performs a save() action by invoking onSave().
     */
    protected void onSaveAs(ActionEvent e) {
	String titleBarText = res.getString("SaveAs_");
	String appendToFileMsg = res.getString("Append_to_file");
	String fileOpenErrorMsg = res.getString("Invalid_file_error");
	String fileOpenErrorTitle = res.getString("Invalid_file_error_msg");

	String saveAsFileData[] = XTool.openFileSaveAsChooser(
							      Diagnostics.parentAppFrame,
							      titleBarText,
							      appendToFileMsg,
							      appendData,
							      resultsFileName,
							      resultsOutputDir,
							      getFileFilters(),
							      fileOpenErrorMsg,
							      fileOpenErrorTitle
							      );

	// A null result means the chooser was cancelled, and nothing changes.
	if(saveAsFileData == null)
	    return;

	//Update local vars to the users preferences while saving data.

	appendData = XTool.isDataAppended();

	if(saveAsFileData[0] != null)
	    resultsOutputDir = saveAsFileData[0];

	// A save happens only when a file name came back; a directory on its own is just stored.
	if(saveAsFileData[1] != null) {
	    resultsFileName = saveAsFileData[1];
	    onSave(null); //initiate a save operation
	}
    }

    /**
     * This method handles the HOME initiated from the UI
     * for the specific panel.
     * RESPONSE: Commands the Diagnostics thread to move
     * the Tracker head to Home position.
     */
    void onHome(ActionEvent e) {
	Object inputParams[] = new Object[1];
	inputParams[0] = new Integer(DiagnosticsThread.HOME);

	// Set before the command is queued; HomeCmdListener clears it when the command completes.
	homeCmdInProgress = true;
	parentTabPane.doThreadTransaction(
					  inputParams,
					  "",
					  homeCmdListener
					  );

	// Restarts factory bknd measurement; this does nothing if it is still running.
	startFactoryBkndMeasurement();
    }

    /**
     * This method is a wrapping method to take care of activity required
     * during implementer class' focus gained
     */
    protected void onFocusGained() {
	//Force the graphics to be recalculated on the next refresh
	if(oldDimension.getHeight() != 0 && oldDimension.getWidth() != 0) {
	    // An impossible size makes the next refresh see a change and recompute layout and fonts.
	    // This is skipped while the size is still 0x0, before the first layout.
	    oldDimension.setSize(50000, 50000);
	    fontCalculatedOnce = false;
	}

	startFactoryBkndMeasurement();
    }

    /**
     * This method is a wrapping method to take care of activity required
     * during implementer class' focus lost
     */
    protected void onFocusLost() {
	stopFactoryBkndMeasurement();
	// Leaving the tab resets the broken-beam flag.
	beamBroken = false;
    }

    /**
     * This method requests a factory bknd read operation every intervalRate mS
     * and transfers the usable data to updateDisplay(). This is the mechanism
     * by which the test and views work
     */
    protected final void startFactoryBkndMeasurement() {
	// The flag guard means repeated focus or Home events start only one measurement. The flag is
	// set only when the response has no error in slot [0]; the UI is enabled either way.
	if(factoryBkndMeasurementsStarted)
	    return;

	Object inputData[] = new Object[2];
	Object inputParams[] = new Object[6];

	inputData[0] = new Integer(DiagnosticsThread.START_FACTORY_BKND_MEASUREMENT);

	inputParams[0] = factoryBkndDataListener;
	inputParams[1] = tagsToMeasure;
	inputParams[2] = new Integer(NUMBER_OF_SAMPLES);
	inputParams[3] = averageFilter;
	inputParams[4] = nullStartTrigger;
	// The interval is given in seconds, so the default intervalRate of 250 ms becomes 0.25.
	inputParams[5] = new IntervalTrigger(intervalRate / 1000.0);

	inputData[1] = inputParams;

	Diagnostics.parentApp.doThreadTransaction(inputData, "", null, true);

	Object[] response = Diagnostics.parentAppCommandThread.peekResponse();

	if(response != null && response[0] == null)
	    factoryBkndMeasurementsStarted = true;

	Diagnostics.parentApp.enableUI(true);

	P.rintln("factory bknd STARTED");
    }

    /**
     * This method triggers a factory bknd read stoppage
     */
    protected final void stopFactoryBkndMeasurement() {
	// The flag is cleared only when the stop succeeds, so a failed stop is tried again on the next
	// call.
	if(!factoryBkndMeasurementsStarted)
	    return;

	Object inputData[] = new Object[2];

	inputData[0] = new Integer(DiagnosticsThread.STOP_FACTORY_BKND_MEASUREMENT);
	inputData[1] = factoryBkndDataListener;

	Diagnostics.parentApp.doThreadTransaction(inputData, "", null, true);

	Object[] response = Diagnostics.parentAppCommandThread.peekResponse();

	if(response != null && response[0] == null)
	    factoryBkndMeasurementsStarted = false;

	P.rintln("factory bknd STOPPED");
    }

    protected void initialize() {
	ctrlClear.setText(res.getString("Clear"));
	ctrlClear.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    clearResults();
		}
	    });
	ctrlSave.setText(res.getString("Save"));
	ctrlSave.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    onSave(e);
		}
	    });
	ctrlSaveAs.setText(res.getString("SaveAs_"));
	ctrlSaveAs.addActionListener(
	    new ActionListener() {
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

    abstract void enableControls(boolean flag);
    abstract void enableAllControls(boolean flag);
    abstract void updateDisplay(MeasureData mData);
    abstract String getFileFilters();
    abstract String getDataToSaveToFile();

//INNER CLASSES
    private class AncestorListenerImplementer implements AncestorListener {
	public void ancestorAdded(AncestorEvent e) {
	    onFocusGained();
	}

	public void ancestorRemoved(AncestorEvent e) {
	    onFocusLost();
	}

	public void ancestorMoved(AncestorEvent e) {
	}
    }

    private class FactoryBkndMeasureDataImplementer implements
	FactoryBkndMeasureDataListener, Runnable {

	private ArrayList dataList = new ArrayList(1000);

	/**
	 * Clearing first keeps only the newest batch; a previous batch the Swing thread has not yet
	 * shown is dropped. Display is passed to the event dispatch thread through invokeLater because
	 * updateDisplay updates Swing components. The list is locked where it is changed, not during
	 * the tracker read, so run() on the event thread never waits for the tracker.
	 */
	public void dataAvailable(FactoryBkndMeasureDataEvent e) {
	    synchronized(this) {
		dataList.clear();
	    }

	    try {
		MeasureData[] mData =
		    Diagnostics.parentApp.getInterface().readFactoryBkndMeasureData(e.getNumMeasurements());

		if(mData != null) {
		    synchronized(this) {
			dataList.add(mData);
		    }
		    SwingUtilities.invokeLater(this);
		}
	    } catch(Exception exc) {
		exc.printStackTrace();
	    }
	}

	/**
	 * Runs on the event dispatch thread through invokeLater.
	 */
	public synchronized void run() {
	    if(dataList.isEmpty())
		return;

	    // If measurement was stopped after the batch was queued, the batch is not shown; it stays
	    // in dataList until the next event clears it.
	    if(factoryBkndMeasurementsStarted) {
		MeasureData[] mData = (MeasureData[]) dataList.remove(0);

		for(int i = 0; i < mData.length; i++) {
		    // A null entry ends the usable data in the batch, and later entries are ignored.
		    if(mData[i] == null)
			break;

		    updateDisplay(mData[i]);
		}
		return;
	    }
	}
    }

    private class HomeCmdListener implements ThreadListener {
	public void commandComplete() {
	    //Force the graphics to be recalculated on the next refresh
	    if(oldDimension.getHeight() != 0 && oldDimension.getWidth() != 0) {
		// The same forced recalculation as in onFocusGained, done once the Home command has
		// finished.
		oldDimension.setSize(50000, 50000);
		fontCalculatedOnce = false;
	    }

	    Object[] errorCodeObj = diagnosticsThread.peekResponse();

	    // beamBroken is cleared only when the Home command reports no error; homeCmdInProgress is
	    // cleared either way.
	    if(errorCodeObj != null && errorCodeObj[0] == null)
		beamBroken = false;

	    homeCmdInProgress = false;
	}
    }
}
