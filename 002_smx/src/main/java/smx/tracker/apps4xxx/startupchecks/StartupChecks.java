package smx.tracker.apps4xxx.startupchecks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import smx.tracker.MeasureData;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;

public class StartupChecks extends TrackerApp {
    /******** PRIVATE DATA ********/

    // Our icons
    private Icon badImage = null;
    private Icon goodImage = null;
    private Icon brightImage = null;
    private Icon darkImage = null;					// blinking icon to indicate
    											    // action in progress

    private Timer timer = null;						// flashes the blinking icons

    // Listeners
    private BkndMeasureData bkndListener = new BkndMeasureData();
    private MeasureData[] dataReceived = null; 		// holds data to be displayed
    												// on screen

    // thread event listeners
    private ThreadCmdComplete threadComplete = new ThreadCmdComplete();
    private InitializeComplete initializeComplete = new InitializeComplete();
    private laserStatusComplete laserComplete = new laserStatusComplete();
    private shutterStatusComplete openShutterComplete = new shutterStatusComplete();
    private ShutDownCmdComplete shutDownComplete = new ShutDownCmdComplete();
    private darkLevelComplete PSDComplete = new darkLevelComplete();

    private StartupChecksThread checksThread = null;
    private PrepareComplete prepareComplete = new PrepareComplete();
    private StopBkndCmdComplete stopBkndListener = new StopBkndCmdComplete();

    /**
     * Slots 0 to 3 hold the interferometer, motor, shutter and PSD icons while their check is
     * pending. A null slot means the check is finished and its icon keeps its last image. Change
     * slots under the labels monitor, which onTimer also takes.
     */
    private JLabel[] labels = new JLabel[4];

    private boolean blinking = true;  // allows us to know when to draw the dark
                                      // or light image

    private boolean appIsStable = false; 	// used to signal this app that other
    										// apps waiting for it can go ahead
    										// and start
    private boolean exit = false; 			// this app is going to shutdown
    private boolean ignore = false; 		// this app is going to ignore
    										// motor error, and continue
    										// startup
    private boolean firstStartup = true; 	// this either the first time
    	    								// tracker app starts or a motor
    	                                        // error has occurred

    private boolean laserInProgress = false;// a laser command is in progress
    private boolean motorInProgress = false;// a motor command is in progress
    private boolean shutterInProgress = false; // a shutter command is in progress
    private boolean checkFailed = false; 	// to tell user that startup check failed
    boolean quitClicked = false;				// indicates if QUIT clicked in one of
                                            // the error dialogs
    private boolean PSDChecked = false;      // PSD level has been checked
    private boolean startCounting = false; // laser warm up counting is in progress
    private volatile boolean threadEnded = false; // the checks thread was not created,
                                            // or its first reply failed and it has ended

    private long laserStatus = 0;
    private long motorStatus = 0;
    private long shutterStatus = 0;

    private long beginTime = 0; 			// to count laser warm up time

    // encoder position status
    private int azEncoderStatus = 0;		// AZ encoder position
    private int zeEncoderStatus = 0;		// ZE encoder position

    private int laserError = 0; // error code returned when lasers could not be
    							// turned on or off
    private int motorError = 0; // error code returned when motors could not be
    							// turned on or off

    private Object[] waitForBkndStart = new Object[1]; // used to wait for the
    												  // background measurement
    												  // to start successfully
    												  // before continuing

    private Object[] waitForShutDown = new Object[1]; // used to wait for thread
    												  // to shutdown
    private Object[] waitForStopBknd = new Object[1]; // used to wait for thread
    												  // to stop background
    												  // measurement

    public static final ResourceBundle res =
        ResourceBundle.getBundle("smx.tracker.apps4xxx.startupchecks.StartupChecksBundle",
                                 Locale.getDefault());

    /**
     * Timer period in milliseconds for each bright/dark swap.
     */
    private final static int BLINKING_RATE = 100;

	private final static int 	OFF = 0;
	private final static int 	FAILURE = 1;
	private final static int 	INITIALIZE = 2;

    JPanel panel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    JButton OK = new JButton();
    JButton cancel = new JButton();
    JLabel InterferometerIcon = new JLabel();
    JLabel InterferometerLabel = new JLabel();
    JLabel MotorIcon = new JLabel();
    JLabel MotorLabel = new JLabel();
    JTextField detailMessage = new JTextField();
    JPanel jPanel4 = new JPanel();
    JLabel ShutterLabel = new JLabel();
    JLabel ShutterIcon = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    JLabel PSDLabel = new JLabel();
    JLabel PSDIcon = new JLabel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    GridBagLayout gridBagLayout5 = new GridBagLayout();

    /******** PRIVATE METHODS ********/

    /************************************************************
     * Updates the display after the background measurement data
     * is received.
     * Sequence:
     * 		1) Check the laser status; a locked laser turns the
     * 		   Interferometer icon GOOD (green).
     *      2) Check the shutter status; an open shutter turns the
     *         shutter icon GOOD (green).
     *      3) Check the motor status; motors that are on turn the
     *         motor icon GOOD (green) and start the PSD check.
     * Problems are reported to the user through error dialogs.
     * Once all icons are done, the startup checks are finished.
     *
     **************************************************************/
    private void updateDisplay(MeasureData[] measurements) {
        // Only the first measurement of the batch is read. Elements 0 to 2 must be Long and
        // elements 3 and 4 Integer, or the casts throw ClassCastException.
        laserStatus = ((Long)measurements[0].getDataElement(0)).longValue();
        motorStatus = ((Long)measurements[0].getDataElement(1)).longValue();
        shutterStatus = ((Long)measurements[0].getDataElement(2)).longValue();
        azEncoderStatus = ((Integer)measurements[0].getDataElement(3)).intValue();
        zeEncoderStatus = ((Integer)measurements[0].getDataElement(4)).intValue();

        // Each InProgress flag is set on entry and cleared only at the end of its block. An early
        // return after a dialog or command leaves it set, so later samples skip this check until
        // the matching completion listener clears it.
        if(!laserInProgress) {
            laserInProgress = true;
            if((laserStatus == 0) || (laserStatus == 3)) 										// lasers are not usable
            {
                startCounting = false;  // reset warm up timer

                // laserError picks the power change that showLaserError offers on choice 0: OFF
                // only turns the laser on, FAILURE cycles it off and on.
                if(laserStatus == 0) laserError = OFF;
                if(laserStatus == 3) laserError = FAILURE;

                synchronized(labels) {
                	// Putting the icon back into its slot makes it blink again, even if an earlier
                	// sample had marked it good.
                	if(labels[0] == null) labels[0] = InterferometerIcon;
                }

                // if motor or shutter action in progress, don't display message yet
                if(!(motorInProgress || shutterInProgress)) {
                    showLaserError(res.getString("Turn_Laser_On_Failure"));
                    return;
                }
            }
            else if(laserStatus == 2) 															// lasers are locked!!
            {			    	
                startCounting = false; // reset warm up timer
                synchronized(labels) {
                	if(labels[0] != null) {
                		labels[0].setIcon(goodImage);
                		labels[0] = null;
                	}
                }

                // A null slot means that check is finished. When the other three slots are also
                // null, the whole sequence is done.
                if((labels[1] == null) && (labels[2] == null) && (labels[3] == null)) {
                    cleanUpBeforeExit();
                    return;
                }
            }
            else if(laserStatus == 1) 															// lasers are warming up
            {

            	if(labels[0] == null) labels[0] = InterferometerIcon;

                // The first warming sample starts the clock. beginTime restarts whenever the laser
                // leaves warm-up or a laser command completes without error.
                if(!startCounting) {
                    startCounting = true;
                    beginTime = System.currentTimeMillis(); //start warm up count
                }
                else {
                	long currentTime = System.currentTimeMillis();
                	// 1800000 ms is 30 minutes of continuous warm-up, after which the laser is
                	// reported as unable to lock.
                	if((currentTime - beginTime) > 1800000) { 								// 30 minutes
                		laserError = FAILURE;

                		// if motor or shutter actions in progress, don't display message yet
                		if(!(motorInProgress || shutterInProgress)) {
                			showLaserError(res.getString("Laser_Unable_Lock"));
                			return;
                		}
                	}
                }
            }

            laserInProgress = false;
        }

        if(!shutterInProgress) {
            shutterInProgress = true;
            // Any shutter status other than 0 counts as open.
            if(shutterStatus == 0) {
                synchronized(labels) {
                	if(labels[2] == null) labels[2] = ShutterIcon;
                }

                if(!(laserInProgress || motorInProgress)) {
                    showShutterError(res.getString("Turn_Shutter_On_Failure"));
                    return;
                }
            }
            else {
            	synchronized(labels) {
            		if(labels[2] != null) {
            			labels[2].setIcon(goodImage);
            			labels[2] = null;
            		}
            	}

                if((labels[0] == null) && (labels[1] == null) && (labels[3] == null)) {
                    cleanUpBeforeExit();
                    return;
                }
            }

            shutterInProgress = false;
        }

        if(!motorInProgress) {
            motorInProgress = true;
            // Motor status values other than 0, 1 and 2 change no icon and only clear
            // motorInProgress.
            if((motorStatus == 0) || (motorStatus == 2)) 											// motors are not turned ON or
            																				// have errors
            {
            	// motorError picks what showMotorError does on choice 0: OFF turns the motors on,
            	// and INITIALIZE takes the home-position path.
            	if(motorStatus == 0) motorError = OFF;
            	if(motorStatus == 2) motorError = INITIALIZE;

            	synchronized(labels) {
            		// Once the user has chosen to ignore motor errors, the motor slot stays
            		// cleared and no motor dialog is shown again.
            		if((labels[1] == null) && (!ignore)) labels[1] = MotorIcon;
            	}

                // if laser or shutter actions in progress, don't display message yet
                if(!(laserInProgress || shutterInProgress) && (!ignore)) {
                	if(motorError == OFF) {
                		showMotorError(res.getString("Turn_Motor_On_Failure"));
                		return;
                	}
                	else if(motorError == INITIALIZE) {
                		// Only the first motor error seen with locked lasers leads to the reminder
                		// and initialize(). Later ones show the plain failure dialog.
                		if(!firstStartup) {
                			showMotorError(res.getString("Turn_Motor_On_Failure"));
                			return;
                		}
                		else {
                			// The home-position step waits for locked lasers. Until then
                			// motorInProgress is cleared and the check repeats on the next sample.
                			if(laserStatus == 2) { 							// the lasers are locked
                                // first encoder position check will be
                                // performed
                				firstStartup = false;

                				// motorStatus is 2 in this branch, so reaching here always shows
                				// the reminder and starts initialize(). motorInProgress stays set
                				// until InitializeComplete runs.
                				if((azEncoderStatus != 0) || (zeEncoderStatus != 0) ||
                						(motorStatus == 2)) {
                					JOptionPane.showMessageDialog(this,
                							res.getString("Away_From_Tracker_Reminder"),
                							res.getString("Reminder"),
                							JOptionPane.ERROR_MESSAGE);

                					// turn and leave tracker at home position
                                    // to avoid drift error during the alignment
                                    // and measurement process
                					initialize();
                					return;
                				}
                			}
                			else motorInProgress = false;
                		}
                	}
                }
            }
            else if(motorStatus == 1) 														// motors are ON
            {
            	synchronized(labels) {
            		if(labels[1] != null) {
            			labels[1].setIcon(goodImage);
            			labels[1] = null;
            		}
            	}

            	// The PSD check runs only with the motors on and the lasers locked.
            	// darkLevelComplete sets PSDChecked on success, and the next such sample then
            	// marks the PSD icon good.
            	if(!PSDChecked) {
            		// check the PSD once the lasers are locked
            		if(laserStatus == 2) {
            			runDarkLevel();
            			return;
            		}
            	}
            	else {
            		synchronized(labels) {
            			if(labels[3] != null) {
            				labels[3].setIcon(goodImage);
            				labels[3] = null;
            			}
            		}
            	}

            	// The motor slot was just cleared, so only the other three slots decide
            	// completion.
            	if((labels[0] == null) && (labels[2] == null) && (labels[3] == null))
            		cleanUpBeforeExit();
            }

            motorInProgress = false;
        }
    }

    /******** CONSTRUCTOR ********/

    /************************************************************************
     * Program begins here
     ************************************************************************/
    public StartupChecks(String sName, Tracker tracker, JFrame parentFrame) {
        super(sName, tracker, parentFrame);

        // Find out size of the user's screen so that the dialog can be
        // positioned accordingly
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1920x1080 screen puts the top-left corner at (320, 135).
        setLocation(screenSize.width / 6, screenSize.height / 8);

        // Each flag stays true until its completion path sets it false and calls notifyAll. stop()
        // waits only while the flag is true. Because the check and the wait happen under the same
        // monitor, a notify that came first is not missed.
        waitForBkndStart[0] = new Boolean(true);
        waitForShutDown[0] = new Boolean(true);
        waitForStopBknd[0] = new Boolean(true);

        try {
            jbInit();
            // If jbInit throws, the thread is never created and every command method returns early
            // on a null checksThread.
            synchronized(threadComplete) { checksThread = new StartupChecksThread(trk, threadComplete); }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // As after a failed first reply: no thread is left for stop() to wait on.
            threadEnded = true;
            startFailed();
        }

        timer = new Timer(BLINKING_RATE, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onTimer();
            }
        });
        timer.start();	// start whirling the blinking icons
    }

    /*********** Default constructor ******************/
    public StartupChecks() {

        this("", null, null);
    }

    /**************************************************************************
     * Called when something goes wrong with the start up checks.
     ***************************************************************************/
    private void startFailed() {
        // Notify user
        detailMessage.setText(res.getString("Start_Checks_Failure"));

        // Notify all waiting threads that they should give up on waiting for
        // measurements to start
        synchronized(waitForBkndStart) {
            // Setting the flag false on failure as well releases stop(), which otherwise waits for
            // the background measurement to start.
            waitForBkndStart[0] = new Boolean(false);
            waitForBkndStart.notifyAll();
        }

        // Don't show the blinking icons anymore
        synchronized(labels) {
        	for(int ii = 0; ii < labels.length; ii++) {
        		if(labels[ii] != null) {
        			labels[ii].setIcon(badImage);
        			labels[ii] = null;
        		}
        	}
        }

        JOptionPane.showMessageDialog(frame, res.getString("Start_Checks_Failure"),
        		res.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /************************************************************************
     * setup stuff
     ************************************************************************/
    void jbInit() throws Exception {
        panel1.setLayout(gridBagLayout4);
        jPanel3.setLayout(gridBagLayout3);
        OK.setMaximumSize(new Dimension(73, 27));
        OK.setMinimumSize(new Dimension(73, 27));
        OK.setPreferredSize(new Dimension(73, 27));
        OK.setText(res.getString("OK"));
        OK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OK_actionPerformed(e);
            }
        });

        // OK stays disabled until cleanUpBeforeExit enables it.
        OK.setEnabled(false);
        cancel.setText(res.getString("Cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel_actionPerformed(e);
            }
        });
        setLayout(gridBagLayout5);
        jPanel2.setLayout(gridBagLayout2);
        InterferometerLabel.setText(res.getString("Interferometer_Stable"));
        MotorLabel.setText(res.getString("Motors_On"));

        // Create all label icons

        goodImage = new ImageIcon(loadImage("go.gif"));
        badImage = new ImageIcon(loadImage("nogo.gif"));
        brightImage = new ImageIcon(loadImage("blink1.gif"));
        darkImage = new ImageIcon(loadImage("blink2.gif"));

        InterferometerIcon.setText(" ");
        MotorIcon.setText(" ");
        ShutterIcon.setText(" ");
        PSDIcon.setText(" ");
        InterferometerIcon.setIcon(darkImage);
        MotorIcon.setIcon(darkImage);
        ShutterIcon.setIcon(darkImage);
        PSDIcon.setIcon(darkImage);
        // All four checks start out pending, so all four icons blink until updateDisplay or
        // startFailed clears their slots.
        labels[0] = InterferometerIcon;
        labels[1] = MotorIcon;
        labels[2] = ShutterIcon;
        labels[3] = PSDIcon;

        jPanel4.setLayout(gridBagLayout1);
        // The field is disabled to block editing. The disabled text colour is set to black so the
        // message stays readable.
        detailMessage.setBackground(Color.lightGray);
        detailMessage.setEnabled(false);
        detailMessage.setFont(new Font("SansSerif", 0, 22));
        detailMessage.setDisabledTextColor(Color.black);
        detailMessage.setEditable(false);
        detailMessage.setText(res.getString("Starting"));
        detailMessage.setHorizontalAlignment(SwingConstants.CENTER);
        setMinimumSize(new Dimension(400, 250));
        setPreferredSize(new Dimension(400, 280));
        panel1.setMinimumSize(new Dimension(400, 250));
        panel1.setPreferredSize(new Dimension(400, 280));
        ShutterLabel.setText(res.getString("Shutter_Open"));
        PSDLabel.setText(res.getString("PSD"));
        add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 0, 2), 0, 0));
        panel1.add(jPanel4, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 1, 0, 1), 9, 10));
        jPanel4.add(detailMessage,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(20, 40, 6, 40), 108, 36));
        panel1.add(jPanel3,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 1, 3, 1), -2, 3));
        jPanel3.add(cancel,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(12, 71, 18, 89), 0, 0));
        jPanel3.add(OK,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(12, 89, 18, 0), 0, 0));
        panel1.add(jPanel2,
                   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                          , GridBagConstraints.CENTER,
                GridBagConstraints.
               BOTH, new Insets(0, 14, 0, 1), 35, 4));
        jPanel2.add(ShutterIcon,
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 2, 2, 0), 0, 0));
        jPanel2.add(InterferometerIcon,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(2, 2, 0, 0), 0, 0));
        jPanel2.add(MotorLabel,
                    new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.
                                           CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(2, 0, 0, 1), 62,
                                           22));
        jPanel2.add(InterferometerLabel,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(2, 0, 0, 0), 66,
                                           22));
        jPanel2.add(ShutterLabel,
              new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
                                     , GridBagConstraints.CENTER,
                                     GridBagConstraints.BOTH,
                                     new Insets(0, 0, 3, 0), 141, 22));
        jPanel2.add(PSDLabel,
                    new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.
                                           CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 3, 1), 91,
                                           22));
        jPanel2.add(PSDIcon,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 2, 0), 0, 0));
        jPanel2.add(MotorIcon,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(2, 0, 0, 0), 0, 0));
    }

    /************************************************************************
     * cancel was clicked
     ************************************************************************/
    void cancel_actionPerformed(ActionEvent e) {
        exitApplication();
    }

    /************************************************************************
     * OK was clicked
     ************************************************************************/
    void OK_actionPerformed(ActionEvent e) {
        exitApplication();
    }

    /************************************************************************
     * Quit the program
     ************************************************************************/
    final void exitApplication() {
        // Signal that this object is to be made unavailable
        exit = true;

        try {
            // A failure to stop is shown to the user. exit is already set, so data reading has
            // stopped anyway.
            trk.stopApplication("StartupChecks");
        }
        catch (TrackerException except) {
            TrackerExceptionString.displayErrorToUser(frame, except, res.getString("Error"), "");
        }
    }

    /*******************************************************
     * This method is used to load images used in by
     * the GUI.
     *******************************************************/
    private Image loadImage(String name) {

        String imgLocation =
                "/smx/tracker/apps4xxx/utility/images/"
                + name;

        // MediaTracker waits until the image has fully loaded, so ImageIcon gets its real size.
        // After an interrupt the image may still be loading when it is returned. The path is
        // resolved from the classpath root.
        MediaTracker tracker = new MediaTracker(this);
        Image image = Toolkit.getDefaultToolkit().getImage(
                      getClass().getResource(imgLocation));
        tracker.addImage(image, 0);

        try {
            tracker.waitForID(0);
        }
        catch(InterruptedException except) {
        	except.printStackTrace();
        }

        return image;
    }

    /*************************************************
	 * Called by the framework to stop the app. If an
	 * app timer or thread is running, it should be
	 * stopped in here
	***************************************************/
    public void stop() {
        exit = true;

        // Stopping the timer first keeps onTimer from swapping icons while the app shuts down.
        timer.stop();
        timer = null;

        // No thread is left to answer commands after a failed start.
        if(threadEnded) {
            super.stop();
            return;
        }

        // before stopping all this, make sure the background measurement
        // has started
        synchronized(waitForBkndStart) {
            // Waits until PrepareComplete or startFailed releases the flag, so the prepare step
            // has ended before the background measurement is stopped. An interrupt ends the wait
            // early and stopping carries on.
            if(((Boolean)waitForBkndStart[0]).booleanValue())
                try {
                    waitForBkndStart.wait();
                }
                catch(InterruptedException except) {}
        }

        // abort any commands
        checksThread.abortCmdInProgress();

        // stop background measurements
        stopBkndMeasure();

        // wait for the background measurements to stop
        synchronized(waitForStopBknd) {
            // stopBkndMeasure only sends the command. StopBkndCmdComplete releases this wait once
            // the thread has answered.
            if(((Boolean)waitForStopBknd[0]).booleanValue())
                try {
                    waitForStopBknd.wait();
                }
                catch(InterruptedException except) {}
        }

        // stop thread
        shutDownThread();

        // wait for thread to shut down
        synchronized(waitForShutDown) {
            // ShutDownCmdComplete releases this wait. checksThread is cleared only afterwards, and
            // every listener that checks it returns early once it is null.
            if(((Boolean)waitForShutDown[0]).booleanValue())
                try {
                    waitForShutDown.wait();
                }
                catch(InterruptedException except) {}
        }

        checksThread = null;

        super.stop();
    }

    /*******************************************************************
     * This timer handler method is called whenever the Swing Timer
     * has fired.  The timer notifies this class at a predefined
     * rate by calling this method.
     *
     ********************************************************************/
    final void onTimer() {
        // Each tick swaps between the bright and dark icon on every pending slot. At 100 ms per
        // tick, one full blink takes 200 ms, so an icon flashes five times a second.
        if (blinking) {
            synchronized(labels) {
            	for(int ii = 0; ii < labels.length; ii++) {
            		if(labels[ii] != null) labels[ii].setIcon(brightImage);
            	}
            }
            blinking = false;
        }
        else {
            synchronized(labels) {
            	for(int ii = 0; ii < labels.length; ii++) {
            		if(labels[ii] != null) labels[ii].setIcon(darkImage);
            	}
            }
            blinking = true;
        }
    }

    /*************************************************
     * Set a flag so that any waiting method will
     * immediately notify its own waiters that it
     * has finished waiting.
     *
     ***************************************************/
    private synchronized void signalAppStable() {
        // Only the first call notifies, so repeated calls do not wake the waiters again.
        if(!appIsStable) {
            appIsStable = true;
            notifyAll();
        }
    }

    /********************************************************
     * Blocks calling thread until this app has been
     * initialized properly.
     *
     *****************************************************/
    public synchronized void waitUntilStable() {
        try {
            // The loop guards against spurious wakeups. An interrupt ends the wait even though the
            // app is not yet stable.
            while (!appIsStable)
                wait();
        }
        catch (InterruptedException exc) {}
    }

    /*************************************************************************
     * Prepare for background
     *************************************************************************/
    private void prepareForBknd() {
    	if(checksThread == null) return;

        try {
        	// If the listener cannot be added, the command is not sent and PrepareComplete never
        	// runs.
        	checksThread.addThreadListener(prepareComplete);
        }
        catch (TooManyListenersException except) {
            JOptionPane.showMessageDialog(null, res.getString("Too_Many_Listeners"),
                    res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[2];
        cmd[0] = new Integer(StartupChecksThread.PREPARE); // prepare for background measurement
        cmd[1] = bkndListener;
        checksThread.sendCommand(cmd);
    }

    /*************************************************************************
     * Stop background measurements from this application.
     *************************************************************************/
    private void stopBkndMeasure() {
    	if(checksThread == null) return;

    	try {
    		checksThread.addThreadListener(stopBkndListener);
    	}
    	catch(TooManyListenersException except) {
    		JOptionPane.showMessageDialog(null, res.getString("Too_Many_Listeners"),
    				res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

    		return;
    	}

    	Object[] cmd = new Object[2];
    	cmd[0] = new Integer(StartupChecksThread.STOP_BKND_MEASURE); // stop background measurement
    	cmd[1] = bkndListener;
    	checksThread.sendCommand(cmd);
    }

    /*************************************************
     * Turn ON motors.
     *************************************************/
    private void motorOn() {
    	if(checksThread == null) return;

    	Object[] cmd = new Object[1];
    	cmd[0] = new Integer(StartupChecksThread.TURN_MOTOR_ON); // turn motors on
    	checksThread.sendCommand(cmd);

    	Object[] objsRecv = checksThread.receiveResponse();

    	// The response is read straight after sending, with no listener. A failure reopens the
    	// motor dialog; otherwise motorInProgress is cleared.
    	if((objsRecv[0] != null) && !exit) showMotorError(res.getString("Turn_Motor_On_Failure"));
    	else motorInProgress = false;
    }

   /***************************************************
     * Sends motors home and reports any error to the
     * user.
     *
     *****************************************************/
    private void sendHome() {
    	if(checksThread == null) return;

    	Object[] cmd = new Object[1];
    	cmd[0] = new Integer(StartupChecksThread.HOME); // send motors home
    	checksThread.sendCommand(cmd);

    	Object[] objsRecv = checksThread.receiveResponse();

    	// An error from sending home is shown to the user but does not change the completion
    	// message already set.
    	if(objsRecv[0] != null)
    		TrackerExceptionString.displayErrorToUser(frame,
    				(TrackerException)objsRecv[0], res.getString("Error"), "");
    }

    /**************************************************************************
     * Notify the user that the start up checks are complete, after which
     * this app must be stopped by him.
     **************************************************************************/
    private void cleanUpBeforeExit() {
        // Setting exit stops further data reads and suppresses failure dialogs from the command
        // listeners.
        exit = true;
        if(checkFailed) {
        	detailMessage.setBackground(Color.red);
        	detailMessage.setText(res.getString("Startup_Check_Failed"));
        }
        else {
        	detailMessage.setBackground(Color.green);
        	detailMessage.setText(res.getString("Startup_Complete"));
        	// The motors are sent home only on a passing run. With checkFailed this step is
        	// skipped.
        	sendHome(); 	// send motors home so that tracker is ready
        					// for alignment
        }

        // OK becomes usable only here, once every check has finished, and Cancel is disabled at
        // the same point.
        OK.setEnabled(true);
        cancel.setEnabled(false);
    }

    /**************************************************************************
     * Changes the laser power state, depending on the flag parameter
     * supplied. If true, the laser is cycled off and on. If false, it is only turned on.
     **************************************************************************/
    private void changeLaserState(boolean cycle) {
       	if(checksThread == null) return;

        try {
        	checksThread.addThreadListener(laserComplete);
        }
        catch (TooManyListenersException except) {
            JOptionPane.showMessageDialog(null,
            		res.getString("Too_Many_Listeners"),
            		res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[2];
        cmd[0] = new Integer(StartupChecksThread.TURN_LASER_ON); // change laser power state
        cmd[1] = new Boolean(cycle); // Cycle laser off/on, or turn it on

        checksThread.sendCommand(cmd);
    }

    /*************************************************
     * Stop the thread that performs tracker commands.
     *
     *****************************************************/
    private void shutDownThread() {
    	if(checksThread == null) return;

        try {
        	checksThread.addThreadListener(shutDownComplete);
        }
        catch (TooManyListenersException except) {
            JOptionPane.showMessageDialog(null,
            		res.getString("Too_Many_Listeners"),
            		res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[2];
        cmd[0] = new Integer(StartupChecksThread.SHUT_DOWN); // shut down thread
        cmd[1] = bkndListener;

        checksThread.sendCommand(cmd);
    }

    /************************************************************************
     * Sets the tracker at its home position.
     **************************************************************************/
    private void initialize() {
    	if(checksThread == null) return;

        try {
        	checksThread.addThreadListener(initializeComplete);
        }
        catch(TooManyListenersException except) {
            JOptionPane.showMessageDialog(null,
            		res.getString("Too_Many_Listeners"),
            		res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[1];
        cmd[0] = new Integer(StartupChecksThread.INITIALIZE); // initialize tracker
        checksThread.sendCommand(cmd);
    }

    /********************************************************
     * Open shutter.
     *
     ******************************************************/
    private void openShutter() {
    	if(checksThread == null) return;

        try {
        	checksThread.addThreadListener(openShutterComplete);
        }
        catch(TooManyListenersException except) {
            JOptionPane.showMessageDialog(null,
            		res.getString("Too_Many_Listeners"),
            		res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[1];
        cmd[0] = new Integer(StartupChecksThread.OPEN_SHUTTER); // open shutter
        checksThread.sendCommand(cmd);
    }

    /**********************************************************
     * Displays the dialog box required when there's a problem
     * with the laser.
     * Will offer to toggle the laser on/off.
     *
     ***********************************************************/
    private void showLaserError(String message) {
        StartupChecksFailure errorDlg = new StartupChecksFailure(frame, message, true, true);

        // Choice 0 takes the corrective action and choice 1 records quit. After quit,
        // laserInProgress stays set, so later samples skip the laser check.
        if(errorDlg.keyClicked() == 0)
        {
            if(laserError == OFF) changeLaserState(false);
            else if(laserError == FAILURE) changeLaserState(true);
        }
        else if(errorDlg.keyClicked() == 1) quitClicked = true;
    }

    /**********************************************************
     * Displays the dialog box required when there's a problem
     * with the shutter.
     * Will offer to turn the shutter on
     *
     ***********************************************************/
    private void showShutterError(String message) {
        StartupChecksFailure errorDlg = new StartupChecksFailure(frame, message, true, true);

        if(errorDlg.keyClicked() == 0) openShutter();
        else if(errorDlg.keyClicked() == 1) quitClicked = true;
    }

    /****************************************************************
     * Displays the dialog box required when there's a problem
     * with the motor.
     * Will offer to ignore motor, turn motor on, return tracker
     *  to home position.
     *
     *****************************************************************/
    private void showMotorError(String message) {
        StartupChecksFailure errorDlg = new StartupChecksFailure(frame, message, false, true);

        // Choice 0 repeats the corrective step selected by motorError, choice 1 records quit, and
        // choice 2 ignores the motor error.
        if(errorDlg.keyClicked() == 0) {
        	if(motorError == OFF) motorOn();
        	else if(motorError == INITIALIZE) {
        		if(laserStatus == 2) { 						// the lasers are locked
        			if((azEncoderStatus != 0) || (zeEncoderStatus != 0) ||
        					(motorStatus == 2)) {
        				JOptionPane.showMessageDialog(this,
        						res.getString("Away_From_Tracker_Reminder"),
        						res.getString("Reminder"),
        						JOptionPane.ERROR_MESSAGE);

        				// turn and leave tracker at home position
        	            // to avoid drift error during the alignment
        	            // and measurement process
        				initialize();
        			}
        		}
        		else motorInProgress = false;
        	}
        }
        else if(errorDlg.keyClicked() == 1) quitClicked = true;
        else if(errorDlg.keyClicked() == 2) {
            /*
             *	The user chose to ignore the motor error.
             *	The startup checks continue, but the motor and PSD
             *	icons turn RED and the checks are marked as failed.
             */
                ignore = true;
            // Ignoring marks the run as failed and sets PSDChecked, so the dark level is never
            // run. Both the motor and PSD icons turn bad and stop blinking.
            checkFailed = true;
            PSDChecked = true;
            motorInProgress = false;
            synchronized(labels) {
            	if(labels[1] != null) {
            		labels[1].setIcon(badImage);
            		labels[1] = null;
            	}
            	if(labels[3] != null) {
            		labels[3].setIcon(badImage);
            		labels[3] = null;
            	}
            }
        }
    }

    /*************************************************************************
     * Gets the measurement data given.
     * @param ev - an event containing information about the data just acquired
     ***************************************************************************/
    private MeasureData[] getAvailableData(FactoryBkndMeasureDataEvent ev) throws TrackerException {
        // The count carried by the event decides how many measurements are read.
        return trk.readFactoryBkndMeasureData( ev.getNumMeasurements() );
    }

    /*****************************************************************
     * Send dark level command to thread.
     *****************************************************************/
    private void runDarkLevel() {
    	if(checksThread == null) return;

        try {
        	checksThread.addThreadListener(PSDComplete);
        }
        catch(TooManyListenersException except) {
            JOptionPane.showMessageDialog(null,
            		res.getString("Too_Many_Listeners"),
            		res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        Object[] cmd = new Object[1];
        cmd[0] = new Integer(StartupChecksThread.DARK_LEVEL); // run dark level
        checksThread.sendCommand(cmd);
    }

    /*********************** LISTENER CLASSES ***************************/

    /**************************************************************************
     * Listens for background data being available for reading from tracker.
     ***************************************************************************/
    private class BkndMeasureData implements FactoryBkndMeasureDataListener, Runnable {
    	MeasureData[] data = null;

    	// implements FactoryBkndMeasureDataListener
    	public void dataAvailable(FactoryBkndMeasureDataEvent evt) {
    		MeasureData[] mData = null;

    		try {
    			// Once exit is set, no more data is read and no further display updates are
    			// queued.
    			if(!exit) mData = getAvailableData(evt);

    			// A non-null data means an update is already queued for the event thread. Batches
    			// arriving meanwhile are still read from the tracker but dropped.
    			if((data == null) && (mData != null)) {
    				data = mData;
    				// updateDisplay touches Swing components, so it runs on the event dispatch
    				// thread rather than on the thread that calls dataAvailable.
    				SwingUtilities.invokeLater(this);
    			}
    		}
    		catch(TrackerException except) {
    			JOptionPane.showMessageDialog(frame, res.getString("Data_Reading_Error"),
    					res.getString("Error"), JOptionPane.ERROR_MESSAGE);
    		}
    	}

    	// implements Runnable
    	public void run() {
    		try {
    			updateDisplay(data);
    		}
    		finally {
    			// Clearing in finally lets new batches through even if updateDisplay throws.
    			data = null;
    		}
    	}
    }

    /**********************************************************************
     * Starts the chain of events that will enable the startup procedure
     * to succeed.
     **********************************************************************/
    private class ThreadCmdComplete implements ThreadListener {
        /**
         * Handles completion of the thread's first command; the listener is handed over in the
         * constructor. On success it starts the background preparation and releases callers of
         * waitUntilStable. On failure startFailed runs and appIsStable stays false.
         */
        public synchronized void commandComplete() {
        	if(checksThread == null) return;
            // The listener is removed before the response is read, so it handles only this one
            // command.
            checksThread.removeThreadListener(this); // stop listening

            Object[] objsRecv = checksThread.receiveResponse();

            if(objsRecv[0] != null) {
            	threadEnded = true;
            	startFailed();

            	return;
            }

            // command executed successfully
            prepareForBknd();
            signalAppStable();
        }
    }

    /************************************************************************
     * When the stop background measurement command is complete, notify all waiting
     * threads that they can continue.
     *************************************************************************/
    private class StopBkndCmdComplete implements ThreadListener {
        public void commandComplete() {
        	if(checksThread == null) return;
            checksThread.removeThreadListener(this); // stop listening

            Object[] objsRecv = checksThread.receiveResponse();

            // The wait in stop() is released even when stopping the measurement failed.
            if(objsRecv[0] != null)
                JOptionPane.showMessageDialog(null, res.getString("Stop_Checks_Failure"),
                							  res.getString("Error"), JOptionPane.ERROR_MESSAGE);

            synchronized(waitForStopBknd) {
                waitForStopBknd[0] = new Boolean(false);
                waitForStopBknd.notifyAll();
            }
        }
    }

    /************************************************************************
     * When the shutdown thread command is complete, notify all waiting
     * threads that they can continue.
     *************************************************************************/
    private class ShutDownCmdComplete implements ThreadListener {
        /**
         * This listener neither removes itself nor reads a response. It only releases the wait in
         * stop().
         */
        public void commandComplete() {
            synchronized(waitForShutDown) {
                waitForShutDown[0] = new Boolean(false);
                waitForShutDown.notifyAll();
            }
        }
    }

    /************************************************************************
     * When the prepare for bkground command is complete, check if an
     * error has occurred. If so, tell user that the startup checks
     * have failed. Otherwise, notify all waiting threads that they
     * can continue.
     *************************************************************************/
    private class PrepareComplete implements ThreadListener {
        public void commandComplete() {
        	if(checksThread == null) return;
            checksThread.removeThreadListener(this); // stop listening

            Object[] objsRecv = checksThread.receiveResponse();

            // On failure, startFailed releases waitForBkndStart instead of the block below.
            if(objsRecv[0] != null) {
            	startFailed();

            	return;
            }

            // Notify waiting threads that the background measurements are starting
            // so they can continue
            synchronized(waitForBkndStart) {
                waitForBkndStart[0] = new Boolean(false);
                waitForBkndStart.notifyAll();
            }
        }
    }

    /************************************************************************
     * For use when turn laser ON/OFF finishes.
     *************************************************************************/
    private class laserStatusComplete implements ThreadListener {
    	public void commandComplete() {
    		if(checksThread == null) return;
    		checksThread.removeThreadListener(this); // stop listening

    		Object[] objsRecv = checksThread.receiveResponse();

    		// While exiting, a failed command shows no dialog, and the in-progress flags are
    		// cleared instead.
    		if((objsRecv[0] != null) && !exit) showLaserError(res.getString("Turn_Laser_On_Failure"));
    		else {
    			// After a laser command completes without error, the warm-up clock restarts and
    			// the laser check resumes on the next sample.
    			startCounting = false;
    			laserInProgress = false;
    		}
    	}
    }

    /************************************************************************
     * For use when open shutter finishes
     *************************************************************************/
    private class shutterStatusComplete implements ThreadListener {
    	public void commandComplete() {
    		if(checksThread == null) return;
    		checksThread.removeThreadListener(this); // stop listening

    		Object[] objsRecv = checksThread.receiveResponse();

    		if((objsRecv[0] != null) && !exit) showShutterError(res.getString("Turn_Shutter_On_Failure"));
    		else {
    			shutterInProgress = false;
    		}
    	}
    }

    /*******************************************************************
     * For use when initialize tracker finishes.
     *****************************************************************/
    private class InitializeComplete implements ThreadListener {
    	public void commandComplete() {
    		if(checksThread == null) return;
    		checksThread.removeThreadListener(this); // stop listening

    		Object[] objsRecv = checksThread.receiveResponse();

    		if((objsRecv[0] != null) && !exit) showMotorError(res.getString("Turn_Motor_On_Failure"));
    		else {
    			motorInProgress = false;
    			// A successful initialize also sets PSDChecked, so the PSD icon turns good on the
    			// next sample with the motors on, without runDarkLevel.
    			PSDChecked = true;
    		}
    	}
    }

    /*********************************************************************
     * For use when PSD analysis finishes.
     *********************************************************************/
    private class darkLevelComplete implements ThreadListener {
    	public void commandComplete() {
    		if(checksThread == null) return;
    		checksThread.removeThreadListener(this); // stop listening

    		Object[] objsRecv = checksThread.receiveResponse();

    		// A failed dark level leaves PSDChecked false, so runDarkLevel is sent again on the
    		// next sample with the motors on and the lasers locked. motorInProgress is cleared
    		// either way.
    		if(objsRecv[0] == null) PSDChecked = true;
    		motorInProgress = false;
    	}
    }
}
