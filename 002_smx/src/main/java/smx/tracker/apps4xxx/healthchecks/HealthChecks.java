/*
 * Runs a fixed sequence of tracker health checks and shows a Go, No Go or limitations verdict in a
 * Swing panel. After launchApp reads the worker's initial response, a shutter check starts the
 * run. Each later step sends one request through doThreadTransaction, and HealthChecksDataListener
 * handles the reply on the event thread: it records the outcome as an icon, a tooltip and report
 * text, then sends the next request chosen by checkType. The order is store state, laser,
 * encoders, motors, weather, kinematic model, PSD, interferometer, optional ADM, restore state,
 * and then stop4000HealthChecks sets the verdict and saves the report. A Swing timer blinks the
 * row being checked, and the shared flags allTestsPassed and criticalFailureDetected decide the
 * verdict.
 */
package smx.tracker.apps4xxx.healthchecks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import smx.tracker.CommunicationException;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DeviceLockedException;
import smx.tracker.NoResponseException;
import smx.tracker.Status;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerApp4xxx;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.apps4xxx.utility.tools.Assert;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;

public class HealthChecks extends TrackerApp4xxx {
  /**
   * Resource bundle holding the localized strings of the health checks application.
   */
  public static final ResourceBundle res = 
					      ResourceBundle.getBundle
                                                        (
                                                           "smx.tracker.apps4xxx.healthchecks.HealthChecksRes",
                                                           Locale.getDefault()
                                                        );
  /**
   * Worker that carries out each request; it is also stored in the inherited commandThread. It
   * stays null if setup fails before it is created, and launchApp and setBusyStateToApp return
   * early while it is null.
   */
  private HealthChecksThread healthChecksThread = null;
  /**
   * Path of the text report written by stop4000HealthChecks. It defaults to the
   * Default_details_file name in the working directory and is replaced by a -f option or by the
   * name returned from the details dialog.
   */
  private String	     outputFileName;


  /**
   * Resource folder passed to loadImage for every icon loaded in jbInit.
   */
  String 	     imagePath = new String( "/smx/tracker/apps4xxx/utility/images/");
  long               shutterState;
  double             admCrsDistanceScale;

  /**
   * <code>Icon</code> holding the "bad" image.
   */
  Icon m_badImage;
  /**
   * <code>Icon</code> holding the "good" image.
   */
  Icon m_goodImage;
  /**
   * <code>Icon</code> holding the "warning" image.
   */
  Icon m_warningImage;
  /**
   * <code>Icon</code> holding the "not installed" image.
   */
  Icon m_notInstalledImage;
  /**
   * <code>Icon</code> holding the "untested" image.
   */
  Icon untestedImage;
  /**
   * Two frames that onTimer alternates on the row being checked.
   */
  Icon blink1Image;
  Icon blink2Image;

  /**
   * Chooses which blink frame onTimer shows next; it flips on every tick.
   */
  boolean blinkingFlag = true;
  String newLineString;
  /**
   * Dark levels of the four PSD quadrants from the last PSD check; each must be below
   * PSD_DARK_LEVEL_THRESHOLD in magnitude.
   */
  double psdADarkLevel;
  double psdBDarkLevel;
  double psdCDarkLevel;
  double psdDDarkLevel;
  /**
   * Result label the timer is blinking now; each step moves it to the next row.
   */
  JLabel blinkingCtrl;
  /**
   * Created anew in each start4000HealthChecks call and set to null wherever it is stopped.
   */
  private Timer timer = null;
  /**
   * Timer period in milliseconds: each frame shows for 200 ms, so one full blink cycle takes 400
   * ms.
   */
  private final int blinkingRate = 200;
  /**
   * Step whose reply the listener expects next; the switch in HealthChecksDataListener.run reads
   * it to handle the reply.
   */
  private int checkType;
  /**
   * Baseline intensity, read as the first PSD value; it is the divisor of the back mirror
   * percentage.
   */
  private double baseLineIntensity;
  private double currentBackMirrorIntensity;
  private HealthChecksDataListener healthChecksDataListener = new HealthChecksDataListener();
  /**
   * True from the first reply of a run until stop4000HealthChecks. While it is true, setBusy and
   * setBusyStateToApp leave the controls alone and isOKToCloseApp refuses to close.
   */
  boolean healthChecksInProgress = false;
  /**
   * Result label of the row most recently finished; it is made visible after each step.
   */
  JLabel currentBlinkingCtrl;
  /**
   * Name label of the check in progress, shown after the Checking text by onTimer.
   */
  JLabel currentCheckCtrl;
  /**
   * Set when the tracker reports ADM disabled and the user declines to enable it.
   */
  boolean admDisabled = false;
  /**
   * Taken from the initial response; when false, the PSD return intensity test is skipped and
   * counted as passing.
   */
  boolean baseLineIntensitySet;
  /**
   * True only when the tracker is ADM capable and ADM is not left disabled. It decides whether the
   * ADM step runs and which step stops the timer.
   */
  boolean doADMChecks;

  /**
   * Local step codes held in checkType. They are separate from the HealthChecksThread request
   * codes placed in the params arrays.
   */
  private final int LASER_CHECK = 1;
  private final int ENCODER_CHECK = 2;
  private final int MOTOR_CHECK = 3;
  private final int WEATHER_CHECK = 4;
  private final int KINEMATIC_MODEL_CHECK = 5;
  private final int PSD_CHECK = 6;
  private final int INTERFEROMETER_CHECK = 7;
  private final int ADM_CHECK = 8;
  private final int STORE_TRACKER_STATE = 9;
  private final int RESTORE_TRACKER_STATE = 10;
  private final int SHUTTER_CHECK = 11;

  /**
   * Strict limit: a quadrant dark level of exactly 0.1 fails.
   */
  private final double PSD_DARK_LEVEL_THRESHOLD = 0.1;
  /**
   * Minimum back mirror return, as a percent of the baseline intensity.
   */
  private final double BACK_MIRROR_INTENSITY_THRESHOLD = 40.0;

  /**
   * Taken from the initial response: whether the tracker has an ADM.
   */
  boolean admCapable;

  /**
   * Report of the current run. The laser step clears it and writes a time and date header, each
   * later step appends a section, and stop4000HealthChecks saves it.
   */
  private  StringBuffer       detailedResultsBuffer = new StringBuffer(2500);
  /**
   * Reset at the start of each run; any failed check clears it.
   */
  private boolean	      allTestsPassed = true;
  /**
   * Set by every failure except a failed ADM check; together with allTestsPassed it chooses the
   * verdict.
   */
  private boolean	      criticalFailureDetected = false;	
  /**
   * Limitation lines written by a failed ADM check; they are shown in limitationsDlg when the run
   * ends without a critical failure.
   */
  private StringBuffer        limitationsBuffer = new StringBuffer(500);
  private HealthChecksWarningsDlg limitationsDlg = null;

  /**
   * Builds the widgets and the worker thread, then applies the command line options. Any exception
   * during setup is only printed, so construction still completes.
   */
  public HealthChecks
  (
    String		args, 
    Tracker 		tracker,
    JFrame		frame
  )
  {
    super(args, tracker, frame);

    // The file chooser only supplies the full path of the working directory for the default report
    // name.
    File test = new File(".");
    JFileChooser filemgr = new JFileChooser(test);

    outputFileName = filemgr.getCurrentDirectory() + File.separator + res.getString("Default_details_file");
    newLineString = XTool.lineSeparator();

    filemgr = null;
    test = null;

    try
    {
      // jbInit runs first: it loads the icons and lays out the labels that the check steps later
      // update.
      jbInit();
      healthChecksThread = 
		      new HealthChecksThread( trk, 
					      threadCreationComplete,
					      trackerAppBusyListener,
					      commandThreadExitListener,
					      this.frame
					    );

      // Registers the worker as the inherited command thread.
      commandThread = healthChecksThread;

      // Runs after the default file name is set, so a -f option overrides it.
      processParam(args);

      // Dialog where the user accepts or rejects the ADM limitations at the end of a run.
      limitationsDlg = 
                      new HealthChecksWarningsDlg( this.frame, 
				                   "HealthChecks " + res.getString("Limitations"),
				                   true
				                 );
    } 
    catch (Exception e) 
    { 
      e.printStackTrace(); 
    }
  }

 /**
  * Returns a String containing the "Health Checks 4xxx" string.
  *
  * @return a <Code>String</code> "Health Checks 4xxx" string.
  */
  public String toString()
  {
    return new String("Health Checks 4xxx");
  }

  /**
   * Writes an error entry in the report's failure format: for a message M, the entry reads the
   * star marker, M and a period, followed by an empty line.
   */
  private void addExceptionErrorToDetails( String errorMsg )
  {
    detailedResultsBuffer.append("*****   ").append(errorMsg).append(".").append(newLineString).append(newLineString);
  }

  /**
   * Enables or disables the controls according to the busy state, unless the
   * health checks are in progress.
   *
   * @param isBusy A <code>boolean</code> which when set to <code>true</code> informs
   * the application that it is busy and when false informs the application that it is
   * not busy.
   */

  public void setBusyStateToApp(boolean isBusy)
  {
    // During a run, busy notifications are ignored, so the controls keep the state the run gave
    // them.
    if(healthChecksThread == null || healthChecksInProgress)
    {
       return;
    }
    ctrlClose.setEnabled(!isBusy);
    enableControls(!isBusy);
  }

  /**
   * Used when the user accepts limitations: a red ADM icon becomes the warning icon, and any other
   * icon is left as it is.
   */
  void setWarningIcons()
  {
    if( admResult.getIcon() == m_badImage )
    {
        admResult.setIcon(m_warningImage);
    }
  }

  /**
   * Ends a run: it shows the last blinking row, clears the in-progress flag, chooses the verdict
   * and saves the report. Example: if only the ADM check failed, allTestsPassed is false and
   * criticalFailureDetected is false. The limitations dialog then opens; acceptance gives a yellow
   * Go_limitations field, and refusal gives a red one.
   */
  void stop4000HealthChecks()
  {

    currentBlinkingCtrl.setVisible(true);
    // Cleared before setBusy, because setBusy returns early while a run is in progress.
    healthChecksInProgress = false;
    setBusy(false);
    goNogoResult.setVisible(true);
    // The verdict font is 25 point; onRerunTest sets it back to 15.
    goNogoResult.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
    if( !allTestsPassed )
    {
      if( criticalFailureDetected )
      {
        goNogoResult.setBackground(Color.red);
        goNogoResult.setText(res.getString("NoGo"));
      }
      else
      {
        goNogoResult.setBackground(Color.yellow);
        goNogoResult.setText(res.getString("Limitations"));
        // The dialog gets the limitations gathered by the ADM step, and its answer is read right
        // after.
        limitationsDlg.setLimitations( limitationsBuffer.toString() );
        if( limitationsDlg.isLimitationAccepted() )
        {
          goNogoResult.setBackground(Color.yellow);
          goNogoResult.setText(res.getString("Go_limitations"));
          setWarningIcons();
          // The acceptance is recorded in the report before it is saved.
          detailedResultsBuffer.append(res.getString("User_accepted_limitations")).append(newLineString);
        }
        else
        {
          goNogoResult.setBackground(Color.red);
          goNogoResult.setText(res.getString("NoGo_limitations"));
        }
      }
    }
    else
    {
      goNogoResult.setBackground(Color.green);
      goNogoResult.setText(res.getString("Go"));
    }
    ctrlClose.setText(res.getString("Close"));
    // The report is saved at the end of every run, including a run ended by a failed store.
    XTool.saveResults(
                          frame,
                          outputFileName,
                          detailedResultsBuffer.toString(),
                          true,
                          res.getString("File_open_error"), 
                          res.getString("File_open_error_msg") 
                      );
  }

  /**
   * Timer callback: it rewrites the verdict field as Checking : <check name> and swaps the blink
   * frame on blinkingCtrl. Each step reassigns blinkingCtrl and currentCheckCtrl, so the next tick
   * follows the new row.
   */
  void onTimer(java.awt.event.ActionEvent e)
  {
    goNogoResult.setText(res.getString("Checking") + " : " + currentCheckCtrl.getText());
    if(blinkingFlag)
    {
      blinkingCtrl.setIcon(blink1Image);
      blinkingFlag = false;
    }
    else
    {	
      blinkingCtrl.setIcon(blink2Image);
      blinkingFlag = true;
    }
  }

  /**
   * Asks the worker to store the tracker state; the STORE_TRACKER_STATE reply either starts the
   * laser check or ends the run.
   */
  void storeCurrentTrackerState()
  {
    checkType = STORE_TRACKER_STATE;
    // The request code comes from HealthChecksThread, while checkType holds this class's own step
    // code.
    Object params[] = { new Integer(HealthChecksThread.STORE_TRACKER_STATE) };
    doThreadTransaction(params, "", healthChecksDataListener);
  }

  /**
   * Asks the worker to put the tracker back as stored; the reply ends the run whether or not the
   * restore succeeded.
   */
  void restoreTrackerState()
  {
    checkType = RESTORE_TRACKER_STATE;
    Object params[]  = { new Integer(HealthChecksThread.RESTORE_TRACKER_STATE) };
    doThreadTransaction(params, "", healthChecksDataListener);
  }

  /**
   * Resets the per-run verdict flags and limitations, starts the blinking timer on the laser row,
   * and stores the tracker state; the laser check follows once the store completes. A new timer is
   * created for each run and is stopped by the interferometer or ADM case, or by a failed store.
   */
  void start4000HealthChecks()
  {
    allTestsPassed = true;
    limitationsBuffer.delete( 0, limitationsBuffer.length() );
    criticalFailureDetected = false;
    ctrlClose.setText(res.getString("Stop"));
    ctrlClose.setEnabled(true);
    // Laser is the first check, so the blink starts on its row.
    blinkingCtrl = laserResult;
    currentCheckCtrl = laserCheck;
    timer = new Timer(blinkingRate, 
                      new ActionListener() 
                      {
                        public void actionPerformed(ActionEvent e) 
                        {
                          onTimer(e);
                        }
                      }
                     );
    timer.start();
    // Called last, because the laser check is started only from the reply to this request.
    storeCurrentTrackerState();
  }

  /**
   * Reads the laser state, power and status once; the order of the tags matches the argout indices
   * used in the LASER_CHECK case.
   */
  void doLaserChecks()
  {
    // Set here because the store step does not set it; every later step gets its checkType from
    // the case before it.
    checkType = LASER_CHECK;
    DataTag commandString[] = { 
                                new DataTagUnsigned32("laser.int_output"),             // 0 - laser output
                                new DataTagDouble    ("laser.output"),                 // 1 - Laser power
                                new DataTagUnsigned16("laser.status"),                 // 2 - Status
                              };

    Object commandTagValues[] = 
                                { 
                                  new Integer(HealthChecksThread.READ_ONE_TIME_DATA), // Fetch data
                                  commandString 
                                };

    doThreadTransaction(commandTagValues, "", healthChecksDataListener);
  }

  /**
   * checkType is already ENCODER_CHECK, set by the laser case before this call.
   */
  void doEncoderChecks()
  {
    DataTag commandString[] = { 
                                new DataTagUnsigned16("az_motor_in.status"),         // 0 - Az Status Flags
                                new DataTagUnsigned16("el_motor_in.status"),         // 1 - El Status Flags
                              };

    Object commandTagValues[] = 
                                { 
                                  new Integer(HealthChecksThread.READ_ONE_TIME_DATA), // Fetch data
                                  commandString 
                                };

    doThreadTransaction(commandTagValues, "", healthChecksDataListener);
  }

  /**
   * checkType is already MOTOR_CHECK, set by the encoder case before this call.
   */
  void doMotorChecks()
  {
    DataTag commandString[] = { 
                                new DataTagUnsigned32("motor_state.int_output")		// 0 - Motor State
                              };

    Object commandTagValues[] = 
                                { 
                                  new Integer(HealthChecksThread.READ_ONE_TIME_DATA), // Fetch data
                                  commandString 
                                };

    doThreadTransaction(commandTagValues, "", healthChecksDataListener);
  }

  /**
   * Six values: three status words, then three readings, read by index in WEATHER_CHECK.
   */
  void doWeatherChecks()
  {
    DataTag commandString[] = { 
                                new DataTagUnsigned16("ambient_temp.status"),        // 0 - Temperature status
                                new DataTagUnsigned16("air_pressure.status"),        // 1 - Pressure status
                                new DataTagUnsigned16("humidity.status"),            // 2 - Humidity status
                                new DataTagDouble    ("ambient_temp.output"),        // 3 - Temperature
                                new DataTagDouble    ("air_pressure.output"),        // 4 - Pressure
                                new DataTagDouble    ("humidity.output")             // 5 - Relative humidity
                              };

    Object commandTagValues[] = 
                                { 
                                  new Integer(HealthChecksThread.READ_ONE_TIME_DATA), // Read all weather data
                                  commandString 
                                };

    doThreadTransaction(commandTagValues, "", healthChecksDataListener);
  }

  /**
   * checkType is already KINEMATIC_MODEL_CHECK, set by the weather case before this call.
   */
  void doKinematicModelChecks()
  {
    DataTag commandString[] = { 
                                new DataTagDouble   ("kinematic_dqc.output")         // 0 - Kinematic Model dqc 
                              };

    Object commandTagValues[] = 
                                { 
                                  new Integer(HealthChecksThread.READ_ONE_TIME_DATA), // Fetch data
                                  commandString 
                                };

    doThreadTransaction(commandTagValues, "", healthChecksDataListener);
  }

  /**
   * In the PSD case, the reply's first element holds these five values in this order, the second
   * holds back mirror values, and the third holds a scale flag.
   */
  void doPSDChecks()
  {
     DataTag items[] = 
                       { 
                         new DataTagDouble    ("hene_baseline_int.output"),
                         new DataTagDouble    ("quad_a_up.output"),
                         new DataTagDouble    ("quad_b_up.output"),
                         new DataTagDouble    ("quad_c_up.output"),
                         new DataTagDouble    ("quad_d_up.output"),
                       };

     Object params[] =
                       {
                         new Integer(HealthChecksThread.PSD_OPCHECK),
                         items,
                       };
     doThreadTransaction(params, "", healthChecksDataListener);
  }

  /*
   * Reads the isolator temperature status for the interferometer check.
  */
  void doInterferometerChecks()
  {
     DataTag items[] = 
                       { 
                         new DataTagUnsigned16("iso_temp.status"),  
                       };

     // The reply also carries a status history array, read as the second element in
     // INTERFEROMETER_CHECK.
     Object params[] =
                       {
                         new Integer(HealthChecksThread.INTERFEROMETER_OPCHECK),
                         items,
                       };
     doThreadTransaction(params, "", healthChecksDataListener);
  }

  /**
   * The ADM request sends no tags; the reply is read as up to four Boolean flags.
   */
  void doADMChecks()
  {
     Object params[] =
                       {
                         new Integer(HealthChecksThread.ADM_OPCHECK),
                       };
     doThreadTransaction(params, "", healthChecksDataListener);
  }

  /**
   * Stores the baseline and the four quadrant dark levels from data, in the order requested by
   * doPSDChecks. It passes only if every quadrant is under 0.1 in magnitude: 0.02, -0.05, 0.09 and
   * 0.0 pass, while 0.1 or -0.12 in any quadrant fails. data must hold five Double values, or the
   * casts throw.
   */
  boolean checkDarkLevelData( Object[] data )
  {
    baseLineIntensity = (Double)data[0];
    psdADarkLevel = (Double)data[1];
    psdBDarkLevel = (Double)data[2]; 
    psdCDarkLevel = (Double)data[3]; 
    psdDDarkLevel = (Double)data[4]; 
    if(
        Math.abs(psdADarkLevel) < PSD_DARK_LEVEL_THRESHOLD && 
        Math.abs(psdBDarkLevel) < PSD_DARK_LEVEL_THRESHOLD && 
        Math.abs(psdCDarkLevel) < PSD_DARK_LEVEL_THRESHOLD && 
        Math.abs(psdDDarkLevel) < PSD_DARK_LEVEL_THRESHOLD
      )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Searches statusHistory from its last element toward the first for the entry with code 8. It
   * returns true when that entry's state is false and false when it is true, and true when the
   * array has no code 8 entry or is empty.
   */
  boolean checkStatusHistoryForIFRunning(Status[] statusHistory)
  {
    for( int i = statusHistory.length - 1; i >= 0; i-- )
    {
      if( statusHistory[i].getCode() == 8 )
      {
        if( !statusHistory[i].getState() )
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }
    // no IF running entry in the history array
    return true;
  }

  /**
   * Same search for code 4: the isolator is judged fine when the matching entry's state is false
   * or when no such entry exists. The interferometer step calls this only after the isolator
   * status word is 0.
   */
  boolean checkIsolatorStatusHistory(Status[] statusHistory)
  {
    for( int i = statusHistory.length - 1; i >= 0; i-- )
    {
      if( statusHistory[i].getCode() == 4 )
      {
        if( !statusHistory[i].getState() )
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }
    // no isolator status entry in the status array
    return true;
  }

  /**
   * Rerun and Details are toggled together; the Close button is handled separately.
   */
  public void enableControls( boolean state )
  {
    ctrlRerun.setEnabled(state);
    ctrlDetails.setEnabled(state);
  }

  /**
   * Resets every result icon to untested and the close button label before a rerun.
   */
  void clearAllChecks()
  {
    laserResult.setIcon(untestedImage);
    encoderResult.setIcon(untestedImage);
    motorResult.setIcon(untestedImage);
    kinematicModelResult.setIcon(untestedImage);
    weatherResult.setIcon(untestedImage);
    admResult.setIcon(untestedImage);
    psdResult.setIcon(untestedImage);
    interferometerResult.setIcon(untestedImage);
    ctrlClose.setText(res.getString("Close"));
  }

  /**
   * Restarts from the shutter check, which starts the full sequence again if the shutter is open.
   */
  void onRerunTest(java.awt.event.ActionEvent e)
  {
    goNogoResult.setFont(new java.awt.Font("SansSerif", Font.BOLD, 15));
    clearAllChecks();
    doInitialTestsBeforeStartingHealthChecks();
  }

  /**
   * Handles the worker's initial response. A locked device, a communication error or no response
   * closes the app. Otherwise, the third element holds three Boolean flags in order: ADM capable,
   * baseline intensity set and ADM disabled.
   */
  public void launchApp()
  {
    if(healthChecksThread == null)
    {
      return;
    }

    // Element 0 holds an exception if the startup request failed.
    Object[] allData = healthChecksThread.receiveResponse(); 

    if(
         allData[0] != null && 
         ( 
            allData[0] instanceof DeviceLockedException || 
 	    allData[0] instanceof CommunicationException ||
 	    allData[0] instanceof NoResponseException
          )
      )
    {
      ctrlClose.setText(res.getString("Close"));
      // setBusy(true) disables Rerun and Details before the fatal error closes the app.
      setBusy(true);
      showFatalErrorAndCloseApp(TrackerExceptionString.getError((TrackerException)allData[0]));
      return;
    }

    enableErrorDialogDisplay(false);

    Boolean[] initialData = (Boolean[])allData[2];
    admCapable = initialData[0].booleanValue();
    baseLineIntensitySet = initialData[1].booleanValue();
    boolean admDisbled = initialData[2].booleanValue();

    // The disabled flag only counts on an ADM capable tracker.
    if(admCapable && admDisbled)
    {
      // confirm from the user if the ADM should be enabled
      admDisabled = true;
    }

    if(admDisabled)
    {
      String msg = res.getString("ADM_not_enabled") + "\n" + res.getString("Want_to_enable_ADM_msg");
      String title = res.getString("Want_to_enable_ADM");

      // Answering no greys out the ADM row; answering yes clears the flag so the ADM step runs.
      if(JOptionPane.showConfirmDialog(frame, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
      {
        admCheck.setEnabled(false);
        admResult.setEnabled(false);
      }
      else
      {
        admDisabled = false;
      }
    }

    // Example: a capable tracker with a yes answer gives true, a capable tracker with a no answer
    // gives false, and a tracker that is not capable always gives false.
    doADMChecks = admCapable && !admDisabled;

    if(admDisabled)
    {
      P.rintln("This is an ADM tracker but ADM is disabled");
    }
    else if(admCapable)
    {
      P.rintln("This is an ADM tracker");
    }
    else
    {
      P.rintln("This is an non-ADM tracker");
    }

    // First step of the chain: it clears the verdict field and requests the shutter check.
    doInitialTestsBeforeStartingHealthChecks();
  }

  /**
   * Same rule as setBusyStateToApp: nothing changes while a run is in progress.
   */
  public void setBusy( boolean busy )
  {
    if(healthChecksInProgress)
    {
      return;
    }
    enableControls(!busy);
  }

  /**
   * Opens the details dialog on the current report; the file name it returns, possibly edited,
   * becomes the path for the next save.
   */
  void onDetails(java.awt.event.ActionEvent e)
  {
    outputFileName = 
      new HealthChecksDetailsDlg( 
                                  frame, 
		                  detailedResultsBuffer.toString(),
                                  res.getString("Health_checks_title"), 
                                  outputFileName,
                                  true
                                )
                                .extractOutputFileName();
  }

  private void doInitialTestsBeforeStartingHealthChecks()
  {
    // The verdict field goes grey and blank, so no earlier verdict shows while the new run starts.
    goNogoResult.setBackground(Color.lightGray);
    goNogoResult.setText("");
    doShutterChecks();
  } 

   /**
   * Checks whether the shutter is open.
  */
  private void doShutterChecks()
  {
    // The first value of the reply tells whether the shutter is open.
    checkType = SHUTTER_CHECK;
    Object[] params = { new Integer(HealthChecksThread.SHUTTER_CHECK) };

    doThreadTransaction(params, "", healthChecksDataListener);
  }

  protected boolean isOKToCloseApp()
  {
    // Closing is refused while the app is busy or a run is in progress.
    return !isBusy() && !healthChecksInProgress;
  }

  /*
   * Parses the command line options; "-f<name>" sets the details output file.
  */
  private void processParam(String args)
  {
    try
    {
      // Keeps '-' as a token of its own, so each option is found by the dash before it. Example:
      // "-fresults" gives the tokens "-" and "fresults". The option is "fresults", and the name
      // "results" has no dot, so it gets the _txt suffix.
      StringTokenizer tokenizer = new StringTokenizer(args, "-", true);
      // The loop ends only when the tokenizer runs out and throws, which is caught below; a token
      // that does not follow a dash is read and dropped.
      while(true)
      {
        if(tokenizer.nextToken().equals("-"))
        {
          String token;
          // Skips repeated dashes, so "--f out" is read like "-f out" and gives the name "out".
          do
          {
            token = tokenizer.nextToken();
          }
          while(token.equals("-"));
          String option = token.trim();
          // A dash followed only by spaces, as in "- -fx", gives an empty option, which is
          // skipped.
          if(option.length() == 0)
          {
            continue;
          }
          switch(option.charAt(0))
          {
            case 'f':
              // the rest of the option is the file name
              String fileName = option.substring(1).trim();
              // "-f" with no name stops parsing and keeps the current file name.
              if(fileName.length() == 0)
              {
                return;
              }
              outputFileName = fileName;
              // A name with a dot anywhere, such as "out.txt", keeps its form; any other name gets
              // the suffix from the resource bundle.
              if(outputFileName.indexOf(".") == -1)
              {
                outputFileName = outputFileName.concat(res.getString("_txt"));
              }
              break;
            // Other option letters are ignored.
            default:
              break;
          }
        }
      }
    }
    catch(NoSuchElementException e)
    {
      // Normal end of parsing: there are no tokens left.
      return;
    }
  }

  /**
   * Receives each worker reply and advances the check sequence. commandComplete takes the reply by
   * peeking at the worker's response, then posts run to the event thread. There, the case for the
   * current checkType evaluates the reply, updates the widgets and the report, sets the next
   * checkType and sends the next request. individualResult keeps its last value between calls, and
   * after an exception it holds the error text.
   */
  private class HealthChecksDataListener implements ThreadListener, Runnable
  {
    Object[] results;
    boolean exceptionOccured = false;
    String exceptionMessages;
    String individualResult;
    String htmlStarter = "<html>";
    String errorMsgStarter = "*****   ";
    String tabString = "\t";

    public void commandComplete()
    {
      // The reply is kept in results for run to read later on the event thread.
      results = healthChecksThread.peekResponse();
      if(!healthChecksInProgress)
      {
        // The first reply of a run marks the run as in progress.
        healthChecksInProgress = true;
      }
      // The reply is handled on the event dispatch thread, the same thread that runs onTimer, so
      // blink ticks and step changes never interleave.
      SwingUtilities.invokeLater(this);
    }

    public void run()
    {
      if(results == null)
      {
        return;
      }

      // Element 0 holds a tracker exception when the request failed; its text becomes
      // individualResult, so the tooltip shows the error.
      if(results[0] != null)
      {
        exceptionOccured = true;
        exceptionMessages = TrackerExceptionString.getError((TrackerException)results[0]);
        individualResult = exceptionMessages + ".";
      }
      else
      {
        exceptionOccured = false;
      }

      // The switch runs when element 1 or element 2 is present, but only element 2 is read as
      // data.
      if(results[1] != null || results[2] != null)
      {
        int tempOk;
        int presOk;
        int humdOk;

        Object[] argout = (Object[])results[2];

        switch(checkType) 
        {
          case LASER_CHECK:                                             // Check laser power status 

            String laserResponse = individualResult;

            // The laser step is first in every run, so the report is cleared here and begins with
            // a time and date header.
            detailedResultsBuffer.delete(0, detailedResultsBuffer.length());

            detailedResultsBuffer.append(res.getString("Health_checks"))
                                 .append(" ")
                                 .append(XTime.getTime())
                                 .append(" ( ")
                                 .append(XTime.getDate())
                                 .append(" ) ")
                                 .append(newLineString)
                                 .append(newLineString);

            detailedResultsBuffer.append(res.getString("Laser_info")).append(newLineString);
            if( !exceptionOccured )
            {
              laserResponse = htmlStarter;
              long laserState = ((Long)argout[0]).longValue();   
              // Turns the power fraction into a whole percent kept as a double: 0.4567 becomes
              // round(45.67) = 46, shown as 46.0 %.
              double laserPower = (int)Math.round(((Double)argout[1]).doubleValue() * 100);
              int laserStatus = ((Integer)argout[2]).intValue();   

              // State 2 is the only pass; states 1 and 0 get their own messages, and any other
              // value is reported as an error.
              if( laserState == 2 )
              {
                laserResult.setIcon(m_goodImage);
                individualResult = res.getString("laser_is_stable");
                detailedResultsBuffer.append(tabString);
              }
              else
              {
                laserResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;
                detailedResultsBuffer.append(errorMsgStarter);
                if( laserState == 1 )
                {
                  individualResult = res.getString("laser_is_ON_but_not_stable"); 
                }
                else if( laserState == 0 )
                {
                  individualResult = res.getString("laser_is_OFF_"); 
                }
                else
                {
                  individualResult = res.getString("laser_is_in_error_"); 
                }
              }
              laserResponse = laserResponse + individualResult;
              detailedResultsBuffer.append(individualResult);
              laserResponse = laserResponse + "<br>";
              // The second line shows the PWM percentage and the status word, as text from
              // getStatusString.
              individualResult = res.getString("PWM") + " = " + laserPower + " % (" + res.getString("Status") + " - " + getStatusString(laserStatus) + ")";
              laserResponse = laserResponse + individualResult;
              detailedResultsBuffer.append(newLineString)
                                   .append(tabString)
                                   .append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);
            }
            else
            {						
              addExceptionErrorToDetails(exceptionMessages);
              laserResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            // The tooltip is HTML on success; after an exception, it is the plain error text.
            laserResult.setToolTipText(laserResponse);
            // Hand-over to the encoders: the finished row becomes currentBlinkingCtrl and is
            // shown, the blink moves to the encoder row, and the encoder request is sent.
            checkType = ENCODER_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = encoderResult;
            currentCheckCtrl = encoderCheck;
            currentBlinkingCtrl.setVisible(true);
            doEncoderChecks();	
            break;
          case ENCODER_CHECK:                                                  // Checking Encoders

            detailedResultsBuffer.append(res.getString("Encoders_info")).append(newLineString);
            String encoderResponse = individualResult;
            if( !exceptionOccured )
            {
              encoderResponse = "<html>";
              int azState = ((Integer)argout[0]).intValue();    // Az state
              int elState = ((Integer)argout[1]).intValue();    // El state
              // Both axes must report 0; a nonzero value on either fails the check and marks a
              // critical failure.
              if( (azState == 0) && (elState == 0) )
              {
                encoderResult.setIcon(m_goodImage);
                detailedResultsBuffer.append(tabString);
              }
              else
              {
                encoderResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;
                detailedResultsBuffer.append(errorMsgStarter);
              }


              // Per-axis message: 0 is fine, 1 means motors off, and any other value is a state
              // error. The azimuth line shares the prefix chosen above, while the elevation line
              // picks its own.
              if (azState == 0) 
              {
                individualResult = res.getString("The_Azimuth_motor");
              }
              else if(azState == 1)
              {
                individualResult = res.getString("Azimuth_motors_are_off");
              }
              else
              {
                individualResult = res.getString("Azimuth_motor_state");
              }

              encoderResponse = encoderResponse + individualResult;
              individualResult = individualResult + newLineString;
              encoderResponse = encoderResponse + "<br>";
              detailedResultsBuffer.append(individualResult);

              if (elState == 0) 
              {
                individualResult = res.getString("The_Elevation_motor");
                detailedResultsBuffer.append(tabString).append(individualResult);
              }
              else if(elState == 1)
              {
                individualResult = res.getString("Elevation_motors_are_off");
                detailedResultsBuffer.append(errorMsgStarter).append(individualResult);
              }
              else
              {
                individualResult = res.getString("Elevation_motor_state");
                detailedResultsBuffer.append(errorMsgStarter).append(individualResult);
              }

              encoderResponse = encoderResponse + individualResult;
              detailedResultsBuffer.append(newLineString)
                                   .append(newLineString);
            }
            else
            {						
              addExceptionErrorToDetails(exceptionMessages);
              encoderResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            encoderResult.setToolTipText(encoderResponse);
            checkType = MOTOR_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = motorResult;
            currentCheckCtrl = motorCheck;
            currentBlinkingCtrl.setVisible(true);
            doMotorChecks();	
            break;
          case MOTOR_CHECK:                                                  // Check the motor state

            detailedResultsBuffer.append(res.getString("Motor_info")).append(newLineString);
            if( !exceptionOccured )
            {
              // Get the data
              long iMotorState = ((Long)argout[0]).longValue();   

              // Motor state 1 is the only pass; 0 and any other value are critical failures with
              // different messages.
              if(iMotorState == 1)    // motor state stable
              {       
                motorResult.setIcon(m_goodImage);
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("The_motor_state_is_stable");
              }
              else if(iMotorState == 0)      // motors off
              {       
                motorResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("motors_are_turned_OFF");
              }
              else                           // error state
              {
                motorResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("motor_state_is_in_error");
              }
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              motorResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            motorResult.setToolTipText(htmlStarter + individualResult);
            checkType = WEATHER_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = weatherResult;
            currentCheckCtrl = weatherCheck;
            currentBlinkingCtrl.setVisible(true);
            doWeatherChecks();	
            break;
          case WEATHER_CHECK:                                                  // Checking Weather

            detailedResultsBuffer.append(res.getString("Weather_info")).append(newLineString);
            String weatherResponse = individualResult;

            if( !exceptionOccured )
            {
              weatherResponse = "<html>";

              int tempStatus = ((Integer)argout[0]).intValue();  // Temperature Status
              tempOk = 0;
              int presStatus = ((Integer)argout[1]).intValue();  // Pressure Status
              presOk = 0;
              int humdStatus = ((Integer)argout[2]).intValue();  // Humidity Status
              humdOk = 0;
              double temp = ((Double)argout[3]).doubleValue();   // Ambient temperature
              double pres = ((Double)argout[4]).doubleValue();   // Air Pressure
              // Humidity arrives as a fraction; for example, 0.45 is shown as 45.0 %.
              double humidity = ((Double)argout[5]).doubleValue() * 100; // Relative Humidity
              // Each weather reading passes if its status is 0 or if bit 0x08 is set; for example,
              // status 0x09 passes as a manual value, while 0x04 fails.
              if( tempStatus == 0)                        // status stable
              {
                tempOk = 1;
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Temperature_state_stable");
              }								
              else if( (tempStatus & 0x08) != 0 )           // value entered manually
              {
                tempOk = 1;
                individualResult = res.getString("Temperature_value_manual");
                detailedResultsBuffer.append(tabString);
              }
              else
              {
                individualResult = res.getString("Temperature_state_error");
                detailedResultsBuffer.append(errorMsgStarter);
              }
              // Temperature and pressure use the inherited display unit converters; humidity is
              // printed directly.
              individualResult = individualResult + "( " + res.getString("Value") + " = " + localTemperatureUnits.convertToDisplayStr(temp) + " " + localTemperatureUnits.displayName() + " )";
              weatherResponse = weatherResponse + individualResult + "<br>";
              individualResult = individualResult + newLineString;
              detailedResultsBuffer.append(individualResult);

              if( presStatus == 0 )                        // status stable
              {
                presOk = 1;
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Pressure_state_stable");
              }								
              else if( (presStatus & 0x08) != 0 )           // value entered manually
              {
                presOk = 1;
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Pressure_value_manual");
              }
              else
              {
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("Pressure_state_error");
              }
              individualResult = individualResult + "( " + res.getString("Value") + " = " + localPressureUnits.convertToDisplayStr(pres) + " " + localPressureUnits.displayName() + " )";
              weatherResponse = weatherResponse + individualResult + "<br>";
              individualResult = individualResult + newLineString;
              detailedResultsBuffer.append(individualResult);


              if( humdStatus == 0 )                        // status stable
              {
                humdOk = 1;
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Humidity_state_stable");
              }								
              else if( (humdStatus & 0x08) != 0 )           // value entered manually
              {
                humdOk = 1;
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Humidity_value_manual");
              }
              else
              {
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("Humidity_state_error");
              }
              individualResult = individualResult + "( " + res.getString("Value") + " = " + Double.toString(humidity) + " %" + " )";
              weatherResponse = weatherResponse + individualResult;
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);

              // Weather is good only when all three readings passed.
              if( tempOk == 1 && presOk == 1 && humdOk == 1 )
              {
                weatherResult.setIcon(m_goodImage);
              }
              else
              {
                weatherResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;
              }						
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              weatherResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            weatherResult.setToolTipText(weatherResponse);
            checkType = KINEMATIC_MODEL_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = kinematicModelResult;
            currentCheckCtrl = kinematicModelCheck;
            currentBlinkingCtrl.setVisible(true);
            doKinematicModelChecks();	
            break;
          case KINEMATIC_MODEL_CHECK: 

            detailedResultsBuffer.append(res.getString("Kinematic_Model_info")).append(newLineString);
            if( !exceptionOccured )
            {
              // With a tolerance of 1e-14, the reported value must equal 5.428 almost exactly;
              // 5.4281 fails.
              double kinematicModel = ((Double)argout[0]).doubleValue();   
              // the expected kinematic model is identified by its dqc value
              if(Math.abs(kinematicModel - 5.428) < 1e-14)
              {
                kinematicModelResult.setIcon(m_goodImage);
                individualResult = res.getString("Kinematic_model_present");
                detailedResultsBuffer.append(tabString);
              }
              else
              {
                kinematicModelResult.setIcon(m_badImage);
                individualResult = res.getString("Kinematic_model_NOT_present");
                detailedResultsBuffer.append(errorMsgStarter);
                allTestsPassed = false;
                criticalFailureDetected = true;
              }
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              kinematicModelResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            kinematicModelResult.setToolTipText(htmlStarter + individualResult);
            checkType = PSD_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = psdResult;
            currentCheckCtrl = psdCheck;
            currentBlinkingCtrl.setVisible(true);
            doPSDChecks();	
            break;
          case PSD_CHECK:

            detailedResultsBuffer.append(res.getString("PSD_info")).append(newLineString);
            String psdResponse = individualResult;

            if( !exceptionOccured )
            {
              psdResponse = "<html>";
              boolean returnIntensityOk = false;

              // argout[0] holds the five values requested by doPSDChecks.
              Object[] d0 = (Object[])argout[0];
              boolean bGoodDarkLevelData = checkDarkLevelData( d0 );

              // The back mirror intensity must be at least 40% of the baseline intensity
              if( baseLineIntensitySet )
              {
                // argout[1] holds the baseline again plus four quadrant values; the two baseline
                // readings must match within 1e-14, or Assert fails.
                Object[] d1 = (Object[])argout[1];
                double tempVal = ((Double)d1[0]).doubleValue();
                Assert.isTrue(Math.abs(baseLineIntensity - tempVal) < 1e-14,
                                  "baseline intensities differ from dark level and back mirror positions");
                tempVal = ((Double)d1[1]).doubleValue() +
                          ((Double)d1[2]).doubleValue() +
                          ((Double)d1[3]).doubleValue() +
                          ((Double)d1[4]).doubleValue();
                // Example: a baseline of 2.0 and quadrants of 0.3, 0.3, 0.2 and 0.2 sum to 1.0,
                // giving 50 %, which passes. A sum of 2.4 gives 120 %, which is capped at 100.
                currentBackMirrorIntensity = tempVal/baseLineIntensity * 100.0;
                if(currentBackMirrorIntensity >= 100)
                {
                  currentBackMirrorIntensity = 100.0;
                }
                // check the intensity against the threshold
                returnIntensityOk =  currentBackMirrorIntensity >= BACK_MIRROR_INTENSITY_THRESHOLD;
              }
              else
              {
                // Without a baseline, the return check counts as passed, and
                // currentBackMirrorIntensity keeps its previous value.
                returnIntensityOk = true;
              }

              // argout[2] is the worker's scale flag.
              boolean scaleOk = ((Boolean)argout[2]).booleanValue();

              if(
                  bGoodDarkLevelData &&
                  returnIntensityOk &&
                  scaleOk
                )
              {
                psdResult.setIcon(m_goodImage);
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("PSD_ok");
                psdResponse = psdResponse + individualResult + "<br>";
                individualResult = individualResult + newLineString;
                detailedResultsBuffer.append(individualResult);
              }
              else
              {
                // On failure, all three sub-results are written, each marked with the error marker
                // or a tab, so the report shows which ones failed.
                psdResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;

                if( !bGoodDarkLevelData )  
                {
                   detailedResultsBuffer.append(errorMsgStarter);
                   individualResult = res.getString("PSD_darklevel_error");
                 }      
                 else                
                 {
                    detailedResultsBuffer.append(tabString);
                    individualResult = res.getString("PSD_darklevel_good");
                 }
                 psdResponse = psdResponse + individualResult + "<br>";
                 individualResult = individualResult + newLineString;
                 detailedResultsBuffer.append(individualResult);

                if( !scaleOk )
                {
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("PSD_scale_error");
                }
                else
                {
                  detailedResultsBuffer.append(tabString);
                  individualResult = res.getString("PSD_scale_good");
                }
                psdResponse = psdResponse + individualResult + "<br>";
                individualResult = individualResult + newLineString;
                detailedResultsBuffer.append(individualResult);

                if( !returnIntensityOk )
                {
                detailedResultsBuffer.append(errorMsgStarter);
                individualResult = res.getString("PSD_return_intensity_error");
                }
                else
                {
                  detailedResultsBuffer.append(tabString);
                  if(baseLineIntensitySet)
                  {
                    individualResult = res.getString("PSD_return_intensity_good");
                  }
                  else
                  {
                    individualResult = res.getString("Base_line_intensity_not_set");
                  }
                }
                psdResponse = psdResponse + individualResult + "<br>";
                individualResult = individualResult + newLineString;
                detailedResultsBuffer.append(individualResult);
              }
              // The back mirror percentage is reported on every successful reply, formatted by the
              // inherited posForm.
              individualResult = "\t" + res.getString("Back_mirror_intensity") + " = " + posForm.format(currentBackMirrorIntensity);
              psdResponse = psdResponse + individualResult;
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              psdResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            psdResult.setToolTipText(psdResponse);
            checkType = INTERFEROMETER_CHECK;
            currentBlinkingCtrl = blinkingCtrl;
            blinkingCtrl = interferometerResult;
            currentCheckCtrl = interferometerCheck;
            currentBlinkingCtrl.setVisible(true);
            doInterferometerChecks();
            break;
          case INTERFEROMETER_CHECK: 

            // Without an ADM step, this is the last check, so the blink timer stops here.
            if( !doADMChecks )          
            {
              timer.stop();                
              timer = null;
            }

            if( !exceptionOccured )
            {
              Object[] isolatorData = (Object[])argout[0];
              Status[] statusHistory = (Status[])argout[1];

              // see if the isolator is Ok
              int isolatorStatus = ((Integer)isolatorData[0]).intValue();   

              boolean isolatorTempOk = false;
              // The isolator history is consulted only when the status word is 0.
              if(isolatorStatus == 0)
              {
                isolatorTempOk = checkIsolatorStatusHistory(statusHistory);
              }

              if( isolatorStatus == 0 && isolatorTempOk)
              {
                detailedResultsBuffer.append(res.getString("Interferometer_info")).append(newLineString);

                interferometerResult.setIcon(m_goodImage);
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("Interferometer_ok");
              }
              else
              {
                detailedResultsBuffer.append(res.getString("Interferometer_info")).append(newLineString);

                interferometerResult.setIcon(m_badImage);
                allTestsPassed = false;
                criticalFailureDetected = true;

                detailedResultsBuffer.append(errorMsgStarter);

                // A bad status word takes precedence over the history result in the message.
                if( isolatorStatus != 0 ) 
                {
                  individualResult = res.getString("Isolator_bad_status");
                }    
                else if( !isolatorTempOk )
                {
                   individualResult = res.getString("Isolator_out_of_range");
                } 
              }
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              interferometerResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            interferometerResult.setToolTipText(htmlStarter + individualResult);

            // With ADM, the sequence continues; otherwise, the ADM row gets a note and the state
            // restore starts at once.
            if(doADMChecks)          
            {
              // do ADM checks
              checkType = ADM_CHECK;
              currentBlinkingCtrl = blinkingCtrl;
              blinkingCtrl = admResult;
              currentCheckCtrl = admCheck;
              currentBlinkingCtrl.setVisible(true);
              doADMChecks();	
            }
            else
            {
              // no ADM checks required
              detailedResultsBuffer.append(res.getString("ADM_info"))
                                   .append(newLineString);
              detailedResultsBuffer.append(tabString);
              currentBlinkingCtrl = blinkingCtrl;
              currentBlinkingCtrl.setVisible(true);
              if(!admCapable)
              {
                individualResult = res.getString("ADM_not_installed");
                // A tracker without ADM gets the not installed icon; an ADM tracker with ADM
                // disabled keeps its current icon, and its row was greyed out in launchApp.
                admResult.setIcon(m_notInstalledImage);
              }
              else
              {
                individualResult = res.getString("ADM_not_enabled");
              }
              admResult.setToolTipText(htmlStarter + individualResult);
              detailedResultsBuffer.append(individualResult)
                                   .append(newLineString)
                                   .append(newLineString);

              // Now reset the tracker state to what it was before starting health checks
              restoreTrackerState();
            }
            break;
          case ADM_CHECK:
  
            // ADM is the last check when it runs, so the timer stops here.
            timer.stop();
            timer = null;

            detailedResultsBuffer.append(res.getString("ADM_info")).append(newLineString);

            if( !exceptionOccured )
            {
              boolean stdProbeOk = ((Boolean)argout[0]).booleanValue();
              boolean refIFOk = false;
              boolean measIFOk = false;
              boolean admRawOk = false;

              // The other flags are read only when the standard probe passed; otherwise, they stay
              // false.
              if( stdProbeOk )
              {
                refIFOk = ((Boolean)argout[1]).booleanValue();
                measIFOk = ((Boolean)argout[2]).booleanValue();
                admRawOk = ((Boolean)argout[3]).booleanValue();
              }

              if( stdProbeOk && refIFOk && measIFOk && admRawOk )
              {
                admResult.setIcon(m_goodImage);
                detailedResultsBuffer.append(tabString);
                individualResult = res.getString("ADM_ok");
              }
              else
              {
                // An ADM failure clears allTestsPassed but does not set criticalFailureDetected,
                // so with no other failures the run ends in the limitations dialog.
                allTestsPassed = false;
                detailedResultsBuffer.append(errorMsgStarter);
                admResult.setIcon(m_badImage);
                // The message names the first failing flag, in the order probe, reference,
                // measurement, raw.
                if( !stdProbeOk )
                {
                  individualResult = res.getString("ADM_std_probe_error");
                }
                else if( !refIFOk )
                {
                  individualResult = res.getString("ADM_ref_intensity_error");
                }
                else if( !measIFOk )
                {
                  individualResult = res.getString("ADM_meas_intensity_error");
                }
                else if( !admRawOk )
                {
                  individualResult = res.getString("ADM_crs_raw_error");
                }

                // Limitations are recorded only when no earlier check failed critically; a
                // critical failure gives No Go, and then the limitations dialog is not shown.
                if( !criticalFailureDetected )
                {
                  limitationsBuffer.append(res.getString("Limitation")).append(": ")
                                                       .append(res.getString("Cannot_use_ifm_set_by_adm")).append(newLineString);
                  limitationsBuffer.append(res.getString("Limitation")).append(": ")
                                                       .append(res.getString("Can_use_ifm_only")).append(newLineString);
                  limitationsBuffer.append(newLineString);
                }
              }
              detailedResultsBuffer.append(individualResult).append(newLineString);
              // Limitation lines are also copied into the report; otherwise, a blank line closes
              // the section.
              if( limitationsBuffer.length() > 0 )
              {
                detailedResultsBuffer.append(limitationsBuffer.toString());
              }
              else
              {
                detailedResultsBuffer.append(newLineString);
              }
            }
            else
            {
              addExceptionErrorToDetails(exceptionMessages);
              admResult.setIcon(m_badImage);
              allTestsPassed = false;
              criticalFailureDetected = true;
            }
            admResult.setToolTipText(htmlStarter + individualResult);
            currentBlinkingCtrl = blinkingCtrl;
            currentBlinkingCtrl.setVisible(true);

            // Now reset the tracker state to what it was before starting health checks
            restoreTrackerState();
            break;
          // Storing the tracker state comes before every check. If it fails, the run ends at once as
          // No Go, with no checks and no restore.
          case STORE_TRACKER_STATE:
            // go ahead with the health checks
            if( !exceptionOccured )
            {
              // start the health checks 
              doLaserChecks();	
            }
            else
            {
              // No check step will follow, so the timer is stopped here.
              timer.stop();
              timer = null;
              addExceptionErrorToDetails(exceptionMessages);
              allTestsPassed = false;
              criticalFailureDetected = true;
              stop4000HealthChecks();
            }

            break;
          case RESTORE_TRACKER_STATE:
            // A failed restore is noted in the report, but the run still ends with a verdict.
            if( exceptionOccured )
            {
              addExceptionErrorToDetails(exceptionMessages);
            }
            stop4000HealthChecks();
            break;
          case SHUTTER_CHECK:
            // An open shutter starts the run; a closed shutter closes the app with an explanation,
            // so no other check runs.
            if( ((Boolean)argout[0]).booleanValue() )
            {
              // shutter is open
              P.rintln("shutter is open");
              start4000HealthChecks();
            }
            else
            {              
              P.rintln("Shutter is closed");
              showFatalErrorAndCloseApp(res.getString("Close_app_due_to_shutter_close"));
            }
            break;
          default:
            break;

        }//end of switch					
      }//end of if - get result instruction succeeded
      else
      {
        // Reached when the reply has neither element 1 nor element 2; no next request is sent, so
        // the sequence stops at this step.
        P.rintln("Null data returned");
      }
    }
  }


    /**
     * Widgets laid out by jbInit; the result labels, check labels and buttons are also updated by
     * the check logic.
     */
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    JLabel jLblResult = new JLabel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
  JLabel laserCheck = new JLabel();
  JLabel motorCheck = new JLabel();
  JLabel encoderCheck = new JLabel();
  JLabel psdCheck = new JLabel();
    JLabel admCheck = new JLabel();
  JLabel weatherCheck = new JLabel();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
    Color goColor = new Color(0,125,55);
    Color nogoColor = new Color(255,0,0);
  JLabel laserResult = new JLabel();
  JLabel encoderResult = new JLabel();
  JLabel motorResult = new JLabel();
  JLabel kinematicModelResult = new JLabel();
  JLabel interferometerResult = new JLabel();
  JLabel weatherResult = new JLabel();
  JLabel admResult = new JLabel();
  JLabel kinematicModelCheck = new JLabel();
  JLabel interferometerCheck = new JLabel();
  JLabel jLabel26 = new JLabel();
  JLabel psdResult = new JLabel();
  JButton ctrlRerun = new JButton();
  JButton ctrlDetails = new JButton();
  JButton ctrlClose = new JButton();
    Component component1;
    Component component2;
    Component component3;
    Component component4;
  JPanel jPanel4 = new JPanel();
    /**
     * Verdict field; it is disabled so it cannot be edited, with black disabled text so it stays
     * readable.
     */
    JTextField goNogoResult = new JTextField();
  Border border1;
  GridLayout gridLayout1 = new GridLayout();
  /**
   * Loads the seven icons and builds the layout: a verdict field on top, a grid of result icons
   * and check names, and a row with the Rerun, Details and Close buttons. An icon that fails to
   * load stays null and only a message is printed, so labels that use it show no image.
   */
  private void jbInit() throws Exception
    {

        Image img1 = loadImage("nogo.gif", imagePath);

        if( img1 == null )
        {
        System.out.println("Could not load bad image");
        }
        else
        {
          m_badImage = new ImageIcon(img1);
        }

        img1 = loadImage("go.gif", imagePath);

        if( img1 == null )
        {
        System.out.println("Could not load good image");
        }
        else
        {
          m_goodImage = new ImageIcon(img1);
        }

        img1 = loadImage("warn.gif", imagePath);
  
        if( img1 == null )
        {
        System.out.println("Could not load warning image");
        }
        else
        {
          m_warningImage = new ImageIcon(img1);
        }
 
        img1 = loadImage("notInstalled.gif", imagePath);
  
        if( img1 == null )
        {
        System.out.println("Could not load notins image");
        }
        else
        {
          m_notInstalledImage = new ImageIcon(img1);
        }

       img1 = loadImage("untested.gif", imagePath);

        if( img1 == null )
        {
        System.out.println("Could not load untested image");
        }
        else
        {
          untestedImage = new ImageIcon(img1);
        }

        img1 = loadImage("blink1.gif", imagePath);
  
        if( img1 == null )
        {
        System.out.println("Could not load blink1 image");
        }
        else
        {
          blink1Image = new ImageIcon(img1);
        }

        img1 = loadImage("blink2.gif", imagePath);

        if( img1 == null )
        {
        System.out.println("Could not load blink2 image");
        }
        else
        {
          blink2Image = new ImageIcon(img1);
        }
      // Eight pixel struts space the buttons in the button row.
      component1 = Box.createHorizontalStrut(8);
      component2 = Box.createHorizontalStrut(8);
      component3 = Box.createHorizontalStrut(8);
      component4 = Box.createHorizontalStrut(8);
    border1 =
        BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(SystemColor.controlText, 1),
        BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // The panel is fixed at 325 by 235.
        setMaximumSize(new Dimension(325, 235));
    setMinimumSize(new Dimension(325, 235));
    setPreferredSize(new Dimension(325, 235));
        this.setLayout(gridBagLayout1);
        jPanel2.setLayout(gridBagLayout4);
        jPanel3.setLayout(gridBagLayout3);
      jLblResult.setFont(new java.awt.Font("Dialog", Font.BOLD, 30));
      jLblResult.setForeground(Color.red);
      jLblResult.setMaximumSize(new java.awt.Dimension(32767, 32767));
      jLblResult.setHorizontalAlignment(SwingConstants.CENTER);
      jLblResult.setHorizontalTextPosition(SwingConstants.CENTER);
      jPanel3.setMaximumSize(new java.awt.Dimension(525, 250));
      jPanel3.setMinimumSize(new java.awt.Dimension(0, 0));
      jPanel3.setPreferredSize(new java.awt.Dimension(0, 0));
      jPanel2.setBorder(BorderFactory.createEtchedBorder());
      jPanel2.setMaximumSize(new java.awt.Dimension(525, 250));
      jPanel2.setMinimumSize(new java.awt.Dimension(100, 45));
      jPanel2.setPreferredSize(new java.awt.Dimension(100, 45));
      jPanel1.setLayout(gridBagLayout2);
      laserCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      laserCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      laserCheck.setPreferredSize(new java.awt.Dimension(25, 17));
      laserCheck.setText(res.getString("Laser"));
      motorCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      motorCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      motorCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			motorCheck.setText(res.getString("Motors"));
      encoderCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      encoderCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      encoderCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			encoderCheck.setText(res.getString("Encoders"));
      psdCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      psdCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      psdCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			psdCheck.setText(res.getString("PSD_Intensities"));
      weatherCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      weatherCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      weatherCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			weatherCheck.setText(res.getString("Weather"));
      jPanel1.setMaximumSize(new java.awt.Dimension(32767, 32767));
      jPanel1.setMinimumSize(new java.awt.Dimension(0, 0));
      jPanel1.setPreferredSize(new java.awt.Dimension(0, 0));
      kinematicModelCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      kinematicModelCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      kinematicModelCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			kinematicModelCheck.setText(res.getString("Kinematic_Model"));
      laserResult.setText(" ");
      encoderResult.setText(" ");
      motorResult.setText(" ");
      kinematicModelResult.setText(" ");
      weatherResult.setText(" ");
      admResult.setText(" ");
      psdResult.setText(" ");
      interferometerResult.setText(" ");
      // untestedImage is already loaded above, so every row starts as untested.
      laserResult.setIcon(untestedImage);
      encoderResult.setIcon(untestedImage);
      motorResult.setIcon(untestedImage);
      kinematicModelResult.setIcon(untestedImage);
      weatherResult.setIcon(untestedImage);
      admResult.setIcon(untestedImage);
      psdResult.setIcon(untestedImage);
      interferometerResult.setIcon(untestedImage);
      interferometerCheck.setMaximumSize(new java.awt.Dimension(25, 17));
      interferometerCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      interferometerCheck.setPreferredSize(new java.awt.Dimension(25, 17));
			interferometerCheck.setText(res.getString("Interferometer"));
      ctrlRerun.setMinimumSize(new java.awt.Dimension(100, 25));
      ctrlRerun.setPreferredSize(new java.awt.Dimension(100, 25));
      ctrlRerun.setMargin(new java.awt.Insets(2, 2, 2, 2));
			ctrlRerun.setText(res.getString("Rerun_test"));
      ctrlRerun.addActionListener
                (
                  new java.awt.event.ActionListener() 
                  {
                    public void actionPerformed(java.awt.event.ActionEvent e) 
                    {
                      onRerunTest(e);
                    }
                  }
                       );

      ctrlDetails.setMinimumSize(new java.awt.Dimension(85, 25));
      ctrlDetails.setPreferredSize(new java.awt.Dimension(85, 25));
      ctrlDetails.setMnemonic('0');
			ctrlDetails.setText(res.getString("Details"));
      ctrlDetails.addActionListener
                (
                  new java.awt.event.ActionListener() 
                  {
                    public void actionPerformed(java.awt.event.ActionEvent e) 
                    {
                      onDetails(e);
                    }
                  }
                       );

      admCheck.setMinimumSize(new java.awt.Dimension(25, 17));
      admCheck.setPreferredSize(new java.awt.Dimension(25, 17));
            // The ADM label text is fixed rather than taken from the resource bundle.
            admCheck.setText("ADM");
            ctrlClose.setMaximumSize(new java.awt.Dimension(67, 25));
            ctrlClose.setMinimumSize(new java.awt.Dimension(67, 25));
            ctrlClose.setPreferredSize(new java.awt.Dimension(67, 25));
			ctrlClose.setText(res.getString("Close"));
            ctrlClose.addActionListener
            (
              new java.awt.event.ActionListener() 
              {
                public void actionPerformed(java.awt.event.ActionEvent e) 
                {
                  // onClose is inherited; during a run, this button is labelled Stop.
                  onClose(e);
                }
              }
            );

    goNogoResult.setBackground(Color.lightGray);
        goNogoResult.setText("");
    goNogoResult.setFont(new java.awt.Font("SansSerif", Font.BOLD, 15));
      goNogoResult.setDoubleBuffered(true);
    goNogoResult.setMaximumSize(new java.awt.Dimension(65, 35));
    goNogoResult.setMinimumSize(new java.awt.Dimension(65, 35));
    goNogoResult.setPreferredSize(new java.awt.Dimension(65, 35));
    goNogoResult.setDisabledTextColor(Color.black);

    goNogoResult.setEnabled(false);
    goNogoResult.setHorizontalAlignment(SwingConstants.CENTER);
    jPanel4.setBorder(border1);
    jPanel4.setLayout(gridLayout1);
        // The button panel goes in row 1 of the outer grid, under jPanel3 in row 0.
        this.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 0), 0, 0));
        jPanel2.add(component1, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(ctrlRerun, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        jPanel2.add(component2, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(ctrlDetails, new GridBagConstraints(3, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(component3, new GridBagConstraints(4, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(ctrlClose, new GridBagConstraints(5, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(component4, new GridBagConstraints(6, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel3, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        jPanel3.add(jLblResult, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        jPanel3.add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
      // Left half: column 0 holds the result icon and column 1 the name, for laser, encoders,
      // motors and weather in rows 0 to 3.
      jPanel1.add(laserCheck, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
              ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(jLabel26, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(encoderCheck, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
              ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(motorCheck, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
              ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(laserResult, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(encoderResult, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(motorResult, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(weatherResult, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(weatherCheck, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      // Right half: column 3 holds the result icon and column 4 the name, for kinematic model,
      // PSD, interferometer and ADM in rows 0 to 3.
      jPanel1.add(kinematicModelCheck, new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(psdCheck, new GridBagConstraints(4, 1, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
          jPanel1.add(interferometerCheck, new GridBagConstraints(4, 2, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(admCheck, new GridBagConstraints(4, 3, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 2), 0, 0));
      jPanel1.add(kinematicModelResult, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          jPanel1.add(psdResult, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          jPanel1.add(interferometerResult, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          jPanel1.add(admResult, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      // The verdict panel takes row 0 of jPanel3, above the check grid.
      jPanel3.add(jPanel4, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
      jPanel4.add(goNogoResult, null);
    }
}
