package smx.tracker.apps4xxx.utility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.PleaseWait;
import smx.tracker.apps4xxx.utility.tools.Assert;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ConnectEvent;
import smx.tracker.event.ConnectListener;
import smx.utility.ThreadComm;
import smx.utility.UnitsConversion;

/**
 * The base class for the 4xxx tracker apps.
 * This class contains the common pieces needed for an App.
 */

public abstract class TrackerApp4xxx extends TrackerApp {

    /**
     * Created with false, so the backend measure state does not make the app busy. The command and
     * measure states still do.
     */
    protected TrackerAppBusyListener trackerAppBusyListener =
    	new TrackerAppBusyListener(false);
    
    /**
     * Connect listener for the TrackerApp4xxx
     */
    private ConnectListener connectListener = new ConnectListener() {
        public void commandComplete(ConnectEvent e) {
            onConnectionChanged(e);
        } };

	/**
	 * Thread listener waiting for commandThreadExitResponse
	 */
	protected CommandThreadExitListener commandThreadExitListener;
	
	public static final int LINEAR_UNIT 		= 1;
	public static final int ANGULAR_UNIT		= 2;
	public static final int TEMPERATURE_UNIT	= 3;
	public static final int PRESSURE_UNIT		= 4;
	
	/**
	 * Thread for tracker app command processing.
	 */
	protected TrackerAppCommandThread commandThread;
	/**
	 * The main frame for the TrackerApp. All other frames will have this as the ancestor.
	 */
	protected JFrame frame;
	/**
	 * The current command that is in progress.
	 *
	 */
	protected int currentCmdId = -1;

	/**
	 * Access to current linear units, for easy use inside TrackerApp.
	 */
	public UnitsConversion localLinearUnits;
	/**
	 * Access to current angular units, for easy use inside TrackerApp.
	 */
	public UnitsConversion localAngularUnits;
	/**
	 * Access to current temperature units, for easy use inside TrackerApp.
	 */
	public UnitsConversion localTemperatureUnits;
	/**
	 * Access to current pressure units, for easy use inside TrackerApp.
	 */
	public UnitsConversion localPressureUnits;

	/**
	 * Flag set through setCommandInProgress() while an app command is in progress.
	*/
	boolean appCommandInProgress = false;

    private ResourceBundle res =
        ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes", Locale.getDefault());

	/**
	 * Launches the app once the command thread has been created; run on the Swing thread.
	 */

	public abstract void launchApp();
	/**
	 * Notified when the command thread has been created.
	 */
    protected ThreadCreationComplete threadCreationComplete =
                                    new ThreadCreationComplete();

	protected DecimalFormat posForm = new DecimalFormat();

    /**
     * The local unit fields refer to the same objects as the base class unit fields.
     */
    public TrackerApp4xxx(
        String name,
        Tracker trk,
        JFrame parent) {

        super(name, trk, parent);

        localLinearUnits = lengthUnits;
        localAngularUnits = angularUnits;
        localTemperatureUnits = temperatureUnits;
        localPressureUnits = pressureUnits;
		// Positions are formatted with exactly one decimal digit. A grouping size of 0 keeps group
		// separators out.
		posForm.setMinimumFractionDigits(1);
		posForm.setMaximumFractionDigits(1);
		posForm.setGroupingSize(0);
		// frame must be set before the calls below. An exception in this block, including one from
		// a null parent, is only printed.
		frame = parent;

        try {
            commandThreadExitListener = new CommandThreadExitListener();

            trackerAppInit();

            // The wait cursor stays until ThreadCreationComplete.run restores the default cursor.
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This flag only goes from false to true, so waiters are notified once.
     */
    private boolean appIsStable = false;

    private synchronized void signalAppStable() {
		if(!appIsStable) {
			appIsStable = true;
			notifyAll();
		}
   }

    /**
     * Blocks until the app has been signalled to be stable.
     */
    public synchronized void waitUntilStable() {
        // An interrupt ends the wait silently, so this can return before the app is stable.
        try {
			while(!appIsStable) wait();
		} catch(InterruptedException ie) { }
    }

    protected final void showFatalErrorAndCloseApp(String msg) {
            JOptionPane.showMessageDialog(
                frame,
                msg + "\n" + res.getString("Closing_the_app"),
                res.getString("Failed_to_run_app"),
				JOptionPane.ERROR_MESSAGE);
            // A non-null event makes onClose treat this as a user close, so the user may be asked
            // to confirm the abort.
            onClose(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, ""));
    }

    /**
     * Closes the app. A non-null event means the user asked for the close. If the app is
     * busy, the running checks are aborted (after confirmation when the user asked for it)
     * and this waits for them to exit; otherwise the app is closed directly.
     */
    public void onClose(ActionEvent event)
    {
		// Without a command thread there is nothing to abort or close, so the request is dropped.
		if(commandThread == null) {
			P.rintln("\n\nCOMMAND THREAD IS --------------  N U L L ------------");
			P.rintln("\n\n");
			return;
		}

        if(event != null)
        {	
        	appCloseButtonClicked = true;
        	P.rintln("Close button hit");
        }
        
        if ( isOKToCloseApp() == false )
        {
        	P.rintln("Sending abort message to tracker app command thread");
        	// Need to show confirmation dlg to user (if appCloseButtonClicked is true) to abort
        	boolean confirmed = false;
        	if(appCloseButtonClicked)
        	{
            	confirmed = JOptionPane.showConfirmDialog(
                    	frame,
                    	res.getString("Abort_App"),
                    	res.getString("Are_u_sure"),
                    	JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        	}
        	// If the close was not asked for by the user or if user confirms abort, then 
        	// abort all running checks and wait for threads to exit
        	if(!appCloseButtonClicked || confirmed)
        	{
            	// Blocks the calling thread until wakeUpThreadWaitingForExitResponse sends the
            	// exit response.
            	commandThread.abortCurrentCheck(appCloseButtonClicked);
            	waitForCommandThreadToExit();
        	}
        	else if(event != null)
        	{
        		// The user chose not to abort, so the close request is undone.
        		appCloseButtonClicked = false;
        		P.rintln("Undid the Close button hit");
        	}
        }
        else
            closeTrackerApp();
    }
    
    private void
	trackerAppInit()
		throws smx.tracker.TrackerException {

		try {
			if(trk != null)
		        trk.addConnectListener(connectListener);
		} catch (Exception e) {

		}
    }

    /**
     * Called when the tracker connection changes. Nothing is done here.
     */

    final void onConnectionChanged(ConnectEvent e) {
    }

    /**
     * Called when a thread command / job is complete.
     */
	private void onThreadCmdComplete(Object response[]) {
        try {
            restoreTheCursor();
            disposePleaseWaitDialog();

            // response[0] holds an error object and response[1] the command result. Only a
            // TrackerException is shown to the user, and only while error dialogs are enabled.
            if(showErrorDialog && response[0] instanceof TrackerException)
			{
                TrackerExceptionString.displayErrorToUser(this, (TrackerException)response[0], null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // busy is cleared in finally, so a failure while handling the response cannot leave
            // the app busy.
            busy = false;
            setBusy(busy);    			
        }
    }
   
   /**
    * Closes the app through onClose() unless that was already started by the user,
    * then drops the listeners and the command thread.
    */
   
	public void stop() {
		// If the user started the close, onClose has already run. Otherwise it runs here as a
		// non-user close, which aborts without asking.
		if(!appCloseButtonClicked)
		{
	        onClose(null);
		}
   		// The references are cleared only after onClose, because onClose needs commandThread.
   		pleaseWaitDialog = null;
   		threadCreationComplete = null;
   		threadFinish = null;
   		commandThread = null;
        	trk.removeConnectListener(connectListener);
   		P.rintln("\t\tCalling stop");
       super.stop();
       restoreTheCursor();
    }

    private PleaseWait pleaseWaitDialog = null;

    private ThreadCmdFinish threadFinish = new ThreadCmdFinish();

    private String outputFileName;

    /**
     * Shows a please wait dialog with the given message. An empty message shows no dialog.
    */
    public void startPleaseWaitDialog(String str, int delaySecs) {
   		// An empty message shows no dialog. A null message throws.
   		if(str.equals("")) return;
        pleaseWaitDialog = new PleaseWait(frame, str,
                                        trk,
                                        true);
    }

    public void disposePleaseWaitDialog() {
        if(pleaseWaitDialog != null) {
            pleaseWaitDialog.dispose();
            pleaseWaitDialog = null;
        }
    }

    public void setCommandInProgress(boolean val) {
        appCommandInProgress = val;
    }

    /**
     * This is the main method of this class, which does a thread transaction using the
     * command params in cmdParamArray, displaying the string passed in as the message to the
     * user in a PleaseWait dialog, and notifying the listener once the entire command is
     * completed. If peek is set, the response is peeked at right after sending.
     *
	 * @return Returns true if the command was launched, and false if the app is closing
	 * or there is no command thread.
    */
    public boolean doThreadTransaction(Object cmdParamArray[], String str, ThreadListener listener,
                    boolean peek,
                    int delaySecs) {
    // STOP_APP is the close command; nothing more is sent once it has been issued.
    if(currentCmdId == TrackerAppCommandThread.STOP_APP ||
       commandThread == null) {
        return false;
    }

        // Blocks until the previous transaction completes, so only one transaction is outstanding
        // at a time.
        threadFinish.setThreadListener(listener);

        try {
            commandThread.addThreadListener(threadFinish);
        } catch(TooManyListenersException tooManyListenersException) {
            tooManyListenersException.printStackTrace();
            Assert.isTrue(false,
                "TooManyListeners exception fired in doThreadTransaction");
            // Nothing was sent, so the transaction is released as commandComplete releases it.
            threadFinish.endTransaction();
            return false;
        }

        // Busy events are ignored until ThreadCmdFinish calls listenForBusyEvents. Events already
        // queued are dropped so they cannot override the busy state of this command.
        commandThread.ignoreBusyEvents();
        trackerAppBusyListener.clearBusyEventList();
        // cmdParamArray[0] must be an Integer command id.
        currentCmdId = ((Integer)cmdParamArray[0]).intValue();
        // busy is set before sending, so TrackerAppBusyListener drops events while the command
        // runs.
        busy = true;
        setBusy(busy);

        startPleaseWaitDialog(str, delaySecs);

        commandThread.sendCommand(cmdParamArray);
        setTheWaitCursor();
        if(peek) commandThread.peekResponse();
        return true;
     }

    /**
     * Does the thread transaction without peeking at the response.
     *
     *	See code comments in the doThreadTransaction with 5 arguments
     */
    public boolean doThreadTransaction(Object cmdParamArray[], String str, ThreadListener listener) {
	// Defaults: no peek and a delay of 1000.
	return doThreadTransaction(cmdParamArray, str,  listener, false, 1000);
    }

    public boolean doThreadTransaction(Object cmdParamArray[], 
								       String str, 
									   ThreadListener listener,  
									   boolean peek) 
	{
		return doThreadTransaction(cmdParamArray, str,  listener, peek, 1000);
    }

    /**
     * Sends the close command to the command thread and waits for it to exit.
     */
    void closeTrackerApp() {
        if(appCloseButtonClicked)
            P.rintln("closeTrackerApp called properly");
        else
            P.rintln("closeTrackerApp called improperly");

        Object cmdParamArray[] = new Object[2];
        // STOP_APP is the close command. Once it is current, doThreadTransaction refuses all further
        // commands. The second element tells whether the user asked for the close.
        cmdParamArray[0] = new Integer(TrackerAppCommandThread.STOP_APP);
        cmdParamArray[1] = new Boolean(appCloseButtonClicked);
        // The empty message means no please wait dialog is shown.
        doThreadTransaction(cmdParamArray, "", null);
        waitForCommandThreadToExit();
    }

	private class CommandThreadExitListener implements ThreadListener {
	    public void commandComplete() {
	    	// Wake up the thread waiting for the command thread to exit.
	    	wakeUpThreadWaitingForExitResponse();
	    }
	}
   	
   	/**
   	* Notified when the command thread has been created; marks the app stable
   	* and launches it on the Swing thread.
	 */
	private class ThreadCreationComplete implements
		ThreadListener,
		Runnable {

		/**
		* Called when the command thread is sucessfully created.
		*/
	     public void commandComplete() {
            // Removes itself, so the app is launched only once.
            commandThread.removeThreadListener(this);

            signalAppStable();
            P.rintln("App is signaled to be stable");

            // The app is marked stable before launchApp is queued to run on the Swing thread.
            javax.swing.SwingUtilities.invokeLater(this);
        }

        public void run() {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            rootComponent = getAppRootComponent();
            launchApp();
        }

	}

	// Thread listener notified when a transaction started by doThreadTransaction completes.
	// It passes the notification on to the listener given for that transaction and then
	// handles the response on the Swing thread through onThreadCmdComplete.
    private class ThreadCmdFinish implements ThreadListener, Runnable {

        private ThreadListener listener;
        private boolean cmdInProgress = false;
        private ArrayList responseData = new ArrayList();

        public void commandComplete() {

			// Responses are queued in arrival order, and each run() handles the oldest one.
			Object response[] = commandThread.peekResponse();
			synchronized(this) {
				responseData.add(response);
			}
		
			// In case the listener associated with the command is to be notified, do so.
			if(listener != null) listener.commandComplete();

            // The listener is removed before cmdInProgress is released, so the next transaction
            // can register it again.
            commandThread.removeThreadListener(this);

            commandThread.listenForBusyEvents();
            
			synchronized(this) {
				// The command is finished, so the next command may now be submitted.
				Assert.isTrue(cmdInProgress,
					"cmdComplete is called without a prior call to doThreadTransac");
				endTransaction();
			}

            // This call then handles the "post-stuff", where it will be run on the
            // swing thread.
            javax.swing.SwingUtilities.invokeLater(this);
        }

        public void run() {
            Object response[];
            // An empty queue does nothing.
            synchronized(this) {
                if(responseData.isEmpty()) return;
                response = (Object[])responseData.remove(0);
            }
            onThreadCmdComplete(response);
        }

        public void setThreadListener(ThreadListener theListener) {
			// Waits until the previous command has completed.
			synchronized(this) {
				// Loops because wait can return while a command is still in progress. An interrupt
				// does not end the wait.
				while(cmdInProgress) {
					P.rintln(Thread.currentThread().getName() + " : " + "is submitting a command too soon!@#");
					try {
						wait();
					} catch(InterruptedException ie) {
						ie.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				cmdInProgress = true;
			    listener = theListener;
			}
        }

		// Releases the transaction in progress, which lets setThreadListener go on.
		synchronized void endTransaction() {
			if(cmdInProgress) {
				cmdInProgress = false;
				listener = null;
				notifyAll();
			}
		}

		public synchronized void addResponseData(Object data[]) {
			responseData.add(data);
		}

    }

	// True while a thread transaction is in progress.
	private boolean busy = false;

	public abstract void setBusy(boolean value);

	/** If showErrorDialog is set to false then errors returned by thread commands
	*   are not displayed to the user.
	*/
	private boolean showErrorDialog = true;
	
	private ThreadComm commandThreadExitResponse 	= new ThreadComm();
	
	/**
	* Thread listener waiting for trackerAppExitResponse
	* Used by waitForCommandThreadToExit
	*/
	private ThreadComm trackerAppExitResponse 	= new ThreadComm();
	
	private boolean appCloseButtonClicked = false;
    
    public class TrackerAppBusyListener implements BusyListener, Runnable {
        // Which busy states, besides the command state, make the app busy.
        private boolean bkndTrigger = true;
        private boolean measureTrigger = true;
		private ArrayList eventList = new ArrayList();

        /**
        The state tells whether the backend measure state makes the app busy.
        */
        public TrackerAppBusyListener(boolean state) {
            this.bkndTrigger = state;
        }

        public TrackerAppBusyListener() {
            this(true);
        }

		/**
        * Queues the busy event and handles it on the Swing thread. Events are ignored
        * while the app itself is busy.
*/
         public synchronized void stateChanged(BusyEvent e) {
            // Events that arrive while a transaction is in progress are dropped, not queued.
            if (busy) {
            	P.rintln("\t\nIgnoring the busy listener event since app is busy\n\n");
            	return;
            }
        	eventList.add(e);
            javax.swing.SwingUtilities.invokeLater(this);
		}

		public synchronized void clearBusyEventList()
		{
			eventList.clear();
		}

        /**
         * Synchronized with clearBusyEventList. Each run handles one event, matching the one
         * invokeLater queued per event.
         */
        public synchronized void run() {			
			// The list may have been cleared after this run was queued.
			if(eventList.isEmpty()) return;
			BusyEvent e = (BusyEvent) eventList.remove(0);
			if( e == null) return;

			boolean bkndBusyState = e.getBkndMeasureState();
			boolean commandBusyState = e.getCommandState();
			boolean measureState = e.getMeasureState();

			// The command state always counts. For example, with bkndTrigger false, a busy backend
			// alone gives not busy.
			boolean newState = commandBusyState;

			if(bkndTrigger) newState = newState || bkndBusyState;
			if(measureTrigger) newState = newState || measureState;
            setBusyStateToApp(newState);
        }
    }
    
  /**
	* Tells the app the busy state computed from the latest busy event.
	*/
	
	public abstract void setBusyStateToApp(boolean newState);

	/**
	* This is to notify the App thread to proceed with closing App
	*/
	void wakeUpThreadWaitingForExitResponse()
	{
		try {
			// Only the arrival of this message matters, because waitForCommandThreadToExit
			// ignores its content.
			trackerAppExitResponse.send(new Object []{new Integer(1)});
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Is a thread transaction currently in progress.
	 */
	public boolean
	isBusy()
	{
		return busy;
	}

	/**
	* Blocks until the exit response is received.
	*/

	private void
	waitForCommandThreadToExit()
	{
	   	try {
	   			P.rintln("Thread to be waiting for thread to exit is : " + Thread.currentThread().getName());
				trackerAppExitResponse.receive();
		   		P.rintln("Thread released from waiting is : " + Thread.currentThread().getName());
		    } catch (IOException ie) {
			    ie.printStackTrace();
		    }
	}
	
	/**
	* Can be called to disable error dialog
	*/
	protected final void enableErrorDialogDisplay(boolean enable)
	{
		showErrorDialog = enable;
	}
	
	/**
	* Checked prior to closing the App; by default it is OK when the app is not busy.
	*/

	protected boolean isOKToCloseApp()
	{
		// Subclasses may override this to refuse a direct close.
		return busy==false;
	}

	/**
	* @param status status bits
	* @return the text for the given status
	*/
	public String getStatusString(int status) {
		// Bits are checked in priority order 2, 4, 8, 0x20. For example, status 6 gives Error.
		// Zero gives Valid, and a status with only other bits set, such as 0x10, gives Unknown.
		if((status & 2) != 0)
			return res.getString("Error");
		else if((status & 4) != 0)
			return res.getString("Invalid");
		else if((status & 8) != 0)
			return res.getString("Manual");
		else if((status & 0x20) != 0)
			return res.getString("Default");
		else if(status == 0)
			return res.getString("Valid");

		return res.getString("Unknown");
	}
	
	private Component rootComponent = null;
	
	protected Component
	getAppRootComponent()
	{
		// Returns null by default, so cursor changes on the root component are skipped unless a
		// subclass overrides this.
		return null;
	}

	private void
	setTheWaitCursor() {
		if(rootComponent != null) {
			rootComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private void
	restoreTheCursor() {
		if(rootComponent != null) {
			rootComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
    
    /**
     * Get the loaded image as an Image, from the filename (ie "filename.gif"),
     * and the path to the file (ie "/smx/tracker/autoconfig/resources/")
    */
	public Image
	loadImage(String fileName, String path) {
		Image img = null;
		try {
			// Any failure, such as a missing resource or content that is not an ImageProducer,
			// yields null.
			ImageProducer imgProd = (ImageProducer)(this.getClass().getResource(path+fileName).getContent());
			img = createImage(imgProd);
		} catch(Exception e) {
			img = null;
		}
		return img;
	}

}
