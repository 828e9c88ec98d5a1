package smx.tracker.apps4xxx.utility;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JFrame;

import smx.tracker.AbortedException;
import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DistanceMode;
import smx.tracker.InterfaceBusyException;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasureData;
import smx.tracker.MeasurePointData;
import smx.tracker.MirrorTargetType;
import smx.tracker.NullContinueTrigger;
import smx.tracker.NullFilter;
import smx.tracker.NullStartTrigger;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.utility.ThreadComm;

/**
*Description:  Base class for the threads that talk to the tracker apart from the main application.<BR>
*                 Commands arrive through the "command" ThreadComm and the results go back<BR>
*                 through the "response" ThreadComm, so the GUI thread never waits on the tracker<BR>
*                 and the application can abort the tracker interaction at any point.<P>
*/
public abstract class TrackerAppCommandThread {

    private ResourceBundle res = ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes", Locale.getDefault());
	 protected final int DEFAULT_SAMPLE_RATE=2000;

	 /** The stop app/ abort command code */
	 public static final int STOP_APP=-9;

	 /** Command code to do NOTHING. Initial value of "commandCode"*/
	 protected static final int NULL_COMMAND=0;
	 
    /** The object of tracker that the thread is supposed to talk to */
    protected Tracker trk=null;

    /** An object through which the Thread obtains commands from a GUI  */
    protected ThreadComm command = new ThreadComm();

    /** An object through which the Thread hands over the command completion response to a GUI  */
    protected ThreadComm response = new ThreadComm();

    /** A boolean flag to denote whether the thread should shutdown */
    protected boolean shutdown = false;

    /** A Tracker App listener for firing the commandComplete() method on the */
    /** commmand completion. Ex: to tell the app when the thread is finished */
    protected ThreadListener listener = null;

    /** Boolean flag used to track whether the app is talking to the tracker exclusively */
    protected boolean hasExclusiveAccess = false;

    /** True if the measurement of the initial tracker position was successful */
    protected boolean bvalidInitialPt;
	
	 /** The current/initial position of the tracker head (distance, azimuth, zenith, time)*/
    protected double[] currentPosition = null;

    /** Flag that decides whether current check / operation should abort.  Used in abortCurrentCheck() */
    protected boolean abortCurrentCheckFlag=false;

    /** The Object array that will store the response of the thread for every command sent to it.  */
    protected Object[] responseData;

    /** The code of the command currently being carried out by the thread. */
    protected int commandCode = NULL_COMMAND;

    /** Initial trackerBlocking Setting. Restored when the thread shuts down */
    protected boolean oldBlockSetting;

    /** The tag used to obtain the complete tracker state information in the operation complete response. If you don't want to include
     * the state information with the operation complete response assign it a null value */
    protected DataTag[] stateTag;

    /** The states of these DataTags will be stored at the start of the app and restored in the restoreOldTrackerState() method  */
    protected DataTag[] stateDataTags;

    /** True if the application is closing itself */
    protected boolean appIsSelfClosing;

    /* The thread */
    protected Thread thread;

    /** To hold the initial tracking state so that it can be restored to original state */
    private Boolean currentTrackingState;

    /** To hold the initial targetType state of tracker so that it can be restored to original state in the restoreOldTrackerState() method */
    private TargetType currentTargetType;

    /** To hold the initial distance measure mode of tracker so that it can be restored to original state in the restoreOldTrackerState() method */
    private DistanceMode currentDistMode=null;

    /** Standard frame of the application */
	 private JFrame frame;

    /** Thread / app exit thread listener that tells whatever has started the Tracker App that the app has exited.  */
	 /** Called in doThreadCleanup() */
    private ThreadListener exitListener=null;

    /** A BusyListener that tells the app main GUI when the tracker busy state changes */
	 private BusyListener busyListener;

	 /** Cleared together with abortCurrentCheckFlag when the thread shuts down */
    private boolean displayAreUSureDialog=false;

	 /** Shutter listener of the application */
	 private ThreadListener shutterListener=null;

	 /** The name of the Tracker App, used to stop the application on the tracker */
	 private String appName;

    /** Used to store a snapshot of normal operating tracker state data */
    private Object[] stateDataToBeRestored=null;

    /**
    * Constructor for the class TrackerAppCommandThread that creates and initializes the tracker reference parameter
    * as well as a reference to the listener that will wait for completion of the command via the response ThreadComm.
    * @param appName Name of the tracker app
    * @param trk The tracker
    * @param listener The thread listener
    * @param busyListener The busy listener that is told about the tracker busy state
    * @param exitListener The thread exit listener that is called after the thread has shutdown
    * @param frame The standard frame of the application
    **/
	 public TrackerAppCommandThread(String appName,Tracker trk,ThreadListener listener,BusyListener busyListener,ThreadListener exitListener,JFrame frame)
	 {
	    this.appName=appName;
		 this.trk = trk;
	    this.listener=listener;
		 this.busyListener=busyListener;
		 this.exitListener=exitListener;
		 this.frame=frame;
		 // Registers the listener that starts the command thread once the tracker reports not
		 // busy, so a subclass must assign "thread" before that event can arrive.
		 trk.addBusyListener(new TrackerApp4xxxBusyListener());
	 }

    /**
    * Sends a command object to the thread. The command is acted on accordingly by the thread.
    * and the response is sent back to the thread response listener.
    * @param data The command to be send to the thread
    **/
    public void sendCommand(Object[] data)
	 {
		try
	  	{
				// The old response is flushed before the command is queued, so the next receive or
				// peek cannot return the answer to an earlier command.
				response.flush();
				command.send(data);
	 	}
	 	catch (IOException e) {}
    }

    /**
    * Receives a response from the thread. The response is the command completion information back from
    * the thread about success/failure and results of the command POSSIBLY including the queryTags.
    * Waits until thread response is received and hence BLOCKS. So use "peekResponse" in preference to this.
    * @return The response to the command as an array of "Objects"
    **/
    public Object[] receiveResponse()
    {
     	try
      	{
					return response.receive();
			}
			catch (IOException e) { return null; }
    }

    /**
    * Browses the response from the thread. The response is the command completion information back from
    * the thread about success/failure and results of the command POSSIBLY including the queryTags.
    * Usually called after the "ThreadListener" is invoked.
    * @return The response to the command
    **/
    public Object[] peekResponse()
    {
     	try
      	{
					return response.browse();
			}
			catch (IOException e) { return null; }
    }

	 /**
	  * This is a wrapper method that takes care of errors in reading one time data
	  * @param tags The required DataTags of the state data to be retrieved
	  * @return A Current State Snapshot (Object Array) of the tracker data corresponding to the given DataTags,
	  * or an array holding the exception if the read failed
	  **/
	 protected Object[] getStateInfo(DataTag[] tags)
	 {
	 	Object[] state;
	 	try
	 	{
	 		state = trk.readOneTimeData(tags);
	 	}
	 	catch (TrackerException e)
	 	{
			// Read failures are not thrown. The caller gets a one-element array holding the
			// TrackerException.
			System.out.println("Exception in readonetimeData");
	 		state = new Object[1];
	 		state[0] = e;
	 		e.printStackTrace();
	 	}
	 	return state;
	 }
	 
    /**
    * Sets exclusive access to the tracker. Retries while the interface is busy and
    * makes a last attempt after ten retries.
    * @see Tracker#setExclusiveAccess()
    **/
	 protected void setExclusiveAccess() throws TrackerException
	 {
	 	// Repeated requests are skipped while access is held. clearExclusiveAccess resets the
	 	// flag.
	 	if(hasExclusiveAccess==true)
			return;
	  	// Up to 10 busy retries 100 ms apart, about 1 s in total. A success breaks out at once,
	  	// and any TrackerException other than InterfaceBusyException propagates straight away.
	  	int i=0;
      while (i < 10)
      {
      	try
        {
		    trk.setExclusiveAccess();
        }
        catch(InterfaceBusyException e)
        {
			    try
				 {
					Thread.sleep(100);
				 }
				 catch(InterruptedException e1){}
				 i++;
				 continue;
            }
            break;
        }
        // The final attempt lets InterfaceBusyException reach the caller. hasExclusiveAccess is
        // set only when no call has thrown.
        if ( i == 10 ) trk.setExclusiveAccess();
		  hasExclusiveAccess=true;
	 }

    /**
    * Clears the exclusive access that has been set.
    * @see Tracker#clearExclusiveAccess()
    **/
	 protected void clearExclusiveAccess() throws TrackerException
	 {
	  	trk.clearExclusiveAccess();
		  hasExclusiveAccess=false;
	 }

    /**
    * If an exception occurs while carrying out the command specified, then  this method is used
    * to assemble the response information into the responseData Object array
    * @param e The Exception that occured while carrying a certain command.
    **/
	 protected void handleException(Exception e)
	 {
	 		try
	 		{
				  // Rethrows e only to dispatch on its type. A clause listed earlier takes an
				  // exception before the general TrackerException clause can, and all paths expect
				  // responseData to hold at least three elements.
				  throw e;
			}
			catch (TrackerAppException ex)
	 		{
			    System.out.println("Got a Tracker App exception.");
	       	responseData[0] = ex;
	 		}
			catch(AbortedException ex) // may be raised from any of the lower level commands
      	{
	         // set all the operation complete responses to null
		     	responseData[0]=null;
			   	// An aborted command answers with nulls in slots 0 to 2 so the app reads no
			   	// result, and then the thread shuts down.
			   	responseData[1]=null;
				responseData[2]=null;
	         P.rintln("Command thread is quitting due to App closing in the middle of a test");
        		try
				{
                shutDownThread();
            }
            catch(TrackerException ex2)
				{
                responseData[0] = ex2;
		      }
	      }
			catch (TrackerException ex)
	 		{
			  	// may be raised by the lower level commands
	         responseData[0] = ex;
			   System.out.println("Exception while executing the tracker command");
            ex.printStackTrace();
	      }
	 		catch (IOException ex)
	 		{
			  // may be raised from any of the lower level commands
	         responseData[0] = ex;
				P.rintln("Got an IOException!");
	         // The abort closes the command queue, so an IOException seen while
	         // abortCurrentCheckFlag is set is treated as an abort rather than reported as an
	         // error.
	         if(abortCurrentCheckFlag)
	         {
                // the app is aborted. So Close the app thread.
                // set all the operation complete responses to null
                responseData[0]=null;
                responseData[1]=null;
                responseData[2]=null;
                P.rintln("The IOException occured becoz TrackerApp4xxx is aborted");
                try
                {
                   shutDownThread();
                }
                catch(TrackerException ex2)
                {
                   responseData[0] = ex2;
                }
	         }
	         else ex.printStackTrace();
	      }
	 		catch (Exception ex)
	 		{
			   // any other exception, for example a runtime exception
	         ex.printStackTrace();
	         responseData[0] = new TrackerAppException(ex.toString());
		      P.rintln("Got the base class Exception exception !@#$%^");
	      }
	 }

    /**
    * Sends the response data that has been assembled by handle exception or by the tracker control thread
    * the extending class.
    **/
	 protected void sendResponseToApp()
	 {
		// A STOP_APP command shuts the thread down if it is still running. Any other command first
		// checks whether an abort was requested while it ran.
		if (commandCode != STOP_APP )
		{
		try
        {
					checkAndAbort();
		   }
         catch(AbortedException ex)
         {
	         // set all the operation complete responses to null
		     	responseData[0]=null;
			   	responseData[1]=null;
				responseData[2]=null;
	         P.rintln("Command thread is quitting due to TrackerApp closing at the end of a test");
                try
                {
						shutDownThread();
					}
					catch(TrackerException ex2)
					{
						responseData[0] = ex2;
                }
         }
		}
		else
		{
			if (shutdown) { }
			else
			{
				try
				{
					shutDownThread();
				}
				catch (TrackerException e1) { }
	        }
		}
        // get the Tracker State information nd append it to the response Data
        if (shutdown) { }
        else responseData[1] = getStateInfo(stateTag);
        	// send the response back to the App
        try
        {
			response.send(responseData);
			// The response is queued even after shutdown, but the listener is only told while the
			// thread is alive.
			if (listener!=null && shutdown==false) listener.commandComplete(); // fire only if the thread has NOT been shutdown
        }
        catch (IOException e) {System.out.println("Got an exception while trying to fill response queue");}
    }

    /**
    * Complete the thread Cleanup
    **/
	 private void doThreadCleanup()
	 {
        try
        {
		    command.close();
        }
        catch(Exception e) { }
		  if (exitListener!=null) exitListener.commandComplete();
        P.rintln("Tracker App Command thread is SHUT DOWN !@#$");
    }

    /**
    * Add a Thread Listener to this ThreadControl
    * @param listener A thread listener to be invoked upon complettion of the Thread command  
    **/
    public void addThreadListener( ThreadListener listener) throws TooManyListenersException
    {
        // Only one listener is allowed. Remove the current one before adding another.
        if ( this.listener != null ) // We only permit one to be added
            throw new TooManyListenersException();
        this.listener = listener;
    }

    /**
    * Remove a Thread Listener from this Thread;
    * @param listener The ThreadListener to remove
    **/
    public void removeThreadListener( ThreadListener listener )
    {
        // The listener is removed only when it is the same object reference.
        if ( listener == this.listener ) this.listener = null;
    }

    /**
    * Override this method in extending classes to stop the "Measure" loops or other
    * currently running activities when the thread shuts down.
    **/
	 protected void stopAppActivities() throws TrackerException { } 

    /**
    * Wrapper function to take one measurement. Starts a measure PT, Gets the data and stops the PT.
    * @param modeSettings The required mode setting under which the measurement should be taken.
    * @return A one time four element double array of the trackerData (distance, azimuth, zenith and time)
    **/
	 protected double[] getOneMeasurement(int modeSettings) throws TrackerException
	 {
	 	double[] one = new double[4];
		trk.startMeasurePoint(new MeasureCfg(modeSettings,new AverageFilter(),new NullStartTrigger(),new NullContinueTrigger()));
        	MeasurePointData[] data = trk.readMeasurePointData(1);
        trk.stopMeasurePoint();
        // Any status other than 0 counts as invalid. The measure point is already stopped when the
        // exception is thrown.
        if (data[0].status() != 0)
        {
			throw new TrackerAppException(res.getString("Measured_data_invalid")); 
        }
    	// Result layout: 0 distance, 1 azimuth, 2 zenith, 3 time.
    	one[0] = data[0].distance();
    	one[1] =  data[0].azimuth();
    	one[2] =  data[0].zenith(); 
		one[3] = data[0].time();
		return one;
	 }
	 
    /**
    * Wrapper function to take one factory background measurement. Starts a measure PT, Gets the data and stops the PT.
    * @param modeSettings The required mode setting under which the measurement should be taken.
    * @return A one time four element double array of the trackerData (distance, azimuth, zenith and time)
    **/
	protected double[] getOneFactoryBkndMeasurement(int modeSettings) throws TrackerException
	 {
	 	double[] one = new double[4];
		// the factory background measurement is made blocking
		trk.setFactoryBkndMeasureBlocking(true);
		trk.startFactoryBkndMeasurePoint(new MeasureCfg(modeSettings,new AverageFilter(),new NullStartTrigger(),new NullContinueTrigger()));
        	MeasurePointData[] data = trk.readFactoryBkndMeasurePointData(1);
        	trk.stopFactoryBkndMeasurePoint();
        if (data[0].status() != 0)
        {
			throw new TrackerAppException(res.getString("Measured_data_invalid")); 
        }
    	one[0] = data[0].distance();
    	one[1] =  data[0].azimuth();
    	one[2] =  data[0].zenith(); 
		one[3] = data[0].time();
		return one;
	 }
	 
    /**
    * Wrapper style function that takes one blocking factory background measurement of the given tags
    * @param dataTagArray The DataTags to be measured
    * @param modeSetting the mode setting of the tracker required for the measure operation
    * @return The measured data values
    **/
 protected Object[] measureOneTimeFactoryBkndData(DataTag[] dataTagArray,int modeSetting) throws TrackerException
 {
 	// the factory background measurement is made blocking for this call
		boolean factoryBkndMeasureBlockingSetting = trk.getFactoryBkndMeasureBlocking();
		// Blocking is forced on for this one read, and the previous setting is put back after the
		// stop.
		trk.setFactoryBkndMeasureBlocking(true);
 	trk.startFactoryBkndMeasure(new MeasureCfg(modeSetting,new NullFilter(),
                new NullStartTrigger(), new NullContinueTrigger()),dataTagArray);
		MeasureData data[] = trk.readFactoryBkndMeasureData(1);
		trk.stopFactoryBkndMeasure();

		// restore old factory bkndMeasure blocking setting after this function
		trk.setFactoryBkndMeasureBlocking(factoryBkndMeasureBlockingSetting);

        // A null array or a null first element is reported as invalid data.
        MeasureData mData = data != null ? data[0] : null;
        if (mData == null)
        {
			throw new TrackerAppException(res.getString("Measured_data_invalid")); 
        }
        return mData.getData();
	 }
	 
    /**
    * Wrapper style function that takes one measurement of the given tags
    * @param dataTagArray The DataTags to be measured
    * @param modeSetting the mode setting of the tracker required for the measure operation
    * @return The measured data values
    **/
		/*package private*/Object[] measureOneTimeData(DataTag[] dataTagArray,int modeSetting) throws TrackerException
		{
			trk.startMeasure(new MeasureCfg(modeSetting,new NullFilter(),new NullStartTrigger(),new NullContinueTrigger()),dataTagArray);
			MeasureData data[] = trk.readMeasureData(1);
	        trk.stopMeasure();
		
	        MeasureData mData = data != null ? data[0] : null;
	        if (mData == null)
	        {
			throw new TrackerAppException(res.getString("Measured_data_invalid")); 
	        }
	        return mData.getData();
		}


		/**
		* Reads the values of the given DataTag's  as a wrapper function which handles errors by extending class
		* @param dataTagArray The DataTags of the tracker values to be read
     	  	* @return The read data values
		**/
		protected Object[] readOneTimeData(DataTag[] dataTagArray) throws TrackerException
		{
		   return trk.readOneTimeData(dataTagArray);
		}
	 
		/**
		* Writes the values of the given DataTags as a wrapper function but handles errors by extending class
		* @param dataTagArray The DataTags of the tracker values to be written
		* @param valueArray     The values that the data in the tags should be set to
		**/
		protected void writeOneTimeData(DataTag[] dataTagArray,Object[] valueArray) throws TrackerException
		{
			trk.writeOneTimeData(dataTagArray,valueArray);
		}
		

		/**
		* Aim the laser to its back-mirror. It will leave the target type "back mirror" after this in the tracker. So make sure to set it
		* back yourself, for example with restoreTargetType(). 
		**/
		protected final void aimToBackMirror() throws TrackerException
		{
				TargetType target = trk.targetType();
			trk.changeTargetType(new MirrorTargetType());
		// This shares currentTargetType with storeCurrentTrackerState. Once restoreTargetType has
		// cleared it, restoreOldTrackerState leaves the target type as it is.
		currentTargetType = target; // to restore it after the test
		trk.command("moveto zero", 10000);
		trk.search(0.02);
	    }
	 
	    /**
	    * Set the target type back to the one stored by aimToBackMirror()
	    **/
	    protected final void restoreTargetType() throws TrackerException
	    {
		if (currentTargetType != null)
		{
			trk.changeTargetType(currentTargetType);
			currentTargetType = null;
	   	}
	    }

    /**
    * Measures the present position of the tracker and stores it in currentPosition.
    * Sets bvalidInitialPt to false if the measured data is invalid.
    **/
	 protected void getCurrentPosition() throws TrackerException
	 {
		 // Only a TrackerAppException, meaning a non-zero status, marks the point invalid. Any
		 // other TrackerException propagates with the flag still true.
		 bvalidInitialPt=true;
		 // Read present position of tracker.//

         try
         {
				 currentPosition = getOneMeasurement(DEFAULT_SAMPLE_RATE);
         }
	 	catch (TrackerAppException e) { bvalidInitialPt = false; }
	 }

    /**
    * Slews tracker back to original/saved postion position.
    **/
	 protected void restoreOriginalPosition() throws TrackerException
	 {
		 // Move back to original position.
		 if (bvalidInitialPt) trk.move(currentPosition[1],currentPosition[2],currentPosition[0],false);
	 }

	 /**
	 * Sets abortcurrentcheck, closes the command queue and aborts the tracker.
	 * @param appIsSelfClosing Denotes whether the app is closing itself
	 */
	 void abortCurrentCheck(boolean appIsSelfClosing)
	 {
		 // The flag is set before the command queue is closed and the tracker aborted, so when the
		 // thread's blocking call fails it already sees the abort and takes the shutdown path.
		 this.appIsSelfClosing=appIsSelfClosing;
		 abortCurrentCheckFlag=true;
		 command.close();
		 displayAreUSureDialog=appIsSelfClosing;
		 trk.abort();
	 }

    /**
	 * This method causes the tracker interface thread to throw a AbortedException during which the
	 *  thread is exitted
	 **/
	 protected final void checkAndAbort() throws AbortedException
	 {

		if (abortCurrentCheckFlag)
		{
			P.rintln("Throwing the aborted exception!");
			throw new AbortedException();
		}
	 }


    /**
	 * This adds the busy listener to the tracker so that busy events are passed on
    **/
	 protected final void listenForBusyEvents()
	 {
		if(busyListener!=null) trk.addBusyListener(busyListener);
	 }

	 /**
    * This removes the busy listener from the tracker so that busy events are ignored
    **/
	 protected final void ignoreBusyEvents()
	 {
		if(busyListener!=null) trk.removeBusyListener(busyListener);
	 }

	 /**
	 * Stores the current tracker state
	 **/
	 protected final void storeCurrentTrackerState() throws TrackerException
	 {
		currentDistMode = trk.distanceMeasureMode();
		P.rintln("Current distance mode stored");
		currentTrackingState = new Boolean(trk.trackingOn());
	 	currentTargetType=trk.targetType();
		if (stateDataTags != null)
		{
			// The snapshot is taken only if stateDataTags was set before this call.
			// restoreOldTrackerState writes it back only when both are present.
			stateDataToBeRestored = trk.readOneTimeData(stateDataTags);
			P.rintln("Noted the initial tracker state");
		}
     }

     /**
     * Restores the stored tracker state and clears the exclusive access
     **/
	private final void restoreOldTrackerStateAndLeaveExclusiveAccess() throws TrackerException
	 {
       	restoreOldTrackerState(); // restore tracker state
       	clearExclusiveAccess();
  		P.rintln("Released ExclusiveAccess.");
	 }


	protected final void restoreOldTrackerState()
	{
		// Restore the old tracker state
		try
		{
			// Each part is restored only if it was stored, so calling this without
			// storeCurrentTrackerState changes nothing.
			if (currentDistMode != null)
			{
				trk.changeDistanceMeasureMode(currentDistMode);
				// restore original distance measurings mode
				P.rintln("Distance mode reset");
			}
			if (currentTrackingState != null)
			{
				trk.changeTrackingState( currentTrackingState);
			}
			P.rintln("Tracking state reset");
			if (currentTargetType != null)
			{
				trk.changeTargetType(currentTargetType);
			}
			P.rintln("Target type reset");

			// Reset the tracker state data stored at the start of the app
			if (stateDataTags!=null && stateDataToBeRestored!=null)
		   trk.writeOneTimeData(stateDataTags, stateDataToBeRestored);
		  	
                	P.rintln("Tracker state restored.");
        }
        catch ( TrackerException e )
		 	{
				  // Errors are only printed here, so the caller still goes on to clear the
				  // exclusive access.
				  e.printStackTrace();
        }
    }

    /** Shuts down the thread */
	 private void shutDownThread() throws TrackerException
	 {
	   	// shutdown is set before any cleanup, so a second call, for example from handleException
	   	// during an abort, returns at once.
	   	if (shutdown) return; // don't do repeated cleanup
		// The finally block makes doThreadCleanup run, closing the queue and firing the exit
		// listener, even if restoring the tracker throws.
		try
		{
		   	shutdown = true;
       	// Tracker state is restored and exclusive access released before the app-specific stop and
       	// the stopApplication call.
       	restoreOldTrackerStateAndLeaveExclusiveAccess(); // restore tracker state
		   	// Clearing both flags here means checkAndAbort no longer throws once shutdown has
		   	// begun.
		   	if(displayAreUSureDialog || abortCurrentCheckFlag)
		   	{
		      	abortCurrentCheckFlag=false;
				displayAreUSureDialog=false;
		   	}
		   	stopAppActivities(); // do app specific stuff in the extending class
		// IF you are closing yourself. Tell the tracker to stop the application.
		   	if(appIsSelfClosing)	trk.stopApplication(appName);
			// restore the tracker blocking status last
		   	trk.setBlocking(oldBlockSetting);
		}
		finally
		{
   	   	doThreadCleanup();
		}
	 }

	/**
	* To access the main frame of the tracker.
	**/
	protected final JFrame frame()
	{
		return frame;
	}

    /* This listener waits for the tracker to become not busy and then starts the thread.
    */
    class TrackerApp4xxxBusyListener implements BusyListener
    {
    	/**
         * This event is invoked when the tracker changes its busy state
         * @param be The busyEvent fired upon command completion
         */
        public void stateChanged (BusyEvent be)
        {
           // false means the tracker is no longer busy.
           if (!be.getCommandState())
           {
		   	P.rintln("Well the tracker finally is NOT BUSY");
			  // Removing this listener first means start() is called only once; a second start()
			  // on the same Thread would throw IllegalThreadStateException.
			  trk.removeBusyListener(this);
		   	thread.start(); // start the command thread
           }
       }
    }
}
