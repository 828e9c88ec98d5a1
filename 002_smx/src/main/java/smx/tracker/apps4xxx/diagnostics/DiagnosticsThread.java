/*
 * Runs the diagnostics application's tracker work on its own thread. It first reads the tracker's
 * state under exclusive, blocking access and sends it as the first response. It then loops: it
 * receives a command array whose cmd[0] is an integer code, runs the matching tracker operation,
 * and sends responseData after every command. Slot 1 of responseData holds the state tags and slot
 * 2 holds the command's result. The flag and listener for the factory background measurement are
 * shared between the start, stop and shutdown paths. Tests that move the head record the current
 * position first and return to it in finally blocks.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import smx.tracker.ContinueTrigger;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DataTagUnsigned8;
import smx.tracker.DistanceMode;
import smx.tracker.Filter;
import smx.tracker.InterferometerOnly;
import smx.tracker.InterferometerSetByADM;
import smx.tracker.MeasureCfg;
import smx.tracker.MirrorTargetType;
import smx.tracker.StartTrigger;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerAppCommandThread;
import smx.tracker.apps4xxx.utility.TrackerAppException;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.event.BusyListener;
import smx.tracker.event.FactoryBkndMeasureDataListener;

class DiagnosticsThread extends TrackerAppCommandThread implements Runnable {
    /**
     * Command codes arrive in cmd[0] and are matched in run's switch. That switch compiles only if
     * none of these values equals the inherited STOP_APP or NULL_COMMAND.
     */
    public static final int HOME = 1;
    public static final int BACKSIGHT = 2;
    public static final int STOP_TEST = 3;
    public static final int DARK_LEVEL_CALIBRATION = 4;
    public static final int NO_TARGET_QUAD_TEST = 5;
    public static final int BACK_MIRROR_INTENSITY = 6;
    public static final int TURN_LASER_ON = 7;
    public static final int TURN_LASER_OFF = 8;
    public static final int START_FACTORY_BKND_MEASUREMENT = 9;
    public static final int STOP_FACTORY_BKND_MEASUREMENT = 10;
    public static final int START_BACKSIGHT_TEST = 11;
    private final double FACTORY_BKND_DATA_LISTENER_RATE = 0.5;
    /**
     * Sample rate passed to getOneMeasurement by the backsight, no-target quad and back mirror
     * tests.
     */
    private final int DEFAULT_SAMPLE_RATE = 2000;

    private final int SAMPLE_RATE_1000 = 1000;
    private final int SAMPLE_RATE_750 = 750;
  
    private final int QUICK_SAMPLE_RATE = 50;
    private final int VERY_QUICK_SAMPLE_RATE = 5;
    private final double SMR_DIA_STD = 0.0381;
    private final double SMR_DIA_7_8 = 0.022225;
    private final double SMR_DIA_1_2 = 0.0127;

    double tmrUncorrectedDist = 0.0;

    private ResourceBundle res;
    /**
     * Listener registered for the running background measurement. run also compares a stop
     * request's listener against this field by identity, so only the pane that started the
     * measurement can stop it.
     */
    private FactoryBkndMeasureDataListener factoryBkndDataListener;
    /**
     * Becomes true after a START command whose call did not throw, and becomes false after a
     * matching stop. It guards both starting twice and stopping when nothing runs.
     */
    boolean factoryBkndMeasurementInProgress = false;

    /**
     * The thread is created here but not started. Because it is a daemon, it does not keep the JVM
     * alive.
     */
    DiagnosticsThread(Tracker trk, ThreadListener appListener, BusyListener busyListener, ThreadListener busyNotifier, JFrame topFrame) {
        super("Diagnostics", trk, appListener, busyListener, busyNotifier, topFrame);
        res = Diagnostics.res;
        thread = new Thread(this, "Diagnostics Thread");
        thread.setDaemon(true);
    }

    /**
     * Reached from the STOP_APP (application disabled) command. It does nothing unless a factory
     * background measurement is marked in progress.
     */
    public void stopAppActivities() throws TrackerException {
        stopFactoryBkndMeasurement();
        factoryBkndMeasurementInProgress = false;
    }

    public void run() {
        Object[] cmd;

        // getStateInfo reads these two tags into responseData[1], both in the initial report and
        // for later state refreshes.
        stateTag = new DataTag[2];
        stateTag[0] = new DataTagUnsigned32("motor_state.int_output");
        stateTag[1] = new DataTagUnsigned32("control_mode.int_output");

        responseData = new Object[3];
        responseData[0] = null;
        responseData[1] = null;
        responseData[2] = null;
        // Saves the caller's blocking setting before it is forced on below.
        oldBlockSetting = trk.getBlocking();

        // gather the initial state for display
        try {
            // Takes exclusive access before switching to blocking, so each read below returns its
            // value before the next step runs.
            setExclusiveAccess();
            trk.setBlocking(true);
            responseData[1] = getStateInfo(stateTag);
            
            DataTag[] nextTagSet = new DataTag[2];
            nextTagSet[0] = new DataTagUnsigned32("laser.int_output");
            nextTagSet[1] = new DataTagUnsigned16("hene_baseline_int.status");
            Object[] newTagValues = readOneTimeData(nextTagSet);
            boolean isLaserOff = false;
            // A laser.int_output value of 0 means the laser is off; any other value means on.
            if (((Long)newTagValues[0]).longValue()==0) isLaserOff = true;
            boolean isBaseBandHealthy = false;
            // The 16-bit tag arrives as an Integer and the 32-bit laser tag as a Long, which is
            // why the two casts differ. For example, status 0x24 has bit 0x20 set and counts as
            // healthy, while 0x04 does not.
            int baseBandStatus = ((Integer)newTagValues[1]).intValue();
            // if the value is 0 or if bit 0x20 is set
            // consider the status to be OK
            if ((baseBandStatus==0) || ((baseBandStatus&0x20)!=0)) {
            	isBaseBandHealthy = true;
            }
            // wrap all those info as the "responseData" along with flags for whether a
            // factory background measurement is in progress and whether the distance
            // mode is interferometer set by ADM
            Object[] currentParameterValues = new Object[6];
            // flag for whether background measurement is in progress
            currentParameterValues[0] = new Boolean(trk.factoryBkndMeasureInProgress());
            
            // flag derived from the laser output state
            currentParameterValues[1] = new Boolean(isLaserOff);
            
            // flag for whether the baseband is healthy, which is defined as having 
            // 0 for active error flags or bit 0x20 in the returned value set
            currentParameterValues[2] = new Boolean(isBaseBandHealthy);
            
            // The eight selectors are read in one call, and the whole result array is stored as
            // slot 3.
            DataTag[] airTempInputSelectors = new DataTag[8];
            airTempInputSelectors[0] = new DataTagUnsigned8("air_temp_1.input_selector");
            airTempInputSelectors[1] = new DataTagUnsigned8("air_temp_2.input_selector");
            airTempInputSelectors[2] = new DataTagUnsigned8("air_temp_3.input_selector");
            airTempInputSelectors[3] = new DataTagUnsigned8("air_temp_4.input_selector");
            airTempInputSelectors[4] = new DataTagUnsigned8("air_temp_5.input_selector");
            airTempInputSelectors[5] = new DataTagUnsigned8("air_temp_6.input_selector");
            airTempInputSelectors[6] = new DataTagUnsigned8("air_temp_7.input_selector");
            airTempInputSelectors[7] = new DataTagUnsigned8("air_temp_8.input_selector");
            currentParameterValues[3] = readOneTimeData(airTempInputSelectors);
            
            // flag whether the tracker is ADM capable
            currentParameterValues[4] = new Boolean(trk.admCapable());
            // Slot 5 is true only when the current distance mode is an InterferometerSetByADM
            // instance.
            currentParameterValues[5] = (trk.distanceMeasureMode() instanceof InterferometerSetByADM)?
            							new Boolean(true):new Boolean(false);
            
            responseData[2] = currentParameterValues;
            clearExclusiveAccess();
        } catch (TrackerException e) {
            responseData[0] = e;
        }
        // The initial report is sent even when gathering failed, with the exception in slot 0. A
        // failed send is ignored so the thread still enters the command loop, but commandComplete
        // is skipped in that case.
        try {
            response.send(responseData);
            if (listener!=null)
		listener.commandComplete();
        } catch (IOException ie) {
            ;
        }
		
        // Busy listening starts before the loop, and ignoreBusyEvents undoes it once shutdown ends
        // the loop.
        listenForBusyEvents();

        while (!shutdown) {
            try {
                cmd = command.receive();
                commandCode = ((Integer)cmd[0]).intValue();
                // A fresh array is used for each command, so a result from the previous command is
                // never resent.
                responseData = new Object[3];
                responseData[0] = null;
                responseData[1] = null;
                responseData[2] = null;
                switch (commandCode) {
                case STOP_APP: // application disabled
                    stopAppActivities();
                    // For STOP_APP, cmd[1] is a Boolean telling whether the application is closing
                    // itself.
                    appIsSelfClosing = ((Boolean)cmd[1]).booleanValue();
                    break;
                case NULL_COMMAND: // no command
                    break;
                case HOME:
	            trk.home(trk.backsightOrientation());
                    break;
                case DARK_LEVEL_CALIBRATION:
                    doDarkLevelCalibration();
                    break;
                case NO_TARGET_QUAD_TEST:
                    responseData[2] = getNoTargetQuadData((DataTag[])cmd[1]);
                    break;
                case BACK_MIRROR_INTENSITY:
                    responseData[2] = getBackMirrorIntensity((DataTag[])cmd[1]);
                    break;
                case TURN_LASER_ON:
                    turnLaserOn();
                    break;
                case TURN_LASER_OFF:
                    turnLaserOff();
                    break;
                case START_FACTORY_BKND_MEASUREMENT:
                    // cmd[1] is the argument array unpacked by startFactoryBkndMeasurement. If a
                    // measurement already runs, start returns early and the flag is already true.
                    // If start throws, this line is skipped and the flag keeps its old value.
                    startFactoryBkndMeasurement((Object[])cmd[1]);
                    factoryBkndMeasurementInProgress = true;
                    break;
                case STOP_FACTORY_BKND_MEASUREMENT:
                    // cmd[1] is the stopping pane's listener. A pane whose start was ignored
                    // because another pane's measurement runs must not stop that one.
                    if (cmd[1] != factoryBkndDataListener) break;
                    stopFactoryBkndMeasurement();
                    factoryBkndMeasurementInProgress = false;
                    break;
                case START_BACKSIGHT_TEST:
                    // cmd[1] is an Integer test type: 1 selects interferometer set by ADM, 0
                    // selects interferometer only, and any other value keeps the current mode.
                    responseData[2] = startBacksightTest(((Integer)cmd[1]).intValue());
                    break;
                default:
		            throw new TrackerException("Thread received unexpected command");
                }
            } catch(Exception e) {
                // Every exception, including the default branch's, goes to handleException, and a
                // response is still sent after every command.
                handleException(e);
            }
            sendResponseToApp();
        }
        ignoreBusyEvents();
    }

    /**
     * Copies each element into a typed array; an element that is not a DataTag throws
     * ClassCastException. An empty array yields zero tags.
     */
    private DataTag[] createDataTagArrayFromObjectArray(Object[] data) {
        int total = data.length;
        P.rintln("Total # of tags = "+total);
        DataTag[] tags = new DataTag[total];
        for (int i=0; i<total; i++) {
            tags[i] = (DataTag)data[i];
        }
        return tags;
    }

    /**
     * args layout: [0] data listener, [1] Object[] of tags, [2] Integer sample rate, [3] Filter,
     * [4] StartTrigger, [5] ContinueTrigger. The listener field is assigned before the tracker
     * calls, whether or not they succeed.
     */
    private void startFactoryBkndMeasurement(Object[] args) throws TrackerException {
        // avoid being able to create a new measurement if one is already in progress
        if (factoryBkndMeasurementInProgress) return;
        factoryBkndDataListener = (FactoryBkndMeasureDataListener)args[0];
        DataTag[] tags = createDataTagArrayFromObjectArray((Object[])args[1]);
        int sampleRate = ((Integer)args[2]).intValue();
        Filter samplingFilter = (Filter)args[3];
        StartTrigger startTrigger = (StartTrigger)args[4];
        ContinueTrigger continueTrigger = (ContinueTrigger)args[5];
        try {
            // The listener is added only after startFactoryBkndMeasure returns. Any
            // TrackerException from these three calls is replaced by a TrackerAppException
            // carrying the localized message.
            trk.setFactoryBkndMeasureBlocking(true);
            trk.startFactoryBkndMeasure(new MeasureCfg(sampleRate, samplingFilter, startTrigger, continueTrigger), tags);
            trk.addFactoryBkndMeasureDataListener(factoryBkndDataListener);
        } catch (TrackerException te) {
            throw new TrackerAppException(res.getString("Failed_to_start_factory_bknd_measurement"));
        }
        P.rintln("Submitted the factory bknd measurement command succesfully");
    }

    private void stopFactoryBkndMeasurement() throws TrackerException {
        // avoid trying to stop the measurement if one is not running
        if (!factoryBkndMeasurementInProgress) return;
        // Removes the listener before stopping, which ends delivery of samples to the pane.
        trk.removeFactoryBkndMeasureDataListener(factoryBkndDataListener);
        trk.stopFactoryBkndMeasure();
    }

    /**
     * Returns seven values. Slots 0 to 2 are the first three measurement values in the current
     * sight. Slots 3 to 6 are the first four values after toggling to the other sight. The head is
     * toggled back afterwards, and the finally block restores the original distance mode even when
     * a step throws.
     */
    private double[] startBacksightTest(int testType) throws TrackerException {
    	double[] initialMeasureData;
    	// set the distance measurement mode based on the test type
    	DistanceMode currentDistMode = trk.distanceMeasureMode();
    	if (testType==1) {
            trk.changeDistanceMeasureMode(new InterferometerSetByADM());
    	} else if (testType==0){
            trk.changeDistanceMeasureMode(new InterferometerOnly());
    	}
		double[] measurement = new double[7];
    	try {
			// measure from the current sight
			initialMeasureData = getOneMeasurement(DEFAULT_SAMPLE_RATE);
	        checkAndAbort();
	        measurement[0] = initialMeasureData[0];
	        measurement[1] = initialMeasureData[1];
	        measurement[2] = initialMeasureData[2];
			trk.toggleSightOrientation();
	        checkAndAbort();
	        initialMeasureData = getOneMeasurement(DEFAULT_SAMPLE_RATE);
	        checkAndAbort();
	        measurement[3] = initialMeasureData[0];
	        measurement[4] = initialMeasureData[1];
	        measurement[5] = initialMeasureData[2];
	        measurement[6] = initialMeasureData[3];
	        // now move back to the previous sight
	        trk.toggleSightOrientation();
    	} finally {
        	// set the distance mode back
        	trk.changeDistanceMeasureMode(currentDistMode);	
    	}

        return measurement;
    }

    void doDarkLevelCalibration() throws TrackerException {
		// calibrate
		trk.command("calibrate darklev", 10000);
    }

    /**
     * Records the current position first. If that measurement throws TrackerAppException, the test
     * still runs but skips the return move. It then moves to a fixed position, reads the given
     * tags there, and moves back in finally.
     */
    Object[] getNoTargetQuadData(DataTag[] tags) throws TrackerException {
        Object[] result = null;
        double[] firstMeasureData = null;
        boolean firstMeasured = true;
        try {
			firstMeasureData	= getOneMeasurement(DEFAULT_SAMPLE_RATE);
        } catch (TrackerAppException ae) {
			firstMeasured = false;
		}
        // Runs before the first move, so an abort here needs no return move.
        checkAndAbort();
        try {
			// first move out to a fixed position
			trk.move(0.01746, 0.01746, 1.0, false);
			checkAndAbort();
            result = readOneTimeData(tags);
        } finally {
            if (firstMeasured) {
                // move back to the original SSI
                trk.move(firstMeasureData[1], firstMeasureData[2], firstMeasureData[0], false);
            }
        }
        return result;
    }

    /**
     * Follows the same record, act and return pattern as the quad test. It switches to a mirror
     * target, moves to zero, searches, and reads the tags. In finally, the old target type is
     * restored before the return move.
     */
    Object[] getBackMirrorIntensity(DataTag[] tags) throws TrackerException {
		Object[] result = null;
        double[] firstMeasureData = null;
		boolean firstMeasured = true;
		try {
			firstMeasureData	= getOneMeasurement(DEFAULT_SAMPLE_RATE);
		} catch (TrackerAppException ae) {
			firstMeasured = false;
		}
		checkAndAbort();
		//first get the old target type
		TargetType oldType = null;
		boolean isChanged = false;
        // The target type is changed before the try, so if changeTargetType throws, the finally
        // that restores it never runs and there is nothing to undo.
        oldType = trk.targetType();
        trk.changeTargetType(new MirrorTargetType());
        isChanged = true;
		try {
			checkAndAbort();
			// move to zero
			trk.command("moveto zero", 10000);
			checkAndAbort();
			// Searches around the zero position for the back mirror before the intensity tags are
			// read.
			trk.search(0.02);
			checkAndAbort();
            result = readOneTimeData(tags);
        } finally {
            if (isChanged) {
				trk.changeTargetType(oldType);
            }
            if (firstMeasured)
                // move back to the original SSI
                trk.move(firstMeasureData[1], firstMeasureData[2], firstMeasureData[0], false);
        }
		return result;
    }

	/**
	 * Sends the raw laser command with the same timeout argument used by the calibration and
	 * moveto commands. The reported laser state comes from the laser.int_output tag read at start.
	 */
	void turnLaserOn() throws TrackerException {
        trk.command("laser on", 10000);
	}
	
	void turnLaserOff()  throws TrackerException {
		trk.command("laser off", 10000);
	}
}
