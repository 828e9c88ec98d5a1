package smx.tracker.apps4xxx.startupchecks;

import java.io.IOException;
import java.util.TooManyListenersException;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.InterfaceBusyException;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.utility.ThreadComm;

/**
	The Startup Checks Thread utility class.  This class owns a thread that
	makes synchronous calls to the Tracker object to perform various 
	startup checks.  The main GUI (TrackerPad) and various Startup Checks 
	dialog windows communicate with the thread through the sendCommand and 
	receiveResponse methods.
 */

public class StartupChecksThread implements Runnable
{
	// Fields
	
	private Tracker trk = null;
	
	private ThreadListener listener = null;
	
	private boolean hasExclusiveAccess = false;
	
	private boolean shutdownFlag = false;
	
	private volatile boolean commandInProgress = false;
	
	private boolean oldBlockSetting = false;

	private ThreadComm command = new ThreadComm();
	
	private ThreadComm response = new ThreadComm();
	
	// Command constants	

	public static final int NULL_COMMAND = 0;
	
	public static final int STOP_BKND_MEASURE = 1;
	
	public static final int TURN_MOTOR_ON = 2;
	
	public static final int TURN_LASER_ON = 3;
	
	public static final int INITIALIZE = 4;
	
	public static final int PREPARE = 5;
	
	public static final int HOME = 6;
	
	public static final int SHUT_DOWN = 7;
	
	public static final int OPEN_SHUTTER = 8;
	
	public static final int DARK_LEVEL = 9;
	
	// Background measure rate constants
	
	private final int SAMPLE_RATE = 1;
	
	private final double BKND_DATA_LISTENER_RATE = 0.25;

	/**
		Constructor, creates and starts the Startup Checks Thread.
	 */

	public StartupChecksThread(
		Tracker trk,
		ThreadListener listener
	)
	{
		// Daemon thread, so a thread still waiting for commands never keeps the JVM alive on its
		// own. trk and listener are assigned before start() so run() sees both.
		Thread t = new Thread(this, "Startup Checks Thread");
		t.setDaemon(true);
		this.trk = trk;
		this.listener = listener;
		t.start();
	}
	
	/**
		This method runs in the thread.  It cycles indefinitely waiting
		for commands coming in from the main interface.  
	 */

    public void run()
    {
    	// Try to get exclusive control of the Tracker.  If this fails
    	// for any reason then send an error back to the main GUI and
    	// exit the thread.
    	
    	Object [] response = new Object [] {null, null, null};
    	
		// Saved before blocking is forced on, so shutDownThread can put the caller's setting back.
		oldBlockSetting = trk.getBlocking();
        
    	try
    	{
	    	setExclusiveAccess();
	    	trk.setBlocking(true);
    	}
    	catch (TrackerException ex)
    	{
    		response[0] = ex;
    	}
    	
    	try
    	{
	        // A reply is always sent here, even on success (element 0 null), so the creator must
	        // call receiveResponse once before sending the first command.
	        this.response.send(response);
	        if (listener != null)
	        	listener.commandComplete();
    	}
    	catch (IOException ex)
    	{
    	}

    	// Without exclusive access the thread ends, and later commands get no reply.
    	if (response[0] != null)
    		return;
    		
		// Repeat indefinitely, locking the thread whenever there
		// is no command to execute.
		
		while (! shutdownFlag)
		{
	        try
	        {
	        	// Wait for a command
	        	
        		command.browse();
        		
        		Object [] command;
        		int cmdName;
	        	
	        	// By setting this variable we indicate that a command is 
        		// being processed.
	        	
	        	synchronized (this)
	        	{
		        	// Done under the same lock as sendCommand, so a new command and its response
		        	// flush cannot interleave with taking the command and resetting the reply.
		        	command = this.command.receive();
		        	commandInProgress = true;
		        	cmdName = ((Integer) command[0]).intValue();
		        	
			    	// Reset the response to null values
			    	
			    	response = new Object [] {null, null, null};
	        	}
			    	
		    	// If the thread has lost exclusive access then restore it.
		    	
		    	if (cmdName != NULL_COMMAND)
		    	{
		    		// Access may have been lost between commands; it is reacquired and the
		    		// blocking setting saved again before any command runs.
		    		if (! hasExclusiveAccess)
		    		{
		    			setExclusiveAccess();
		    			oldBlockSetting = trk.getBlocking();
		    			trk.setBlocking(true);
		    		}
		    	}

		        // Process the command, using a switch statement
		    	
		        switch (cmdName)
		        {
		        	case NULL_COMMAND:
		        		
		        		break;
		        	
		        	case STOP_BKND_MEASURE:
		        		
		        		stopBkndMeasurement( 
		    				(FactoryBkndMeasureDataListener) command[1]);
		        		
		        		break;
		        	
		        	case TURN_MOTOR_ON:
		        		
		        		motorOn();
		        		break;
		        		
		        	case TURN_LASER_ON:
		        		
		        		changeLaserState(((Boolean) command[1]).booleanValue());
		        		break;
		        		
		        	case INITIALIZE:
		        		
		        		initialize();
		        		break;
		        		
		        	case PREPARE:
		        		
		        		prepare( 
			    				(FactoryBkndMeasureDataListener) command[1]);
		        		break;
		        	
		        	case HOME:
		        		
		        		trk.home(false);
		        		break;
		        		
		        	case SHUT_DOWN :
		        		
		        		shutDownThread();
		        		break;
		        		
		        	case OPEN_SHUTTER :
	        		
		            	//Open the shutter
	        			trk.command("shutter open", 6000);
		            	try 
		            	{
		            		Thread.currentThread().sleep(1000);
		            	}catch (InterruptedException ie) {}
	
		            	break;
		            	
		        	case DARK_LEVEL :
		        		
		        		trk.command("calibrate darklev", 6000);
		        		break;
		        		
		        	default :
		        		
		        		throw new TrackerException(
		        			"Thread received unexpected command");
		        }
	        }
	        catch (TrackerException te)
	        {
	        	response[0] = te;
	        }
	        catch (IOException ioe)
	        {
	        	// During shutdown the command channel is closed, so the exception means exit, with
	        	// no reply.
	        	if (shutdownFlag)
	        		return;
	        	else
	        		ioe.printStackTrace();
	        }
	        
        	synchronized (this)
        	{
		        // Send the completion code to the main GUI.  The 
		        // completion code tells the main GUI whether the command
		        // was successful or not.
		
	        	commandInProgress = false;
		        // The reply is sent on every pass, including after an error or SHUT_DOWN. After
		        // SHUT_DOWN the response channel is closed once the last reply is queued.
		        try
		        {
		        	this.response.send(response);
		        	if (shutdownFlag)
		        		this.response.close();
			        if (listener != null)
			        	listener.commandComplete();
		        }
		        catch (IOException ex)
		        {
		        }
        	}
		}
    }
    
    /**
     * Only one listener is held; a second add fails until the first is removed.
     */
    public void addThreadListener(ThreadListener listener)
    	throws TooManyListenersException
    {
    	if (this.listener != null)
    		throw new TooManyListenersException();
    	
    	this.listener = listener;
    }
    
    public void removeThreadListener(ThreadListener listener)
    {
    	// Clears only when the same listener is passed, so a stale remove cannot drop a newer
    	// listener.
    	if (listener == this.listener)
    		this.listener = null;
    }
    
    // Interface methods, commands
    
    private void setExclusiveAccess()
    	throws TrackerException
    {
    	int i;
    	// Busy interface: up to 10 tries 100 ms apart (about 1 s). Any other TrackerException
    	// leaves at once. i reaches 10 only if every try was busy.
    	for (i = 0; i < 10; i++)
    	{
    		try
    		{
        		trk.setExclusiveAccess();
        		break;
    		}
    		catch (InterfaceBusyException ex)
    		{
            	try {Thread.sleep(100);} catch (InterruptedException e) {}
    		}
    	}

    	// Final attempt, any failure is passed on to the caller
    	
    	if (i == 10)
    		trk.setExclusiveAccess();
    	
    	hasExclusiveAccess = true;
    }
    
    private void clearExclusiveAccess()
    	throws TrackerException
    {
		trk.clearExclusiveAccess();
		hasExclusiveAccess = false;
    }

    private void prepare(FactoryBkndMeasureDataListener listener)
    	throws TrackerException
    {
        // Get the laser, motor and shutter states
    	
    	DataTag [] tags = new DataTag [] {
        	new DataTagUnsigned32("laser.int_output"),
        	new DataTagUnsigned32("motor_state.int_output"),
        	new DataTagUnsigned32("shutter_state.int_output")};
    	
    	Object [] tagData = trk.readOneTimeData(tags);
    	
    	// If no laser then turn on the laser, if failed laser then turn
    	// it off/on.
    	
    	if (((Long) tagData[0]).longValue() == 3)
    	{
    		trk.command("laser off", 6000);
    		tagData[0] = new Long(0);
    	}
    		
    	if (((Long) tagData[0]).longValue() == 0)
    		trk.command("laser on", 6000);  // Turn on laser
    	
    	// If the motors have no power then turn the power on

    	if (((Long) tagData[1]).longValue() == 0)
    		trk.command("servo on", 6000); // Servo on

        // If the shutter is closed then open it
        
        if (((Long) tagData[2]).longValue() == 0)
        	trk.command("shutter open", 6000);

		// Turn on the background measurement
        
        DataTag [] bkndTags = { 
            new DataTagUnsigned32("laser.int_output"),
        	new DataTagUnsigned32("motor_state.int_output"),
        	new DataTagUnsigned32("shutter_state.int_output"),
        	new DataTagUnsigned16("az_motor_in.status"),
        	new DataTagUnsigned16("el_motor_in.status")
        };
        
        // The listener is added before measuring starts so the first data is not missed.
        trk.setFactoryBkndMeasureBlocking(true);
        trk.addFactoryBkndMeasureDataListener(listener);
        trk.startFactoryBkndMeasure(new MeasureCfg(
            					SAMPLE_RATE,
            					new AverageFilter(),
            					new NullStartTrigger(),
            					new IntervalTrigger(BKND_DATA_LISTENER_RATE)), 
    					bkndTags);
    }

	private void stopBkndMeasurement(FactoryBkndMeasureDataListener listener)
		throws TrackerException
	{
		// Listener removed before stopping.
		trk.removeFactoryBkndMeasureDataListener(listener);
		trk.stopFactoryBkndMeasure();
	}

	private void motorOn()
   		throws TrackerException
	{
    	trk.changeMotorState(true);
    	try {Thread.sleep(500);} catch (InterruptedException ie) {}
	}

	private void changeLaserState(boolean cycle)
		throws TrackerException
	{
		// true cycles the laser off and on; false only turns it on. Either way it waits 3 s.
		if (cycle)
		{
			trk.command("laser off", 6000);
			trk.command("laser on", 6000);
		}
		else
		{
			trk.command("laser on", 6000);
		}

		try {Thread.sleep(3000);} catch (InterruptedException ie) {}
			
	}

	private void initialize()
		throws TrackerException
	{
    	trk.initialize();
    	try {Thread.sleep(500);} catch (InterruptedException ie) {}
	}
	
	public synchronized void sendCommand(Object [] command)
	{
		try
		{
			// Drops any reply not yet read, so the next receiveResponse belongs to this command.
			this.response.flush();
			this.command.send(command);
		}
		catch (IOException ex)
		{
			// Shouldn't happen
		}
	}
	
	public Object [] receiveResponse()
	{
		try
		{
			// Returns null if the channel read fails.
			return response.receive();
		}
		catch (IOException ex)
		{
			// Shouldn't happen
		}
		
		return null;
	}
	
	private void shutDownThread()
		throws TrackerException
	{
		shutdownFlag = true;
		command.close();
		if (hasExclusiveAccess)
		{
			// Blocking is restored while exclusive access is still held, then access is released.
			trk.setBlocking(oldBlockSetting);
			clearExclusiveAccess();
		}
	}
	
	public void abortCmdInProgress()
	{
		// Aborts up to 5 times, 1 s apart (about 5 s), stopping as soon as no command is marked in
		// progress.
		for (int i = 0; i < 5; i++)
		{
			if (! commandInProgress)
				break;
			else
				trk.abort(); // Abort any operation that is in progress

			try {Thread.sleep(1000);} catch (InterruptedException ie) {}
		}
	}
}
