/*
 * Builds a Swing panel of buttons that send commands to the tracker through a TrackerPadThread
 * worker and keeps the buttons in step with tracker status. Each handler builds an Object[]
 * command and passes it to doThreadTransaction. That call either blocks for the reply or registers
 * a completion listener and shows a wait dialog. Replies pass through processResponse, which
 * reports errors and refreshes the motor, tracking, ADM and shutter flags that enableButtons
 * reads. Tracker busy events are queued and replayed on the Swing event thread. When the parameter
 * string holds an "a" option, the panel stays hidden, and after a command completes it opens one
 * dialog and then stops the application.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DataTagUnsigned8;
import smx.tracker.DistanceMode;
import smx.tracker.InterferometerOnly;
import smx.tracker.InterferometerSetByADM;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.PleaseWait;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;

/**
 * This Application provides a JPanel that allows commands to be issued to
 * the Tracker.
 */
public class TrackerPad extends TrackerApp
{

    ///////////////////////////////////////////////
    // TrackerPad members
    private TrackerPadThread padThread = null;
    /**
     * Written only by setBusy. It is true while the tracker reports a command or measurement in
     * progress, and from the start of an asynchronous transaction until its reply is processed.
     */
    private boolean busy = false;
    /**
     * Once true, every button in buttonPanel stays disabled even when enableButtons(true) is
     * called. Only stop sets it, so the lockout lasts for the rest of the panel's life.
     */
    private boolean buttonLockout = false;
    /**
     * Shared by the asynchronous paths. It is disposed either in onThreadCmdComplete or in
     * setDistCmdComplete, depending on which listener was registered for the command.
     */
    private PleaseWait pleaseWaitDialog = null;
    /**
     * Registered only by the ADM branch of openSetDistance, in place of threadComplete, so the
     * set-distance reply bypasses processResponse.
     */
    private setDistCmdComplete setDistListener = new setDistCmdComplete();

    /**
     * These status flags are overwritten by processResponse from each status array. Until the
     * first reply arrives, motorsFailed is true, so enableButtons keeps the motors button and the
     * motion buttons disabled.
     */
    private boolean trackingOn = true;
    private boolean motorsOn = false;
    private boolean motorsFailed = true;
    private boolean admCapable = false;
    /**
     * Never read from the tracker. It flips on every Backsight click and is sent as the argument
     * of HOME and passed to the drive dialogs.
     */
    private boolean backsightMode = false;

    private boolean shutterOpen = true;

    /**
     * Starts false and becomes true once. waitUntilStable blocks until then.
     */
    private boolean appIsStable = false;
    /**
     * Upper-cased text of the last "a" option, for example "SET_DISTANCE". An empty value means
     * the full button panel is built and shown.
     */
    private String appFraction = "";

    /**
     * Handed to the TrackerPadThread constructor and re-added by each asynchronous transaction. It
     * removes itself when its command completes, so each registration covers exactly one reply.
     */
    private ThreadCmdComplete threadComplete = new ThreadCmdComplete();
    /**
     * Registered with the tracker in padInit and removed first thing in stop.
     */
    private BusyThreadListener busyListener = new BusyThreadListener();

    public static final ResourceBundle res = ResourceBundle.getBundle
         ("smx.tracker.apps4xxx.trackerpad.TrackerPadBundle", Locale.getDefault());
    public static MessageFormat formatter = new MessageFormat("");
    public static NumberFormat form = NumberFormat.getNumberInstance(Locale.getDefault());

    /**
     * Enables or disables every button currently in buttonPanel, then, only when enabling,
     * disables individual buttons whose action the cached status cannot support and relabels the
     * toggle buttons. The status overrides only ever disable; they never re-enable a button the
     * loop turned off.
     */
    private void enableButtons(boolean enable)
    {
        boolean state;

        // disable all buttons if locked out or not enabled
        state = enable && !buttonLockout;
        // Only components that are buttons are touched. A button removed from the panel by a
        // "b...=off" option keeps whatever state it last had.
        Component[] c = buttonPanel.getComponents();
        for(int j=0, length=c.length; j<length; j++)
        {
            if (c[j] instanceof JButton)
            {
                ((JButton)c[j]).setEnabled(state);
            }
        }

        // close button ignores the lockout
        closeButton.setEnabled(enable);
        if (enable)
        {
            // Motion needs motors on and not failed. For example, motorsOn=true with
            // motorsFailed=false leaves these five enabled. motorsOn=false disables them.
            if (! (motorsOn && (! motorsFailed)))
            {
                homeButton.setEnabled(false);
                searchButton.setEnabled(false);
                findBeamButton.setEnabled(false);
                driveOptionButton.setEnabled(false);
                backsightButton.setEnabled(false);
            }
            if (! admCapable)
            {
                // A tracker without ADM has no distance mode to change.
                distanceModeButton.setEnabled(false);
            }
            // Status value 2 marks failed motors. Toggling them is then refused until a later
            // status reports otherwise.
            if (motorsFailed)
            {
                motorsButton.setEnabled(false);
            }
            // The label names the action a click will take, which matches the handler sending the
            // negated flag.
            if (motorsOn)
            {
                motorsButton.setText(res.getString("Turn_Motors_Off"));
            }
            else
            {
              motorsButton.setText(res.getString("Turn_Motors_On"));
            }
            if (trackingOn)
            {
              trackingButton.setText(res.getString("Turn_Tracking_Off"));
            }
            else
            {
              trackingButton.setText(res.getString("Turn_Tracking_On"));
            }
            if (shutterOpen)
            {
              shutterButton.setText(res.getString("Close_Shutter"));
            }
            else
            {
                shutterButton.setText(res.getString("Open_Shutter"));
            }
        }
    }

    /**
     * Only records the flag. The effect appears at the next enableButtons call.
     */
    private void setButtonLockout(boolean v)
    {
        buttonLockout = v;
    }

    /**
     * set busy and enable/disable buttons
     */
    private synchronized void setBusy(boolean v)
    {
        // Synchronized so that a busy event and an asynchronous transaction cannot interleave
        // their flag write and button update.
        busy = v;
        enableButtons (! busy);
    }

    /**
     * The busy listener is attached before the worker thread exists, so busy changes caused by the
     * worker's first command are already observed.
     */
    private void padInit()
    {
        trk.addBusyListener(busyListener);

        padThread = new TrackerPadThread(trk, threadComplete);
    }

    /**
     * Splits the parameter string on "-", keeping the dashes as tokens. The token after one or
     * more dashes is an option, and its first character selects it. Only "a" options are used
     * here, and a later one replaces an earlier one. For example, "-bHome=off -a set_distance"
     * yields appFraction "SET_DISTANCE". Text before the first dash is skipped.
     */
    private void processAppFraction(String segment)
    {
        if(segment == null) return;
        try
        {
            StringTokenizer st = new StringTokenizer(segment, "-", true);
            // The loop has no normal exit. It ends when nextToken runs out and throws
            // NoSuchElementException, which also covers a trailing dash with nothing after it.
            while(true)
            {
                String nextToken = st.nextToken();
                if(nextToken.equals("-"))
                {
                    do
                    {
                        nextToken = st.nextToken();
                    }
                    while (nextToken.equals("-"));

                    String value = nextToken.trim();
                    char ch1 = value.charAt(0);

                    switch (ch1)
                    {
                        case 'a':
                        {
                            // The option letter is dropped and the rest is trimmed and
                            // upper-cased, so "-a manual_drive" and "-aMANUAL_DRIVE" give the same
                            // value.
                            appFraction = value.substring(1).trim();
                            appFraction = appFraction.toUpperCase();
                            break;
                        }
                    }
                }
            }
        }
        catch (NoSuchElementException e)
        {
            return;
        }
    }

    /*
     * Button defaults
     */
    private void processButtonSetting(String buttonSetting)
    {
        JButton button = null;
        boolean set;

        try
        {
            // buttonName still contains the "=on/off" tail, which is why the lookups below use
            // startsWith. For example, "bHome=off" gives "Home=off", which matches "Home".
            String buttonName = buttonSetting.substring(1).trim();
            int eq = buttonSetting.indexOf("=");
            if(-1 == eq) return;
            String settingState = buttonSetting.substring(eq +1).trim();
            if(settingState.equalsIgnoreCase("off"))
            {
              set = false;
            }
            else if(settingState.equalsIgnoreCase("on"))
            {
              set = true;
            }
            else
            {
              return;
            }

            // The checks are independent ifs, so if several prefixes matched, the last one would
            // win. Names that match nothing leave button null and change nothing.
            if(buttonName.startsWith("Initialize")) button = initializeButton;
            if(buttonName.startsWith("Home")) button = homeButton;
            if(buttonName.startsWith("MotorState")) button = motorsButton;
            if(buttonName.startsWith("TrackingMode")) button = trackingButton;
            if(buttonName.startsWith("ShutterState")) button = shutterButton;
            if(buttonName.startsWith("Backsight")) button = backsightButton;
            if(buttonName.startsWith("SearchT")) button = searchButton;
            if(buttonName.startsWith("HighlightBeam")) button = findBeamButton;
            if(buttonName.startsWith("DriveOption")) button = driveOptionButton;
            if(buttonName.startsWith("DistMode")) button = distanceModeButton;
            if(buttonName.startsWith("SetTarget")) button = setTargetButton;
            if(buttonName.startsWith("SetWeather")) button = weatherButton;
            if(buttonName.startsWith("TempConfig")) button = tempCfgButton;
            if(buttonName.startsWith("SetTime")) button = timeButton;
            if(buttonName.startsWith("SetDistance")) button = setDistanceButton;
            if(button != null)
            {
              if(set) buttonPanel.add(button);
              else buttonPanel.remove(button);
            }

            // Close lives in closePanel, not buttonPanel, so it is handled apart from the table
            // above.
            if(buttonName.startsWith("Close"))
            {
               button = closeButton;
               if(set) closePanel.add(button);
               else closePanel.remove(button);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            return;
        }
    }


    /*
     * SMX parameter defaults
     */
    private void processParam(String param)
    {
        if(param == null) return;
        try
        {
            StringTokenizer st = new StringTokenizer(param, "-", true);
            while(true)
            {
                String nextToken = st.nextToken();
                if(nextToken.equals("-"))
                {
                    do
                    {
                        nextToken = st.nextToken();
                    }
                    while (nextToken.equals("-"));

                    String value = nextToken.trim();
                    char ch1 = value.charAt(0);
                    switch (ch1)
                    {
                        case 'b':                                          // button settings
                        {
                            processButtonSetting(value);
                            break;
                        }
                        default:
                           break;
                    }
                }
            }
        }
        catch (NoSuchElementException e)
        {
            return;
        }
    }

    /**
     * The order matters. appFraction must be known before deciding whether to build the visible
     * panel, the button options must be applied after the panel is built, and the worker thread
     * starts last.
     */
    public TrackerPad(String param, Tracker trk, JFrame f)
    {
        super(param, trk, f);
        processAppFraction(param);
        try
        {
            // In the hidden mode jbInit is skipped, so the buttons exist but have no labels or
            // listeners.
            if(! appFraction.equals("")) this.setVisible(false);
            else jbInit();
            processParam(param);
            padInit();
        }
        catch(Exception e)
        {
            // Exceptions are printed and swallowed. If jbInit or processParam throws, padInit
            // never runs and padThread stays null.
            e.printStackTrace();
        }
    }

    /**
     * Gives each button its bundle label and an adapter that forwards clicks to the matching
     * handler. It then lays out the buttons in a single column in the order added below, with
     * Close in its own panel at the bottom.
     */
    private void jbInit() throws Exception
    {
        homeButton.setText(res.getString("Home"));
        homeButton.addActionListener(new TrackerPad_homeButton_actionAdapter(this));
        this.setLayout(borderLayout1);
        trackingButton.setText(res.getString("Tracking"));
        trackingButton.addActionListener(new TrackerPad_trackingButton_actionAdapter(this));
        motorsButton.setText(res.getString("Motors"));
        motorsButton.addActionListener(new TrackerPad_motorsButton_actionAdapter(this));
        searchButton.setText(res.getString("Search"));
        searchButton.addActionListener(new TrackerPad_searchButton_actionAdapter(this));
        distanceModeButton.setText(res.getString("Distance_Measure_Mode"));
        distanceModeButton.addActionListener(new TrackerPad_distanceModeButton_actionAdapter(this));
        initializeButton.setText(res.getString("Initialize"));
        initializeButton.addActionListener(new TrackerPad_initializeButton_actionAdapter(this));
        findBeamButton.setText(res.getString("Highlight_Beam"));
        findBeamButton.addActionListener(new TrackerPad_findBeamButton_actionAdapter(this));
        setTargetButton.setText(res.getString("Set_Target_Type"));
        setTargetButton.addActionListener(new TrackerPad_setTargetButton_actionAdapter(this));
        weatherButton.setText(res.getString("Weather_Settings"));
        weatherButton.addActionListener(new TrackerPad_weatherButton_actionAdapter(this));
        tempCfgButton.setText(res.getString("Temperature_Sensor_Config"));
        tempCfgButton.addActionListener(new TrackerPad_tempCfgButton_actionAdapter(this));
        backsightButton.setText(res.getString("Backsight"));
        backsightButton.addActionListener(new TrackerPad_backsightButton_actionAdapter(this));
        buttonPanel.setLayout(gridLayout1);
        closeButton.setText(res.getString("Close"));
        closeButton.addActionListener(new TrackerPad_closeButton_actionAdapter(this));
        gridLayout1.setColumns(1);
        // A GridLayout with zero rows and one column grows one row per button, so adding or
        // removing buttons never needs a row count.
        gridLayout1.setRows(0);
        gridLayout1.setVgap(3);
        shutterButton.setText(res.getString("Shutter"));
        shutterButton.addActionListener(new TrackerPad_shutterButton_actionAdapter(this));
        timeButton.setText(res.getString("Set_Time"));
        timeButton.addActionListener(new TrackerPad_timeButton_actionAdapter(this));
        driveOptionButton.setText(res.getString("Drive_Option"));
        driveOptionButton.addActionListener(new TrackerPad_driveOptionButton_actionAdapter(this));
        setDistanceButton.setText(res.getString("Set_Distance"));
        setDistanceButton.addActionListener(new TrackerPad_setDistanceButton_actionAdapter(this));
        this.add(closePanel,  BorderLayout.SOUTH);
        this.add(buttonPanel,  BorderLayout.CENTER);
        buttonPanel.add(initializeButton, null);
        buttonPanel.add(homeButton, null);
        buttonPanel.add(motorsButton, null);
        buttonPanel.add(trackingButton, null);
        buttonPanel.add(shutterButton, null);
        buttonPanel.add(backsightButton, null);
        buttonPanel.add(searchButton, null);
        buttonPanel.add(findBeamButton, null);
        buttonPanel.add(driveOptionButton, null);
        buttonPanel.add(distanceModeButton, null);
        buttonPanel.add(setTargetButton, null);
        buttonPanel.add(weatherButton, null);
        buttonPanel.add(tempCfgButton, null);
        buttonPanel.add(timeButton, null);
        buttonPanel.add(setDistanceButton, null);
    }

    /**
     * These are created as fields even when jbInit is skipped. This lets enableButtons and
     * processButtonSetting use them without null checks.
     */
    JButton homeButton = new JButton();
    JButton trackingButton = new JButton();
    JButton motorsButton = new JButton();
    JButton searchButton = new JButton();
    JButton distanceModeButton = new JButton();
    JButton initializeButton = new JButton();
    JButton findBeamButton = new JButton();
    JButton setTargetButton = new JButton();
    JButton weatherButton = new JButton();
    JButton tempCfgButton = new JButton();
    JButton backsightButton = new JButton();
    JPanel buttonPanel = new JPanel();
    JPanel closePanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JButton closeButton = new JButton();
    GridLayout gridLayout1 = new GridLayout();
    JButton shutterButton = new JButton();
    JButton timeButton = new JButton();
    JButton driveOptionButton = new JButton();
    JButton setDistanceButton = new JButton();

    // called when the first command has completed
    private synchronized void signalAppStable()
    {
        // Only the first call changes state and wakes waiters. Later completions are no-ops here.
        if(! appIsStable)
        {
            appIsStable = true;
            this.notifyAll();
        }
    }

    /**
     * Blocks the caller on this object's monitor until signalAppStable has run. The while loop
     * guards against spurious wakeups.
     */
    public synchronized void waitUntilStable()
    {
        try
        {
            while(! appIsStable)
            {
                this.wait();
            }
        }
        catch(InterruptedException e) {}
    }

    /**
     * Detaches the busy listener first, so a late busy event cannot re-enable buttons. It then
     * locks and disables the buttons before shutting the worker down.
     */
    public void stop()
    {
        trk.removeBusyListener(busyListener);
        setButtonLockout(true);
        enableButtons(false);          // disable buttons
        padThread.shutdown();
        padThread = null;
        super.stop();
    }

    /**
     * Receives the completion callback for commands sent with threadComplete registered. The
     * actual UI work is deferred to the Swing event thread through Runnable.run.
     */
    private class ThreadCmdComplete implements ThreadListener, Runnable
    {
        public void commandComplete()
        {
            // run is only scheduled here. The listener removal and stability signal happen
            // immediately on the caller's thread, before run executes.
            SwingUtilities.invokeLater(this);
            padThread.removeThreadListener(this);
            signalAppStable();
        }

        public void run()
        {
            // onThreadCmdComplete consumes the reply and refreshes the flags before
            // showAppFraction. That way a drive dialog opened there gets the current tracking and
            // motor state.
            onThreadCmdComplete();
            showAppFraction();
        }
    }

    /**
     * Completion handler for the ADM set-distance command sent by openSetDistance. Unlike
     * ThreadCmdComplete, it works directly on the thread that calls commandComplete and reads the
     * raw reply, so the cached status flags are not refreshed.
     */
    private class setDistCmdComplete implements ThreadListener
    {
        public void commandComplete()
        {
            padThread.removeThreadListener(this);
            Object[] response = padThread.receiveResponse();
            if(pleaseWaitDialog != null) pleaseWaitDialog.dispose();
            // Slot 0 of a reply holds a TrackerException or null.
            if(null != response[0])
            {
              TrackerExceptionString.displayErrorToUser(frame, (TrackerException)response[0], res.getString("Error"), "");
            }
System.out.println("after set dist");
			// In the SET_DISTANCE mode, showAppFraction returned without closing because
			// openSetDistance returned false. Closing happens here once the command has finished.
			if(appFraction.equals("SET_DISTANCE"))
			{
				closeApplication();
			}
        }
    }

    /**
     * Busy events can arrive on any thread. Each event is appended and one run is scheduled for
     * it, and each run removes the oldest event, so events are replayed on the event thread in
     * arrival order, one per scheduled run.
     */
    private class BusyThreadListener implements BusyListener, Runnable
    {
        private ArrayList event = new ArrayList();
        /**
         * Synchronized together with run, so the list is never modified from two threads at once.
         */
        public synchronized void stateChanged(BusyEvent e)
        {
            // Schedule work to get done in a safe place
            event.add(e);
            SwingUtilities.invokeLater(this);
        }

        public synchronized void run()
        {
            // this gets executed in the event thread which is safe
            onBusy((BusyEvent)event.remove(0));
        }
    }

    // called by busy listener
    void onBusy(BusyEvent e)
    {
        // Either activity counts as busy. For example, command false with measure true still
        // disables the buttons.
        boolean isBusy = e.getCommandState() || e.getMeasureState();
        setBusy(isBusy);
    }

    /**
     * The reply must be processed before setBusy(false), because enableButtons reads the flags
     * that processResponse has just updated.
     */
    private void onThreadCmdComplete()
    {
        if(pleaseWaitDialog != null)
        {
            pleaseWaitDialog.dispose();
            pleaseWaitDialog = null;
        }
        processResponse(padThread.receiveResponse());
        setBusy(false);
    }

    /**
     * A reply is a three-slot array: [0] an error or null, [1] a status array, [2] extra data for
     * the caller, which is returned. A status array starting with a TrackerException is reported
     * as an error.
     */
    private Object[] processResponse(Object[] response)
    {
        if(null != response[0])
        {
          TrackerExceptionString.displayErrorToUser(frame, (TrackerException)response[0], res.getString("Error"), "");
        }

        // extract application return value
        Object[] applicationReturn = (Object[])response[1];

        // When the status array starts with a TrackerException, all status fields keep their
        // previous values.
        if(TrackerException.class.isAssignableFrom(applicationReturn[0].getClass()))
        {
          // This is shown after, and independently of, any error already shown from slot 0, so one
          // reply can produce two error dialogs.
          TrackerExceptionString.displayErrorToUser(frame, (TrackerException)applicationReturn[0], res.getString("Error"), "");
        }
        else
        {
          // extract status values
          motorsOn = (1 == ((Long)applicationReturn[0]).longValue());
          // Status slots are Longs: [0] motors (1 on, 2 failed, anything else off), [1] tracking
          // (0 on), [2] ADM (1 capable), [3] shutter (1 open). For example, {1, 0, 1, 0} gives
          // motors on and not failed, tracking on, ADM capable and shutter closed.
          motorsFailed = (2 == ((Long)applicationReturn[0]).longValue());
          trackingOn = (0 == ((Long)applicationReturn[1]).longValue());
          admCapable = (1 == ((Long)applicationReturn[2]).longValue());
          shutterOpen = (1 == ((Long)applicationReturn[3]).longValue());
        }
        return (Object[])(response[2]); // return additional return data to calling function
    }

    /**
     * With synch false, it registers threadComplete, marks the panel busy, shows a wait dialog,
     * sends the command and returns null. The reply is handled later by ThreadCmdComplete. With
     * synch true, it sends the command and blocks the current thread in receiveResponse, then
     * returns slot 2 of the reply.
     */
    private Object[] doThreadTransaction(Object[] command, String description,
                                         boolean synch)
    {
        if(! synch)
        {
            try
            {
                // The listener is attached before sendCommand, so a fast completion cannot be
                // missed.
                padThread.addThreadListener(threadComplete);
            }
            catch(TooManyListenersException ignore)
            {
              JOptionPane.showMessageDialog(this, res.getString("Too_Many_Listener"), res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);
              // Returning null here sends nothing and leaves busy unchanged.
              return null;
            }
            // This disables the buttons before the command goes out, so a second click cannot
            // start an overlapping transaction.
            setBusy(true);
            pleaseWaitDialog = new PleaseWait(frame, description, trk, true);
        }

        padThread.sendCommand(command);
        Object[] returnData = null;
        if(synch)
        {
            Object[] response = padThread.receiveResponse();
            returnData = processResponse(response);
        }
        return returnData;
    }

    void homeButton_actionPerformed(ActionEvent e)
    {
        // Command layout: [0] operation code, [1] exclusive-access handling after the command,
        // then the operation's arguments.
        Object[] command = new Object[3];
        command[0] = new Integer(TrackerPadThread.HOME);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        // The HOME command carries the cached backsight flag, so the same button homes or
        // backsights depending on how many Backsight clicks came before.
        command[2] = new Boolean(backsightMode);   // false=home, true=backsight
        doThreadTransaction(command, res.getString("Home"), false);
    }

    void initializeButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.INITIALIZE);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        doThreadTransaction(command, res.getString("Initialize"), false);
    }

    void trackingButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[3];
        command[0] = new Integer(TrackerPadThread.TRACKING);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        // The requested state is the negation of the cached flag. The flag itself changes only
        // when the completion reply is processed.
        command[2] = new Boolean(! trackingOn);
        doThreadTransaction(command, res.getString("Change_Tracking"), false);
    }

    void findBeamButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.FIND_BEAM);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        doThreadTransaction(command, res.getString("Highlight_Beam"), false);
    }

    void searchButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_SEARCH_DATA);
        // The read keeps exclusive access. Every path below ends with a command that clears it:
        // either the search itself or a NOP when the dialog is cancelled.
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        Object[] returnData = doThreadTransaction(command, "Get Search Data", true);
        if(returnData == null) return;
        SearchCfg sc = new SearchCfg(frame, res.getString("Search_Config"), true, lengthUnits, returnData);
        if(sc.paramsSet())
        {
            // The command length tells the worker whether an estimated range is present. For
            // example, a radius-only search sends 3 slots, and a search with a range sends 4, with
            // the range in slot 3.
            if(sc.useEstimatedRange()) command = new Object[4];  // includes estimated range
            else command = new Object[3];
            command[0] = new Integer(TrackerPadThread.SEARCH);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            command[2] = new Double(sc.searchRadius());
            if(sc.useEstimatedRange()) command[3] = new Double(sc.estimatedRange());
            doThreadTransaction(command, res.getString("SearchT"), false);
        }
        else
        {
            // Reuses the two-slot read array. The NOP exists only to carry
            // CLEAR_EXCLUSIVE_ACCESS_AT_END after a cancelled dialog.
            command[0] = new Integer(TrackerPadThread.NOP);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            doThreadTransaction(command, "NOP", true);
        }
    }

    void motorsButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[3];
        command[0] = new Integer(TrackerPadThread.MOTORS);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        command[2] = new Boolean(! motorsOn);
        doThreadTransaction(command, res.getString("Change_Motor_State"), false);
    }


    void tempCfgButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_TEMP_CFG_DATA);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        // Like the search handler, this keeps access across the read and the dialog, then clears
        // it with either the write or a NOP.
        Object[] reply = doThreadTransaction(command, "Read Temperature Data", true);
        if(reply == null) return;

        TempCfg t = new TempCfg(frame, res.getString("Temperature_Config"), true, reply);
        Object[] newData = t.getData();

        if(newData != null)
        {
            Object[] setCommand = new Object[3];
            setCommand[0] = new Integer(TrackerPadThread.SET_TEMP_CFG_DATA);
            setCommand[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            setCommand[2] = newData;
            doThreadTransaction(setCommand, "Write Temperature Data", true);
        }
        else
        {
            command[0] = new Integer(TrackerPadThread.NOP);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            doThreadTransaction(command, "NOP", true);
        }
    }

    void backsightButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.BACKSIGHT);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        doThreadTransaction(command, res.getString("Backsight"), false);
        // The local flag flips right after the command is queued, without waiting for the reply.
        // The next HOME click uses the new value.
        backsightMode = ! backsightMode;
    }

    void distanceModeButton_actionPerformed(ActionEvent e)
    {
        // Get current distance mode
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_DISTANCE_MEASURE_MODE);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        Object[] returnData = doThreadTransaction(command, "Get Distance Mode", true);
        // This reply's extra data holds the current DistanceMode in slot 0.
        DistanceMode dm = (DistanceMode)returnData[0];

        // Get current ADM measurement time (micro secs)
        DataTag[] tagArray = new DataTag[1];
        tagArray[0] = new DataTagUnsigned32("adm_meas_time.int_output");
        command = new Object[3];
        command[0] = new Integer(TrackerPadThread.READ_ONE_TIME_DATA);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        command[2] = tagArray;
        returnData = doThreadTransaction(command, "Read one time data", true);
        // The tag is read as an unsigned 32-bit value and divided by 1,000,000 with integer
        // division. For example, 2,500,000 becomes 2, and the fraction is dropped before it is
        // shown in the dialog.
        long admMeasTime = ((Long)returnData[0]).longValue() / 1000000;
        String str_admMeasTime = (new Long(admMeasTime)).toString();

        // Display current distance mode and ADM measurement times with option to change both
        DistanceModeCfg dmc = new DistanceModeCfg(frame, res.getString("Select_Dist_Measure_Mode"), true, dm, str_admMeasTime);
        // A null mode means the user kept the current one. Either way, a command with CLEAR is
        // sent next.
        DistanceMode newDm = dmc.getMode();

        // Set selected distance mode
        if(newDm != null)
        {
            Object[] setCommand = new Object[3];
            setCommand[0] = new Integer(TrackerPadThread.SET_DISTANCE_MEASURE_MODE);
            setCommand[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            setCommand[2] = newDm;
            returnData = doThreadTransaction(setCommand, res.getString("Set_Distance_Mode"), true);
        }
        else    // no new mode selected
        {
            command = new Object[2];
            command[0] = new Integer(TrackerPadThread.NOP);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            returnData = doThreadTransaction(command, "NOP", true);
        }

        // Set ADM measurement time
        double newAdmMeasTime = dmc.getADMMeasTime();
        // A time of 0.0 means no new time was entered. Otherwise it is scaled back to the
        // tracker's unit. For example, 1.5 becomes 1,500,000, and the cast to long truncates any
        // remaining fraction.
        if(newAdmMeasTime != 0.0)
        {
            DataTag[] quantityNames = new DataTag[1];
            quantityNames[0] = new DataTagUnsigned32("adm_meas_time.int_output");
            Object[] setValues = new Object[1];
            setValues[0] = new Long((long)(newAdmMeasTime * 1000000));
            System.out.println(" ADM meas time (micro secs)= " + ((Long)setValues[0]).longValue());
            Object[] setCommand = new Object[4];
            setCommand[0] = new Integer(TrackerPadThread.WRITE_ONE_TIME_DATA);
            setCommand[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            setCommand[2] = quantityNames;
            setCommand[3] = setValues;
            returnData = doThreadTransaction(setCommand, "Write one time data", true);
        }
        else    // no admMeasTime specified
        {
            command = new Object[2];
            command[0] = new Integer(TrackerPadThread.NOP);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            returnData = doThreadTransaction(command, "NOP", true);
        }
    }

    void setTargetButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_TARGET_TYPE);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        Object[] returnData = doThreadTransaction(command, "Get Target Type", true);
        // The tracker's current target type seeds the dialog's selection.
        TargetType tt = (TargetType)returnData[0];

        TargetTypeCfg ttc = new TargetTypeCfg(frame, res.getString("Select_Target"), true, tt);
        TargetType newTt = ttc.getTargetType();

        if(newTt != null)
        {
            Object[] setCommand = new Object[3];
            setCommand[0] = new Integer(TrackerPadThread.SET_TARGET_TYPE);
            setCommand[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            setCommand[2] = newTt;
            // Unlike the other setters here, this one is asynchronous, so it shows a wait dialog
            // and refreshes status through ThreadCmdComplete.
            doThreadTransaction(setCommand, res.getString("Set_Target_TypeT"), false);
        }
        else
        {
            command[0] = new Integer(TrackerPadThread.NOP);
            command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            doThreadTransaction(command, "NOP", true);
        }

    }

    void closeButton_actionPerformed(ActionEvent e)
    {
        try
        {
            // Stops the application through the tracker by its registered name. A failure to stop
            // is ignored and the panel stays open.
            trk.stopApplication("TrackerPad");
        }
        catch(smx.tracker.TrackerException ignore)
        {
        }
    }

    void shutterButton_actionPerformed(ActionEvent e)
    {
        Object[] command = new Object[3];
        command[0] = new Integer(TrackerPadThread.SHUTTER);
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        // Requests the opposite of the cached shutter state. The label updates after the reply
        // refreshes shutterOpen.
        command[2] = new Boolean(! shutterOpen);
        doThreadTransaction(command, res.getString("Change_Shutter_State"), false);
    }

    void timeButton_actionPerformed(ActionEvent e)
    {
        // Get current time from Tracker
        Object[] command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_TIME_STAMP);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        // The time read keeps exclusive access while the setTime dialog, which receives padThread,
        // is open.
        Object[] reply = doThreadTransaction(command, "", true);

        // Display current Tracker time
        new setTime(frame, res.getString("Set_TimeT"), reply, padThread, true);

        // Send NOP
        command[0] = new Integer(TrackerPadThread.NOP);
        // Sent after the setTime constructor returns, to clear the access kept by the read.
        command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        doThreadTransaction(command, "NOP", true);
    }

    /**
     * Opens the drive dialog with the cached tracking, backsight and motor flags. No transaction
     * is sent from here.
     */
    void driveOptionButton_actionPerformed(ActionEvent e)
    {
        DriveOption opt = new DriveOption(frame, res.getString("Drive_Option"), padThread, trackingOn,
                                          backsightMode, motorsOn, lengthUnits, angularUnits, trk, true);
        opt.show();
    }

    void setDistanceButton_actionPerformed(ActionEvent e)
    {
        openSetDistance();
    }

    void weatherButton_actionPerformed(ActionEvent e)
    {
        // Get current Tracker weather settings
        DataTag[] tagArray = new DataTag[5];
        Object[] command = null;
        tagArray[0] = new DataTagDouble("air_pressure.manual_input");
        tagArray[1] = new DataTagUnsigned8("air_pressure.input_selector");
        tagArray[2] = new DataTagDouble("humidity.manual_input");
        tagArray[3] = new DataTagDouble("ambient_temp.manual_input");
        tagArray[4] = new DataTagUnsigned8("ambient_temp.input_selector");
        command = new Object[3];
        command[0] = new Integer(TrackerPadThread.READ_ONE_TIME_DATA);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        command[2] = tagArray;
        Object[] reply = doThreadTransaction(command, "Read one time data", true);

        // Display Tracker weather settings with option to change them
        WeatherCfg wc = new WeatherCfg(frame, res.getString("Weather_Config"), reply, padThread,
                                       pressureUnits, temperatureUnits, true);
        wc.show();
    }

    /**
     * Runs after every completion handled by ThreadCmdComplete, and acts only in the hidden mode.
     * SEARCH_CFG runs the search helper and returns without closing. SET_DISTANCE closes here only
     * when openSetDistance returns true. Any other value builds a DriveOption, opens the matching
     * drive view, then closes. A value matching none of them opens nothing and still closes.
     */
    private void showAppFraction()
    {
        if(! appFraction.equals(""))
        {
            if(appFraction.equals("SEARCH_CFG"))
            {
                 DriveOptUtil.searchTarget(padThread, frame, trk, lengthUnits);
                 return;
            }
            else if(appFraction.equals("SET_DISTANCE"))
            {
                if(! openSetDistance()) return;
            }
            else
            {
                DriveOption opt = new DriveOption(frame, res.getString("Drive_OptionT"), padThread, trackingOn,
                                                  backsightMode, motorsOn, lengthUnits, angularUnits, trk, true);
                if(appFraction.equals("VISUAL_DRIVE")) opt.openVisualDrive();
                else if(appFraction.equals("ANGULAR_DRIVE")) opt.openAngularDrive();
                else if(appFraction.equals("MANUAL_DRIVE")) opt.openManualDrive();
            }
            closeApplication();
        }
    }

    /**
     * Reads the current distance output, then branches on the distance mode. In
     * interferometer-only mode, it opens the SetDistance dialog and then clears access with a NOP.
     * In ADM mode, it sends SET_DISTANCE with the value just read, asynchronously through
     * setDistListener. It returns false only in that ADM case, telling showAppFraction that
     * closing is left to setDistCmdComplete.
     */
    private boolean openSetDistance()
    {
        DataTag[] quantityNames = new DataTag[1];

        quantityNames[0] = new DataTagDouble("Dist.Output");
        Object[] command = new Object[3];
        command[0] = new Integer(TrackerPadThread.READ_ONE_TIME_DATA);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        command[2] = quantityNames;
        // The tag is a double, so slot 0 of the reply holds a Double, which the ADM branch
        // unboxes.
        Object[] reply = doThreadTransaction(command, "Read one time data", true);

        command = new Object[2];
        command[0] = new Integer(TrackerPadThread.GET_DISTANCE_MEASURE_MODE);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        Object[] returnData = doThreadTransaction(command, "Get Distance Mode", true);
        DistanceMode dm = (DistanceMode)returnData[0];
        if(dm instanceof InterferometerOnly)
        {
            new SetDistance(frame, res.getString("Set_DistanceT"), padThread,
                            reply, lengthUnits, true);
			command = new Object[2];
			command[0] = new Integer(TrackerPadThread.NOP);
			command[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
			returnData = doThreadTransaction(command, "NOP", true);
        }
        else if(dm instanceof InterferometerSetByADM)
        {
            // The wait dialog is assigned to the shared field so that setDistCmdComplete can
            // dispose it when the command finishes.
            pleaseWaitDialog = new PleaseWait(frame, "Set distance", trk, true);

            Object[] setCommand = new Object[3];
            setCommand[0] = new Integer(TrackerPadThread.SET_DISTANCE);
            setCommand[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
            setCommand[2] = new Double(((Double)reply[0]).doubleValue());
            // A failure to add the listener is ignored and the command is still sent, so no
            // completion handler would run for it.
            try{padThread.addThreadListener(setDistListener);}
            catch(TooManyListenersException ignore){}
            padThread.sendCommand(setCommand);
            return false;
        }
		// Reached for interferometer-only mode and for any other mode. The caller may close the
		// application right away.
		return true;
    }

    /**
     * Stops this application.
     */
    private void closeApplication()
    {
        // Shares the stop path used by the Close button. An exception from the tracker is
        // swallowed.
        try
        {
            trk.stopApplication("TrackerPad");
        }
        catch(smx.tracker.TrackerException ignore){};
    }
}

/**
 * Each adapter holds the panel and forwards actionPerformed to one package-private handler. jbInit
 * creates one per button.
 */
class TrackerPad_homeButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_homeButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.homeButton_actionPerformed(e);
    }
}

class TrackerPad_initializeButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_initializeButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.initializeButton_actionPerformed(e);
    }
}

class TrackerPad_trackingButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_trackingButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.trackingButton_actionPerformed(e);
    }
}

class TrackerPad_findBeamButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_findBeamButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.findBeamButton_actionPerformed(e);
    }
}

class TrackerPad_searchButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_searchButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.searchButton_actionPerformed(e);
    }
}

class TrackerPad_motorsButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_motorsButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.motorsButton_actionPerformed(e);
    }
}

class TrackerPad_backsightButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_backsightButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.backsightButton_actionPerformed(e);
    }
}

class TrackerPad_distanceModeButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_distanceModeButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.distanceModeButton_actionPerformed(e);
    }
}

class TrackerPad_setTargetButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_setTargetButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.setTargetButton_actionPerformed(e);
    }
}

/**
 * Close goes through the same stopApplication call as closeApplication, so closing by button and
 * closing in the hidden mode end the same way.
 */
class TrackerPad_closeButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_closeButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.closeButton_actionPerformed(e);
    }
}

class TrackerPad_shutterButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_shutterButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.shutterButton_actionPerformed(e);
    }
}

class TrackerPad_timeButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_timeButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.timeButton_actionPerformed(e);
    }
}

class TrackerPad_weatherButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_weatherButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.weatherButton_actionPerformed(e);
    }
}

class TrackerPad_tempCfgButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_tempCfgButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.tempCfgButton_actionPerformed(e);
    }
}

class TrackerPad_driveOptionButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_driveOptionButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.driveOptionButton_actionPerformed(e);
    }
}

/**
 * A click calls openSetDistance, whose return value is dropped here because the visible panel
 * never closes itself after setting the distance.
 */
class TrackerPad_setDistanceButton_actionAdapter implements java.awt.event.ActionListener
{
    TrackerPad adaptee;

    TrackerPad_setDistanceButton_actionAdapter(TrackerPad adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.setDistanceButton_actionPerformed(e);
    }
}
