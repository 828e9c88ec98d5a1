package smx.tracker.apps4xxx.trackerpad;

import java.io.IOException;
import java.util.TooManyListenersException;

import smx.tracker.AbortedException;
import smx.tracker.AlarmType;
import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DistanceMode;
import smx.tracker.ExtTempType;
import smx.tracker.InterfaceBusyException;
import smx.tracker.InterferometerOnly;
import smx.tracker.InterferometerSetByADM;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasureData;
import smx.tracker.MirrorTargetType;
import smx.tracker.NullStartTrigger;
import smx.tracker.SMRTargetType;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.utility.ThreadComm;

/**
 * TrackerPad interface thread.
 * Listens for commands and executes them on the Tracker.  Posts results to the
 * associated application.
 */
class TrackerPadThread implements Runnable
{
    
    /**
     * Null command; the thread does not execute it and reports an error.
     */
    public static final int NULL_COMMAND    = 0;
    
    /**
     * No operation command, used to refresh the state information.
     */
    public static final int NOP             = 1;
    
    /**
     * Home command, for homing the laser.
     */
    public static final int HOME            = 2;
    
    /**
     * Turn the laser to Face 1 / Face 2.
     */
    public static final int BACKSIGHT       = 3;        
    
    /**
     * Tells the laser to start / stop tracking.
     */
    public static final int TRACKING        = 4;
    
    /**
     * Tells the laser to turn the motors on / off.
     */
    public static final int MOTORS          = 5;
    
    /**
     * Tells the laser to initialize.
     */
    public static final int INITIALIZE      = 6;
    
    /**
     * Tells the laser to find the beam (sent as a highlight beam command).
     */
    public static final int FIND_BEAM       = 7;    
    
    /**
     * Requests search data.
     */
    public static final int GET_SEARCH_DATA = 8;    
    
    /**
     * Tells the laser to do a search.
     */
    public static final int SEARCH          = 9;   
    
    /**
     * Requests temperature configuration data.
     */
    public static final int GET_TEMP_CFG_DATA = 10;    
        
    /**
     * Tells the laser to change temperature configuration data.
     */
    public static final int SET_TEMP_CFG_DATA = 11;
    
    /**
     * Tells the laser to change the axis velocity (horizontal or vertical).
     */
    public static final int SET_AXIS_VELOCITY = 12;
    
    /**
     * Gets the current distance measurement mode.
     */
    public static final int GET_DISTANCE_MEASURE_MODE = 13;
    
    /**
     * Tells the laser to change the distance measurement mode.
     */
    public static final int SET_DISTANCE_MEASURE_MODE = 14;
    
    /**
     * Gets the current target type.
     */
    public static final int GET_TARGET_TYPE = 15;
    
    /**
     * Tells the laser to change the target type.
     */
    public static final int SET_TARGET_TYPE = 16;
    
    /**
     * Opens / closes the shutter.
     */
    public static final int SHUTTER = 17;        
    
    /**
     * Request a current time stamp from the controller.
     */
    public static final int GET_TIME_STAMP = 19;
    
    /**
     * Allows writing of a string to the controller, typically to send it a 
     * time stamp written to a PC.
     */
    public static final int WRITE_TIME_STAMP = 20;
    
    /**
     * Tells the controller to begin (background) recording data to the specified
     * data listener based on the data tags specified.
     */
    public static final int START_BKND_MEASURE = 21;
    
    /**
     * Tells the controller to stop the background date recording of the 
     * background recording command and of the specified data listener.
     */
    public static final int STOP_BKND_MEASURE = 22;
    
    /**
     * Moves to a particular azimuth, zenith, distance position.
     */
    public static final int SET_DISTANCE_THEN_MOVE = 23;
    
    /**
     * Read data from the controller once.
     */
    public static final int READ_ONE_TIME_DATA = 24;    
    
    /**
     * Tells the laser to highlight the beam.
     */
    public static final int HIGHLIGHT_BEAM = 25;
    
    /**
     * Write data to the controller once.
     */
    public static final int WRITE_ONE_TIME_DATA = 26;
    
    /**
     * Tells the tracker to set the distance to the specified value.
     */
    public static final int SET_DISTANCE = 27;
    
    /**
     * Value passed to the thread indicating that it should keep exclusive access
     * to the laser tracker when the current command has completed.
     */
    public static final int KEEP_EXCLUSIVE_ACCESS_AT_END = 0;
    
    /**
     * Value passed to the thread indicating that it should stop using exclusive
     * access to the laser tracker when the current command has completed.
     */
    public static final int CLEAR_EXCLUSIVE_ACCESS_AT_END = 1;    
    
    /**
     * Sample rate, in Hz.
     */    
    public static final int SAMPLE_RATE = 1;    
    
    /**
     * Interval, in seconds, of the measurement trigger, in this case 4 Hz. 
     */
    public static final double DATA_LISTENER_RATE = 0.25;    
    
    // Laser tracker reference and command / response pipes
    private Tracker trk = null;
    private ThreadComm command = new ThreadComm();
    private ThreadComm response = new ThreadComm();
    private boolean shutdownFlag = false;
    private boolean commandInProgress = false;
    
    // Pointer to the associated listener
    private ThreadListener listener = null;
        
    // Flag indicating exclusive access
    private boolean hasExclusiveAccess = false;
    
    
    /**
     * Create a new TrackerPadThread.
     * @param trk Laser tracker to communicate with.
     * @param listener Thread listener, receives notifications when commands are
     *  complete.
     */
    TrackerPadThread(Tracker trk, ThreadListener listener)
    {
        // The thread is started only after trk and listener are assigned, so run() sees both.
        // Daemon mode means it does not keep the JVM alive.
        Thread t = new Thread(this, "Tracker Pad Thread");
        
        // Set daemon mode to true
        t.setDaemon(true);
        
        // Register the tracker
        this.trk = trk;
        
        // Register the listener, if any.
        this.listener = listener;
        
        // Start thread
        t.start();
    }    
    
    
    /**
     * Create a new TrackerPadThread without a listener.
     * @param trk Laser tracker to communicate with.
     */
    TrackerPadThread(Tracker trk)
    {
        this(trk, null);    
    }    
    
    
    /**
     * Sends a command to the thread.  Any pending responses are flushed
     * before the command is sent.
     * @param cmd Object array, first field is a command type field which
     *  indicates the type of command to be executed.
     */
    public synchronized void sendCommand(Object[] cmd)
    {
        try
        {
            // Pending responses are dropped first, so the next receiveResponse returns the
            // response to this command.
            this.response.flush();
            this.command.send(cmd);        
        }
        catch(IOException ioe)
        {
        }
    }
    
    
    /**
     * Used to retrieve a response from the thread.  Returns null on a
     * communication error.
     */
    public Object[] receiveResponse()
    {
        try
        {    
            return (Object[])response.receive();
        }
        catch (IOException ioe)
        {
            return null;
        }        
    }    
    
    
    /**
     * Reads the current distance as search data.
     * @throws TrackerException If there is a problem communicating with the 
     *  controller.
     */
    private Object[] getSearchData() throws TrackerException
    {   
        DataTag dist[] = {new DataTagDouble("dist.output")};
        return trk.readOneTimeData(dist);
    }
    
    
    /**
     * Requests temperature configuration data from the controller.
     * @throws TrackerException If there is a problem communicating with the 
     *  controller.
     */
    private Object [] getTempCfgData() throws TrackerException
    {
        // Temperature data (ext1/ext1alarm, ext2/ext2alarm, etc)
        Object temperatureData[] = new Object[16];
        
        // Sensors are numbered 1 to 8, and each one fills two slots: [2n-2] is the type and [2n-1]
        // is the alarm. For example, sensor 3 uses indices 4 and 5.
        for(int i = 0, k = 0; i < 8; i++)
        {
            temperatureData[k++] = trk.externalTempType(i + 1);
            temperatureData[k++] = trk.alarmCfg(i + 1);
        }
        
        return temperatureData;
    }
    
    
    /** 
     * Tells the controller to change temperature configuration data.
     * @param temperatureData Temperature configuration data for the controller.
     * @throws TrackerException If there is a problem communicating with the 
     *  controller.
     */
    private void setTempCfgData(Object[] temperatureData) throws TrackerException
    {
        // This needs the same 16-entry layout that getTempCfgData produces. Too short an array, or
        // an entry of the wrong type, throws before the remaining sensors are changed.
        for(int i = 0, k = 0; i < 8; i++)
        {
            trk.changeExternalTempType(i + 1, (ExtTempType)temperatureData[k++]);
            trk.changeAlarmCfg(i + 1, (AlarmType)temperatureData[k++]);
        }        
    }    
            
    
    /**
     * Gets state information.
     * @param tags An array of tags describing the data that should be retrieved
     *  by this method.
     * @return Returns an array of Objects that contain the data that has 
     *  associated with the data tags.  On receiving a TrackerException, 
     *  returns an Object array containing the TrackerException as the only
     *  value.
     */
    private Object[] getStateInfo(DataTag[] tags)
    {
        try
        {
            // Wait a second before reading the state
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
            }
            // An interrupted sleep is ignored, and the state is then read early.
            return trk.readOneTimeData(tags);
        }
        catch (TrackerException tex)
        {
            // A TrackerException is returned as the only element rather than thrown. Callers must
            // check the element type.
            Object stateInfo[] = new Object[1];            
            stateInfo[0] = tex;
            return stateInfo;
        }
    }
    
    
    /**
     * Returns the current time stamp, taken from a single measurement
     * recorded by the controller.
     * @return Current time stamp.  First index is a double representing the time
     *  of the time stamp.
     */
    private Object[] getTimeStamp() throws TrackerException
    {
        // Response
        Object data[] = new Object[1];
        
        // Use "Dist.Output" to get time stamp
        DataTag dist[] = {new DataTagDouble("Dist.Output")};
                
        // Tell tracker measurement parameters
        trk.startMeasure(new MeasureCfg(1
                                       ,new AverageFilter()
                                       ,new NullStartTrigger()
                                       ,new IntervalTrigger(DATA_LISTENER_RATE))
                                       ,dist);
        
        // Wait / block until 1 measurement is available
        MeasureData measureData[];
        try
        {
            measureData = trk.readMeasureData(1);
        }
        finally
        {
            // Stop tracker measurement mode, also after a failed or aborted read
            trk.stopMeasure();
        }
        
        // Return time
        double time = measureData[0].time();                
        data[0] = new Double(time);                
        return data;
    }
    
    
    /**
     * Writes a time stamp to the controller, typically the current time stamp
     * from the PC.
     * @param timeStamp Time stamp to write.
     * @throws TrackerException If there are communication problems.
     */
    private void writeTimeStamp(String timeStamp) throws TrackerException
    {
        trk.command(timeStamp,3000);
    }
    
    
    /**
     * Starts background data recording.
     * @param listener Listener class to be notified.
     * @param dataTags The data tags describing the properties that will be returned.
     * @throws TrackerException If there are communication problems.
     */
    private void startBkndMeasurement(FactoryBkndMeasureDataListener listener, DataTag[] dataTags)
        throws TrackerException
    {
        // Blocking mode is set and the listener registered before recording starts, so the
        // listener is in place for the first data.
        trk.setFactoryBkndMeasureBlocking(true);       
        trk.addFactoryBkndMeasureDataListener(listener);        
        trk.startFactoryBkndMeasure(new MeasureCfg(1
                                     ,new AverageFilter()
                                     ,new NullStartTrigger()
                                     ,new IntervalTrigger(DATA_LISTENER_RATE))
                                     ,dataTags);
    }
    
    
    /**
     * Stops recording data.
     * @throws TrackerException If there are communication problems.
     */
    private void stopBkndMeasurement(FactoryBkndMeasureDataListener listener)
        throws TrackerException
    {
        trk.removeFactoryBkndMeasureDataListener(listener);
        trk.stopFactoryBkndMeasure();
    }
    
    
    /**
     * Tells the controller to move to the (azimuth, zenith, distance) position.
     * The command form depends on the current target state.
     * @param azimuth Desired azimuth.
     * @param zenith Desired zenith.
     * @param distance Desired distance.
     * @throws TrackerException If there are communication problems.
     */
    private void setDistAndMove(String azimuth, String zenith, String distance)
        throws TrackerException        
    {
        // Get current tracking state
        DataTag tags[] = {new DataTagUnsigned32("Target.Int_Output")};
        Object currentState[] = trk.readOneTimeData(tags);
        // This cast assumes a Long. The unboxing comparison below throws if the element is null.
        Long current = (Long)currentState[0];
        // Target.Int_Output values 1 and 4 send moveto without the suffix. Every other value
        // appends "!" to the distance.
        if ((current == 1) || (current == 4))
        {
            trk.command("moveto " + azimuth + " " + zenith + " " + distance + " c3", 2000);            
        }
        else
        {
            trk.command("moveto " + azimuth + " " + zenith + " " + distance + "! c3", 2000);
        }
    }

    
    /**
     * Reads data from the controller once.
     * @throws TrackerException If there are communication problems.
     */
    private Object[] readOneTimeData(DataTag[] tags) throws TrackerException
    {
        return trk.readOneTimeData(tags);
    }

    /**
     * Sets the distance at the current measuring point to the specified 
     * value, based on the distance mode and target type.  Waits a half
     * second before returning.
     * @param distance Distance at the current point.
     * @throws TrackerException If there is a problem communicating with the 
     *  tracker.
     */
    private void setDistance(double distance) throws TrackerException
    {
        // Suffix rules: InterferometerOnly uses "!" for an SMR and none for a mirror.
        // InterferometerSetByADM uses "?" for either. For example, 1.5 with an SMR in
        // InterferometerOnly sends "sd 1.5!". Any other mode or target sends nothing but still
        // waits.
        DistanceMode editDistMode = trk.distanceMeasureMode();
        TargetType t = trk.targetType();
        // Interferometer Only
        if (editDistMode instanceof InterferometerOnly)
        {
            if (t instanceof SMRTargetType)
            {
                trk.command("sd " + distance + "!", 6000);
            }
            else if (t instanceof MirrorTargetType)
            {
                trk.command("sd " + distance, 6000);
            }                         
        }
        else if (editDistMode instanceof InterferometerSetByADM)
        {
            if ((t instanceof SMRTargetType) ||(t instanceof MirrorTargetType))
            {
                trk.command("sd " + distance + "?", 6000);
            }                         
        }            
        
        // Sleep half a second before returning
        try
        {
            Thread.sleep(500);
        } 
        catch (InterruptedException ex)
        {
        }         
    }
    
    /**
     * Sets exclusive access to the laser tracker without throwing an 
     * interface busy error.  Up to 10 attempts are made with a 100 ms wait 
     * between each attempt.  If the 10 attempts fail, one final attempt is
     * made whose exception is passed on.
     * @throws TrackerException That was not an InterfaceBusyException during
     *  the 10 attempts, or any exception of the final attempt.
     */
    private void setExclusiveAccess() throws TrackerException
    {
        // Attempt to set exclusive access
        int attempt = 0;
        // A busy interface is retried 10 times, 100 ms apart, which is about 1 s. Any other
        // TrackerException leaves at once without setting hasExclusiveAccess.
        while (attempt < 10)
        {
            try
            {
                trk.setExclusiveAccess();
                break;
            }
            catch(InterfaceBusyException ibe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
                attempt++;
            }                        
        }
        
        // After 10 tries, make a final attempt
        if (10 == attempt)
        {
            // An InterfaceBusyException from this final try is passed to the caller.
            trk.setExclusiveAccess();
        }
        // This is reached only when one of the calls above succeeded.
        hasExclusiveAccess = true;
    }
    
    /**
     * Clears exclusive access.
     * @throws TrackerException If there are communication problems.
     */
    private void clearExclusiveAccess() throws TrackerException
    {
        trk.clearExclusiveAccess();
        hasExclusiveAccess = false;
    }
    
    
    /**
     * The main part of the TrackerPadThread, used to handle all laser tracker
     * commands.
     * Sets trk.blocking to true while holding exclusive access.
     */
    public void run()
    {
        // The entries in result[1] follow this tag order: motor, control mode, ADM, shutter.
        DataTag state[] = new DataTag[4];
        state[0] = new DataTagUnsigned32("motor_state.int_output"); 
        state[1] = new DataTagUnsigned32("control_mode.int_output");       
        state[2] = new DataTagUnsigned32("adm_state.int_output");  
        state[3] = new DataTagUnsigned32("shutter_state.int_output");   
                
        // Response: [0] exception, [1] state information, [2] command results
        Object result[] = new Object[3];
        result[0] = null;
        result[1] = null;
        result[2] = null;
        boolean blocking = trk.getBlocking();
        // First pass: take access, read the state, then always release. A response is sent even
        // when this fails, so the application can see the error.
        try
        {
            // Tell the Tracker that it needs to have exclusive access
            setExclusiveAccess();
            trk.setBlocking(true);
            result[1] = getStateInfo(state);
        }
        catch (TrackerException tex)
        {
            result[0] = tex;
        }
        finally
        {
            try
            {
                // If setExclusiveAccess threw, blocking was never changed, so nothing is restored
                // here.
                if (hasExclusiveAccess)
                {
                    trk.setBlocking(blocking);
                    clearExclusiveAccess();                        
                }                
            }
            catch(TrackerException tex)
            {
            }            
        }
        try
        {
            response.send(result);            
            if (null != listener)
            {
                listener.commandComplete();
            }
        }
        catch (IOException ioe)
        {
        }
        
        // Exit on an initial error
        if (null != result[0])
        {
            // After a failed first pass, no commands are ever executed.
            return;
        }
                
        // Read / execute commands to / from the Thread Comms.
        Object[] cmd;
        int commandType;
        // This value carries over between loop passes. A command sent with KEEP leaves access
        // held, and the next command then skips setExclusiveAccess.
        int exclusiveAccess = KEEP_EXCLUSIVE_ACCESS_AT_END;
        while (!shutdownFlag)
        {
            // Controls execution of getStateInfo at the end of a command
            boolean setStateInfo = true;
            
            try
            {                  
                // Get command from the ThreadComm
                command.browse();               
                
                // Take the command while sendCommand cannot interfere
                synchronized(this)
                {
                    cmd = (Object[])command.receive();
                    commandInProgress = true;
                    // Command layout: [0] is the Integer command type and [1] is the Integer KEEP_
                    // or CLEAR_EXCLUSIVE_ACCESS_AT_END. Any arguments start at [2].
                    commandType = ((Integer)cmd[0]).intValue();                    
                    exclusiveAccess = ((Integer)cmd[1]).intValue();

                    // New response: exception, state information, results
                    result = new Object[3];
                    result[0] = null;
                    result[1] = null;  
                    result[2] = null;
                }
                
                // Ensure exclusive access to the tracker
                if (NULL_COMMAND != commandType)
                {
                    if (!hasExclusiveAccess)
                    {
                        setExclusiveAccess();
                        // The blocking state is saved only when access is newly taken. The value
                        // restored on release is therefore the one from before this hold, not from
                        // the previous command.
                        blocking = trk.getBlocking();
                        trk.setBlocking(true);
                    }
                }
                
                // Switch on command
                switch (commandType)
                {
                // No operation, used to handle response processing on the
                // application side of the code.
                case NOP:
                    // A NOP still takes access and refreshes the state below.
                    break;
                
                case INITIALIZE:
                    trk.initialize();
                    break;
                    
                case HOME:
                    trk.home(((Boolean)cmd[2]).booleanValue());
                    break;
                    
                case BACKSIGHT:
                    trk.toggleSightOrientation();
                    break;
                    
                case TRACKING:
                    trk.changeTrackingState((Boolean)cmd[2]);
                    break;
                    
                case MOTORS:
                    trk.changeMotorState((Boolean)cmd[2]);
                    break;  
                    
                // FIND_BEAM and HIGHLIGHT_BEAM send the same controller command.
                case FIND_BEAM:
                    trk.command("hilightbeam", 10000);
                    break;   
                    
                case HIGHLIGHT_BEAM:
                    trk.command("hilightbeam", 10000);
                    break;                                 
                    
                case SEARCH:                                        
                    // Four elements give two search arguments. Any other length uses only
                    // cmd[2].
                    if (4 == cmd.length)
                    {
                        trk.search(((Double)cmd[2]).doubleValue(),((Double)cmd[3]).doubleValue());
                    }
                    else
                    {
                        trk.search(((Double)cmd[2]).doubleValue());
                    }
                    break;
                    
                case GET_SEARCH_DATA:
                    result[2] = getSearchData();
                    break;
                    
                case GET_TEMP_CFG_DATA:
                    result[2] = getTempCfgData();
                    break;
                    
                case SET_TEMP_CFG_DATA:
                    setTempCfgData((Object[])cmd[2]);
                    break;
                    
                // State information is not refreshed after a slew
                case SET_AXIS_VELOCITY:
                    // A slew reports no state: result[1] is sent as null.
                    setStateInfo = false;
                    trk.command("slew " 
                               + ((Double)cmd[2]).doubleValue()
                               + " "
                               + ((Double)cmd[3]).doubleValue()
                               + " 0.5", 500000);                    
                    break;
                    
                case GET_DISTANCE_MEASURE_MODE:
                    // A single value is wrapped in a one-element array, like the other command
                    // results.
                    result[2] = new Object[1];
                    ((Object[])result[2])[0] = trk.distanceMeasureMode();                    
                    break;                
                    
                case SET_DISTANCE_MEASURE_MODE:
                    trk.changeDistanceMeasureMode((DistanceMode)cmd[2]);
                    break;
                    
                case GET_TARGET_TYPE:
                    result[2] = new Object[1];
                    ((Object[])result[2])[0] = trk.targetType();                    
                    break;                
                    
                case SET_TARGET_TYPE:
                    trk.changeTargetType((TargetType)cmd[2]);
                    break;      
                    
                case SHUTTER:
                    trk.command("shutter " 
                               + (((Boolean)cmd[2]).booleanValue() 
                               ? "open" : "close"),6000);
                    break;
                    
                case GET_TIME_STAMP:
                    result[2] = getTimeStamp();
                    break;            
                    
                case WRITE_TIME_STAMP:
                    writeTimeStamp(cmd[2].toString());
                    break;            
                    
                case START_BKND_MEASURE:
                    startBkndMeasurement((FactoryBkndMeasureDataListener)cmd[2]
                                        ,(DataTag[])cmd[3]);
                    break;

                case STOP_BKND_MEASURE:
                    stopBkndMeasurement((FactoryBkndMeasureDataListener)cmd[2]);
                    break;
                    
                case SET_DISTANCE_THEN_MOVE:
                    setDistAndMove(cmd[2].toString()
                                  ,cmd[3].toString()
                                  ,cmd[4].toString());
                    break;                        
                    
                case SET_DISTANCE:
                    setDistance(((Double)cmd[2]).doubleValue());
                    break;
                    
                case READ_ONE_TIME_DATA:
                    result[2] = readOneTimeData((DataTag[])cmd[2]);
                    break;
                    
                case WRITE_ONE_TIME_DATA:
                    trk.writeOneTimeData((DataTag[])cmd[2], (Object[])cmd[3]);
                    break;                
                
                // Error
                default:
                    // This also handles NULL_COMMAND and 18, which has no command assigned.
                    throw new TrackerException("Thread received unexpected command");
                }
            }            
            catch (TrackerException tex)
            {
                // The abort action has been taken at the application level
                if (tex instanceof AbortedException)
                {
                    result[0] = null;
                }
                else
                {
                    result[0] = tex;
                }                
            }
            catch (IOException ioe)
            {
                // Shutdown closes the command pipe; exit quietly in that case
                if (shutdownFlag)
                {
                    // An IOException while shutdownFlag is set means shutdown() closed the command
                    // pipe, so the loop ends without sending a response. Otherwise the trace is
                    // printed and the response below is still sent.
                    break;
                }
                ioe.printStackTrace();
            } 
            
            // This block holds the lock while the state is read and the response is sent, so
            // sendCommand cannot flush this response before it is delivered.
            synchronized(this)
            {
                // Release tracker
                commandInProgress = false;
                
                // Update the state information on the interface
                if (setStateInfo)
                {
                    // getStateInfo sleeps 1 s, and sendCommand blocks on the lock for that time.
                    result[1] = getStateInfo(state);
                }
                else
                {
                    result[1] = null;    
                }                
                
                try
                {
                    if (hasExclusiveAccess)
                    {
                        // Access and blocking are restored only when the command asked for CLEAR.
                        // With KEEP, both stay in place until a later CLEAR or the cleanup after
                        // the loop.
                        if (CLEAR_EXCLUSIVE_ACCESS_AT_END == exclusiveAccess)
                        {
                            trk.setBlocking(blocking);
                            clearExclusiveAccess();
                        }                            
                    }                                    
                }
                catch(TrackerException tex)
                {
                    tex.printStackTrace();
                }

                // Send the response and notify the listener
                try
                {
                    response.send(result);  
                    if (null != listener)
                    {
                        listener.commandComplete();
                    }
                }
                catch (IOException ioe)
                {
                }
            }
        }
        
        // Clean up
        response.close();
        // Access kept by a final KEEP command is released here, and the saved blocking state is
        // restored.
        try
        {
            // Ensure exclusive access is taken out of the tracker
            if (hasExclusiveAccess)
            {
                trk.setBlocking(blocking);
                clearExclusiveAccess();
            }
        }
        catch(TrackerException tex)
        {
        }
    }
    
    
    /** 
     * Shuts down the thread.
     */
    public void shutdown()
    {
        // The flag must be set before the pipe is closed, so that the IOException this causes in
        // run() is treated as a shutdown rather than an error.
        this.shutdownFlag = true;
        command.close();
        // This aborts a running command up to 5 times, 1 s apart, so it waits about 5 s at most.
        // It then returns whether or not the command has finished.
        for(int i = 0; i < 5; i++)
        {
            if (commandInProgress)
            {
                trk.abort();
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException ie)
                {
                }
            }
            else
            {
                break;
            }
        }
    }
    

    /**
     * Adds a ThreadListener to be notified when a command is complete.
     * @param listener ThreadListener to notify, typically an 
     *  application-dependent wrapper class for the thread.
     * @throws TooManyListenersException If this thread already has a listener.
     */
    public void addThreadListener(ThreadListener listener)
        throws TooManyListenersException
    {
        // Only one listener is allowed; it must be removed before another is added.
        if (null != this.listener)
        {
            throw new TooManyListenersException();
        }
        
        this.listener = listener;    
    }
    
    
    /**
     * Removes the current ThreadListener.
     */
    public void removeThreadListener(ThreadListener listener)
    {
        // The listener is removed only when the exact same instance is passed. Any other argument
        // does nothing.
        if (listener == this.listener)
        {
            this.listener = null;
        }
    }
}
