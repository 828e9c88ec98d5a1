/*
 * Shows a tracker's alarms, statuses and diagnostics in three Swing lists, fed both by live
 * listener callbacks and by a one-time history load on a background thread. Each listener queues
 * the message in its own list and schedules itself on the event-dispatching thread with
 * invokeLater, where run hands the oldest queued item to onAlarm, onStatus or onDiagnostic, so
 * list-model changes from either source happen on that thread. Alarms and statuses stay sorted by
 * number or code and are dropped when their state turns false, while diagnostics are newest-first,
 * deduplicated and capped at 25. waitUntilStable callers are released once the history load ends.
 */
package smx.tracker.apps4xxx.asyncmsgdisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import smx.tracker.Alarm;
import smx.tracker.Diagnostic;
import smx.tracker.InterfaceBusyException;
import smx.tracker.NoDataAvailableException;
import smx.tracker.Status;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.StatusEvent;
import smx.tracker.event.StatusListener;

public class AsyncMsgDisplay extends TrackerApp {

    /**
     * The three listener instances are registered with the tracker in the constructor and also
     * called directly by AsyncThread to replay history, so both paths share the same queues.
     */
    private AsyncDispStatusListener statusListener = new AsyncDispStatusListener();
    private AsyncDispAlarmListener alarmListener = new AsyncDispAlarmListener();
    private AsyncDispDiagListener diagListener = new AsyncDispDiagListener();
    /**
     * Guarded by this object's monitor; it goes from false to true once, in notifyAppStable, and
     * waitUntilStable loops on it.
     */
    private boolean applicationIsStable = false;
    /**
     * Shared by all instances for border titles and list labels; getString throws
     * MissingResourceException if a key is absent.
     */
    public static ResourceBundle res = ResourceBundle.getBundle("smx.tracker.appskeystone.asyncmsgdisplay.AsyncMsgDisplayBundle",
	    Locale.getDefault());

    /**
     * Event-queue connected class for forwarding the status messages to the event-dispatching thread.
     **/
    private class AsyncDispStatusListener implements StatusListener, Runnable {
	/**
	 * FIFO of statuses waiting for the event thread; locked because statusChanged can run on the
	 * tracker's callback thread or AsyncThread while run drains it on the event thread.
	 */
	private ArrayList msg = new ArrayList();

	public void statusChanged(StatusEvent evt) {
	    synchronized (msg) {
		msg.add(evt.getStatus());
	    }
	    // Each add schedules this same Runnable once more, so the number of pending runs always
	    // matches the number of queued items and each run removes exactly one.
	    SwingUtilities.invokeLater(this);
	}


	public void run() {
	    synchronized (msg) {
		// remove(0) takes the oldest entry, so statuses are applied in arrival order; producers
		// wait on the lock while onStatus updates the list.
		onStatus((Status)(msg.remove(0)));
	    }
	}
    }//private class

    /**
     * Event-queue connected class for forwarding the alarm messages to the event-dispatching thread.
     **/
    private class AsyncDispAlarmListener implements AlarmListener, Runnable {
	/**
	 * Same queue-and-forward scheme as the status listener, for alarms.
	 */
	private ArrayList msg = new ArrayList();

	public void alarmChanged(AlarmEvent evt) {
	    synchronized (msg) {
		msg.add(evt.getAlarm());
	    }
	    SwingUtilities.invokeLater(this);
	}


	public void run() {
	    synchronized (msg) {
		// One queued alarm per run, oldest first, applied while holding the queue lock.
		onAlarm((Alarm)msg.remove(0));
	    }
	}
    }//private class

    /**
     * Event-queue connected class for forwarding the diagnostic messages to the event-dispatching thread.
     **/
    private class AsyncDispDiagListener implements DiagnosticListener, Runnable {
	/**
	 * Same queue-and-forward scheme, for diagnostics.
	 */
	private ArrayList msg = new ArrayList();

	public void diagnosticReported(DiagnosticEvent evt) {
	    synchronized (msg) {
		msg.add(evt.getDiagnostic());
	    }
	    SwingUtilities.invokeLater(this);
	}

	public void run() {
	    synchronized (msg) {
		onDiagnostic((Diagnostic)msg.remove(0));
	    }
	}
    }//private class


    /**
     * Loads history once; the constructor starts its own thread, so creating an instance is
     * enough.
     */
    private class AsyncThread implements Runnable {
	private Tracker trk;

	private void setExclusiveAccess() throws TrackerException {
	    int i;

	    // Retries only on InterfaceBusyException, up to 10 times with 100 ms sleeps, about one
	    // second in all; any other TrackerException leaves at once. An interrupt just cuts one
	    // sleep short.
	    for(i = 0; i < 10; ++i) {
		try {
		    trk.setExclusiveAccess();
		    //we succeeded
		    break;
		} catch(InterfaceBusyException e) {
		    //wait a time and try again
		    try {
			Thread.sleep(100);
		    } catch(InterruptedException f) { }
		}
	    }
	    // i reaches 10 only if every try was busy; this last call lets its exception reach the
	    // caller instead of giving up silently.
	    if (10 == i) {
		//We never got access so go ahead and throw exception
		trk.setExclusiveAccess();
	    }
	}

	private void clearExclusiveAccess() throws TrackerException {
	    trk.clearExclusiveAccess();
	}

	public AsyncThread(Tracker t) {
	    // Daemon so it never keeps the JVM alive; trk is set before start, so run sees it.
	    Thread thr = new Thread(this, "Async Display Thread");
	    thr.setDaemon(true);
	    trk = t;
	    thr.start();
	}

	//Loads the alarm, diagnostic and status history, hands it to the
	//event thread through the listeners, then signals there that the
	//application is stable
	public void run() {
	    Alarm[] alm;
	    Status[] sts;
	    Diagnostic[] dgn;

	    try {
		// Exclusive access covers all three history reads, and the finally block releases it even
		// if a read throws.
		setExclusiveAccess();
		try {
		    try {
			// Each category has its own NoDataAvailableException catch, so an empty alarm history
			// still lets diagnostics and statuses load.
			alm = trk.alarmHistory();
			for(int i = 0, j = alm.length; i < j; ++i) {
			    // History is replayed through the live listeners, so it gets the same dedup, sort
			    // and event-thread rules, and may interleave with live events that arrive
			    // meanwhile.
			    alarmListener.alarmChanged(new AlarmEvent(trk, alm[i]));
			}
		    } catch(NoDataAvailableException e) { }
		    try {
			dgn = trk.diagnosticHistory();
			for(int i = 0, j = dgn.length; i < j; ++i) {
			    diagListener.diagnosticReported(new DiagnosticEvent(trk, dgn[i]));
			}
		    } catch(NoDataAvailableException e) { }
		    try {
			sts = trk.statusHistory();
			for(int i = 0, j = sts.length; i < j; ++i) {
			    statusListener.statusChanged(new StatusEvent(trk, sts[i]));
			}
		    } catch(NoDataAvailableException e) { }
		} finally {
		    clearExclusiveAccess();
		}
	    } catch (TrackerException ee) {
	    	// Failures, including never getting exclusive access, are only printed.
	    	ee.printStackTrace();
	    }
	    // Reached even when a TrackerException cuts the load short, so waitUntilStable callers are
	    // released either way. Queued after the history, so the lists hold it by then.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    notifyAppStable();
		}
	    });
	}//run
    }//private class



    Border spareBorder1;
    TitledBorder spareTitledBorder1;
    Border spareBorder2;
    TitledBorder spareTitledBorder2;
    Border spareBorder3;
    TitledBorder spareTitledBorder3;
    /**
     * Each scroll pane hosts one list; the list models are DefaultListModel, which the insert,
     * remove and click handlers cast to.
     */
    JScrollPane errorScrollPane = new JScrollPane();
    JScrollPane statusScrollPane = new JScrollPane();
    JScrollPane alarmScrollPane = new JScrollPane();
    JList errorList = new JList(new DefaultListModel());
    JList statusList = new JList(new DefaultListModel());
    JList alarmList = new JList(new DefaultListModel());
    Border alarmBorder;
    TitledBorder alarmTitledBorder;
    Border statusBorder;
    TitledBorder statusTitledBorder;
    Border errorBorder;
    TitledBorder errorTitledBorder;

    /**
     * Creates a new AsyncMsgDisplay application.
     * @param title The title string.
     * @param t Tracker object.
     * @param frame Main application frame.
     */
    public AsyncMsgDisplay(String title, Tracker t, JFrame frame) {
	super(title, t, frame);
	try {
	    // Lists are built before the listeners are registered, so no callback can reach a list
	    // that is not yet set up.
	    jbInit();
	    trk.addStatusListener(statusListener);
	    trk.addAlarmListener(alarmListener);
	    trk.addDiagnosticListener(diagListener);
	    // Started after registration, so live events arriving during the load are kept; any
	    // duplicates are dropped by the insert methods.
	    new AsyncThread(trk);
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    private void jbInit() throws Exception {

	// Three identical etched borders wrapped in titled borders; each scroll pane gets equal
	// minimum, maximum and preferred sizes, fixing it at that size.
	alarmBorder = BorderFactory.createEtchedBorder(Color.white,new Color(134,134,134));
	statusBorder = BorderFactory.createEtchedBorder(Color.white,new Color(134,134,134));
	errorBorder = BorderFactory.createEtchedBorder(Color.white,new Color(134,134,134));
	alarmTitledBorder = new TitledBorder(alarmBorder,res.getString("Alarm"));
	statusTitledBorder = new TitledBorder(statusBorder,res.getString("Status"));
	errorTitledBorder = new TitledBorder(errorBorder,res.getString("Error"));
	statusScrollPane.setBorder(statusTitledBorder);
	statusScrollPane.setMaximumSize(new Dimension(210, 110));
	statusScrollPane.setMinimumSize(new Dimension(210, 110));
	statusScrollPane.setPreferredSize(new Dimension(210, 110));
	alarmScrollPane.setBorder(alarmTitledBorder);
	alarmScrollPane.setMaximumSize(new Dimension(170, 110));
	alarmScrollPane.setMinimumSize(new Dimension(170, 110));
	alarmScrollPane.setPreferredSize(new Dimension(170, 110));
	errorScrollPane.setBorder(errorTitledBorder);
	errorScrollPane.setMaximumSize(new Dimension(210, 110));
	errorScrollPane.setMinimumSize(new Dimension(210, 110));
	errorScrollPane.setPreferredSize(new Dimension(210, 110));
	errorList.setMaximumSize(new Dimension(170, 70));
	errorList.setMinimumSize(new Dimension(170, 70));
	errorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	errorList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		errorList_mouseClicked(e);
	    }
	});
	statusList.setMaximumSize(new Dimension(170, 70));
	statusList.setMinimumSize(new Dimension(170, 70));
	statusList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	statusList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		statusList_mouseClicked(e);
	    }
	});
	alarmList.setMaximumSize(new Dimension(130, 70));
	alarmList.setMinimumSize(new Dimension(130, 70));
	alarmList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	alarmList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		alarmList_mouseClicked(e);
	    }
	});
	    // Each list goes into its pane's viewport so it scrolls; panes are added in status, alarm,
	    // error order.
	    this.add(statusScrollPane, null);
	    statusScrollPane.getViewport().add(statusList, null);
	    this.add(alarmScrollPane, null);
	    alarmScrollPane.getViewport().add(alarmList, null);
	    this.add(errorScrollPane, null);
	    errorScrollPane.getViewport().add(errorList, null);
    }

    /**
     * Runs on the event thread, queued after the history runnables; the flag check makes a repeat
     * call a no-op.
     */
    private synchronized void notifyAppStable() { //called when the history has been loaded
    if (!applicationIsStable) {
	applicationIsStable = true;
	notifyAll();
    }
    }
    /**
     * Blocks until this application has finished loading.
     */
    public synchronized void waitUntilStable() {
    // The loop guards against spurious wakeups. An interrupt ends the wait early with the flag
    // still false. notifyAppStable runs on the event thread, so calling this there would block
    // forever.
    try {
	while (!applicationIsStable) wait();
    } catch(InterruptedException e) { }
    }

    /**
     * Removes the listeners from the tracker and stops this application.
     */
    public void stop() {
	// Stops new callbacks; runnables already queued on the event thread still run afterwards.
	trk.removeStatusListener(statusListener);
	trk.removeAlarmListener(alarmListener);
	trk.removeDiagnosticListener(diagListener);
	super.stop();
    }

    /**
     * Linear scan of a list kept ascending by alarm number: stop at the first larger number, or
     * return if the number is present. Example: numbers 3, 7, 9 and inserting 5 stops at index 1,
     * giving 3, 5, 7, 9; inserting 12 scans to the end and appends at index 3.
     */
    private void insertAlarm(Alarm alm) {
	DefaultListModel mdl;
	int sz, insertIndex;
	AlarmListElement a;
	mdl = (DefaultListModel)alarmList.getModel();
	sz = mdl.getSize();
	for (insertIndex = 0; insertIndex < sz; ++insertIndex) {
	    a = (AlarmListElement)mdl.getElementAt(insertIndex);
	    if (alm.getAlarmNumber() < a.msg.getAlarmNumber()) {
		//We have found the insertion point
		break;
	    } else if (alm.getAlarmNumber() == a.msg.getAlarmNumber()) {
		//This alarm is already in the list so do nothing
		return;
	    }
	}
	//Keep the list sorted by alarm number
	mdl.add(insertIndex, new AlarmListElement(alm));
    }

    /**
     * Because the list is sorted, meeting a larger number proves the alarm is absent, so the scan
     * stops early.
     */
    private void removeAlarm(Alarm alm) {
	DefaultListModel mdl;
	int sz, removeIndex;
	AlarmListElement a;
	mdl = (DefaultListModel)alarmList.getModel();
	sz = mdl.getSize();
	for (removeIndex = 0; removeIndex < sz; ++removeIndex) {
	    a = (AlarmListElement)mdl.getElementAt(removeIndex);
	    if (alm.getAlarmNumber() < a.msg.getAlarmNumber()) {
		//The alarm we were asked to remove was not in the list so do nothing
		return;
	    } else if (alm.getAlarmNumber() == a.msg.getAlarmNumber()) {
		//This alarm is in the list so remove it
		break;
	    }
	}
	// Covers an empty list and an alarm larger than every entry, where the loop runs out without a
	// match.
	if (removeIndex == sz) {
	    return;
	}
	mdl.removeElementAt(removeIndex);
    }

    private void onAlarm(Alarm alm) {
	// A true state adds the alarm and false removes it; repeats of either are harmless.
	if (true == alm.getState()) {
	    insertAlarm(alm);
	} else {
	    removeAlarm(alm);
	}
    }

    /**
     * Same sorted insertion as insertAlarm, keyed by status code, so each code appears at most
     * once.
     */
    private void insertStatus(Status sts) {
	DefaultListModel mdl;
	int sz, insertIndex;
	StatusListElement a;
	mdl = (DefaultListModel)statusList.getModel();
	sz = mdl.getSize();
	for (insertIndex = 0; insertIndex < sz; ++insertIndex) {
	    a = (StatusListElement)mdl.getElementAt(insertIndex);
	    if (sts.getCode() < a.msg.getCode()) {
		//We have found the insertion point
		break;
	    } else if (sts.getCode() == a.msg.getCode()) {
		//This status is already in the list so do nothing
		return;
	    }
	}
	//Keep the list sorted by status code
	mdl.add(insertIndex, new StatusListElement(sts));
    }

    /**
     * Same early-exit removal as removeAlarm, keyed by status code.
     */
    private void removeStatus(Status sts) {
	DefaultListModel mdl;
	int sz, removeIndex;
	StatusListElement a;
	mdl = (DefaultListModel)statusList.getModel();
	sz = mdl.getSize();
	for (removeIndex = 0; removeIndex < sz; ++removeIndex) {
	    a = (StatusListElement)mdl.getElementAt(removeIndex);
	    if (sts.getCode() < a.msg.getCode()) {
		//The status we were asked to remove was not in the list so do nothing
		return;
	    } else if (sts.getCode() == a.msg.getCode()) {
		//This status is in the list so remove it
		break;
	    }
	}
	if (removeIndex == sz) {
	    return;
	}
	mdl.removeElementAt(removeIndex);
    }

    private void onStatus(Status sts) {
	// True state shows the status, false clears it.
	if (true == sts.getState()) {
	    insertStatus(sts);
	} else {
	    removeStatus(sts);
	}
    }

    /**
     * A diagnostic counts as present only if both code and ID match; the list is ordered by
     * arrival, not by these keys, so the whole list is scanned.
     */
    private boolean diagInList(Diagnostic dgn) {
	DefaultListModel mdl;
	int sz, index;
	DiagListElement a;
	mdl = (DefaultListModel)errorList.getModel();
	sz = mdl.getSize();
	for (index = 0; index < sz; ++index) {
	    a = (DiagListElement)mdl.getElementAt(index);
	    if (dgn.getCode() == a.msg.getCode()
		&& dgn.getID() == a.msg.getID()) {
		return true;
	    }
	}
	return false;
    }

    private void onDiagnostic(Diagnostic dgn) {
	DefaultListModel mdl;
	int sz;
	mdl = (DefaultListModel)errorList.getModel();
	sz = mdl.getSize();
	if (diagInList(dgn)) {
	    //It's already there so don't add it
	    return;
	}
	// The cap is 25: at exactly 25 entries the last one, index 24, is dropped before inserting, so
	// the size stays 25. Duplicates return earlier and never evict anything.
	if (25 == sz) {
	    //The list is full so remove last element (oldest)
	    mdl.removeElementAt(sz - 1);
	}
	// Index 0 holds the newest diagnostic, so the last entry is always the oldest.
	mdl.add(0, new DiagListElement(dgn));
    }

    /* Opens a details dialog for the double-clicked entry */
    final void errorList_mouseClicked(MouseEvent e) {
    DiagDetails dlg;
    // Only double-clicks open details. locationToIndex returns -1 on an empty list and otherwise
    // the nearest cell, so the check skips only the empty case.
    if (2 == e.getClickCount()) {
	DefaultListModel mdl;
	int inx;
	DiagListElement elem;
	mdl = (DefaultListModel)errorList.getModel();
	inx = errorList.locationToIndex(e.getPoint());
	if (inx >= 0) {
	    elem = (DiagListElement)mdl.getElementAt(inx);
	    dlg = new DiagDetails(frame, elem.toString(), true, elem.msg);
	    dlg.setVisible(true);
	}
    }
    }

    /* Opens a details dialog for the double-clicked entry */
    void statusList_mouseClicked(MouseEvent e) {
	// Same double-click handling as the error list, for statuses.
	StatusDetails dlg;
	if (2 == e.getClickCount()) {
	    DefaultListModel mdl;
	    int inx;
	    StatusListElement elem;
	    mdl = (DefaultListModel)statusList.getModel();
	    inx = statusList.locationToIndex(e.getPoint());
	    if (inx >= 0) {
		elem = (StatusListElement)mdl.getElementAt(inx);
		dlg = new StatusDetails(frame, elem.toString(), true, elem.msg);
		dlg.setVisible(true);
	    }
	}
    }

    /* Opens a details dialog for the double-clicked entry */
    void alarmList_mouseClicked(MouseEvent e) {
	// Same double-click handling, for alarms.
	AlarmDetails dlg;
	if (2 == e.getClickCount()) {
	    DefaultListModel mdl;
	    int inx;
	    AlarmListElement elem;
	    mdl = (DefaultListModel)alarmList.getModel();
	    inx = alarmList.locationToIndex(e.getPoint());
		    if (inx >= 0) {
			elem = (AlarmListElement)mdl.getElementAt(inx);
			dlg = new AlarmDetails(frame, elem.toString(), true, elem.msg);
			dlg.setVisible(true);
		    }
		}

    }

    //Used for placing only the alarm number in the display
    private class AlarmListElement {

	/**
	 * Keeps the full Alarm for the details dialog, while toString gives the text the JList shows.
	 */
	public Alarm msg;

	AlarmListElement(Alarm a) {
	    msg = a;
	}

	public String toString() {
	    return res.getString("Alarm_Number")+msg.getAlarmNumber();
	}
    }

    private class StatusListElement {
	public Status msg;
	StatusListElement(Status s) {
	    msg = s;
	}
	public String toString() {
	    // Codes 1 to 21 each map to their own bundle key; any other code shows the Unknown key.
	    switch(msg.getCode()) {
	    case 1:
		return res.getString("Measuring");
	    case 2:
		return res.getString("Need_Distance_Reset");
	    case 3:
		return res.getString("Laser_Not_Locked");
	    case 4:
		return res.getString("Isolator_Temp_Out_Of_Range");
	    case 5:
		return res.getString("Weather_Reading_Inaccurate");
	    case 6:
		return res.getString("Motors_Turned_Off");
	    case 7:
		return res.getString("Marginal_Target");
	    case 8:
		return res.getString("IFM_Dropout");
	    case 9:
		return res.getString("ADM_Dropout");
	    case 10:
		return res.getString("High_Radial_Speed");
	    case 11:
		return res.getString("No_Target");
	    case 12:
		return res.getString("Searching_For_Target");
	    case 13:
		return res.getString("Shutter_Closed");
	    case 14:
		return res.getString("Laser_Off");
	    case 15:
		return res.getString("Level_Enabled");
	    case 16:
		return res.getString("Motor_Position_Inaccurate");
	    case 17:
		return res.getString("Manual_Position_Change");
	    case 18:
		return res.getString("Clock_Set_Pending");
	    case 19:
		return res.getString("Close_To_Low_Physical_Stop");
	    case 20:
		return res.getString("Close_To_High_Physical_Stop");
	    case 21:
		return res.getString("ADM_Inaccurate");
	    default:
		return res.getString("Unknown");
	    }
	}
    }

    private class DiagListElement {

	/**
	 * Keeps the full Diagnostic for the details dialog and for the code and ID duplicate check.
	 */
	public Diagnostic msg;

	DiagListElement(Diagnostic s) {
	    msg = s;
	}

	public String toString() {
	    // Codes 1 to 8 map to their own keys; any other code uses the fallback key as written.
	    switch(msg.getCode()) {
	    case 1:
		return (res.getString("Motor_Failure"));
	    case 2:
		return (res.getString("Device_Reset"));
	    case 3:
		return (res.getString("Device_Failed"));
	    case 4:
		return (res.getString("Realtime_Clock_Has_Been_Reset"));
	    case 5:
		return (res.getString("Realtime_Clock_Not_Set"));
	    case 6:
		return (res.getString("Default_Cfg_Loaded"));
	    case 7:
		return (res.getString("No_Encoder_Maps_Loaded"));
	    case 8:
		return (res.getString("Internal_Tracker_Error"));
	    default:
		return (res.getString("Unkown_Error"));
	    }
	}
    }
}
