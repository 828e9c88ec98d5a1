package smx.tracker.apps4xxx.healthchecks;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import smx.tracker.CommunicationException;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DeviceLockedException;
import smx.tracker.InterferometerOnly;
import smx.tracker.NoResponseException;
import smx.tracker.Status;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerAppCommandThread;
import smx.tracker.apps4xxx.utility.TrackerAppException;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.Assert;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.event.BusyListener;

/**
 * Worker thread that runs one preliminary check on start, then carries out health-check commands
 * one at a time until shutdown. Every result goes back as a three-slot array: slot 0 holds an
 * exception or null, slot 1 holds state info, and slot 2 holds the command's payload.
 */
class HealthChecksThread extends TrackerAppCommandThread implements Runnable {
	public static final int	 READ_ONE_TIME_DATA = 1;
	public static final int	 WRITE_ONE_TIME_DATA  = 2;
	public static final int	 READ_LASER_DATA  = 3;
	public static final int PSD_OPCHECK = 4;
	public static final int INTERFEROMETER_OPCHECK = 5;
	public static final int ADM_OPCHECK = 6;
	public static final int SHUTTER_CHECK = 7;
	public static final int STORE_TRACKER_STATE = 8;
	public static final int RESTORE_TRACKER_STATE = 9;
	
	
	private ResourceBundle res;
	
	/**
	 * Together with NUMBER_OF_FINE_CRS_RAW_VALS, this gives 2 x 3 = 6 fine and 6 coarse samples in
	 * the ADM repeatability check.
	 */
	private final int NUMBER_OF_BEAMINS=2;
	private final int NUMBER_OF_FINE_CRS_RAW_VALS =3;
	private final int ADMOP_WAIT_TIME =10000;
	private final int ADMOP_THREAD_WAIT_TIME = 100;
	private final double MIN_STDEV_ACCEPTANCE_FOR_FINE_RAW = 0.0003;
	private final double MIN_STDEV_ACCEPTANCE_FOR_CRS_RAW = 0.002;
	private final double REFERENCE_INTENSITY_THRESHOLD = 1.1;
	private final double MEASUREMENT_INTENSITY_THRESHOLD = 0.8;
	private final long ADM_MEASURE_TIME = 500000;

	
	HealthChecksThread(Tracker tracker,
								ThreadListener listener,
								BusyListener busyListener,
								ThreadListener completionListener, 
								JFrame frame) {
		super("HealthChecks", 
				tracker, 
				listener,
				busyListener,
				completionListener,
				frame);
		
		res = HealthChecks.res;
		
		thread = new Thread(this, "Health checks 4xxx Thread");
		// Daemon, so a thread still waiting for a command does not keep the JVM alive.
		thread.setDaemon(true);
	}


	public void run() {
		Object[] cmd;
		boolean admCapable;
		boolean admDisabled;
		boolean heneStatusOk;
		Object[] objArray;
		int status;
		boolean shutterOpen = false;
		Boolean[] bArray;
		// Static data tags required by all commands
		stateTag = new DataTag[2];
		stateTag[0] =  new DataTagUnsigned32("motor_state.int_output");
		stateTag[1] =  new DataTagUnsigned32("control_mode.int_output");
		
		// create response array, one element for null response and exception
		responseData = new Object[3];
		responseData[0] = null;
		responseData[1] = null;
		responseData[2] = null;
		
		// Remember the blocking mode, then set tracker to blocking mode
		oldBlockSetting = trk.getBlocking();
		admDisabled = false;
		try {
			
			try {
				// Any failure here is reported as a locked device, whatever its real cause.
				setExclusiveAccess();
			} catch (TrackerException trex) {
				// report the tracker as locked
				responseData[0] = new DeviceLockedException(" ");
				throw (TrackerException)responseData[0];
			}
			trk.setBlocking(true);
			try {
				trk.move(0.0, 0.0, 5.0, false);
			} catch (TrackerException trex) {
				trex.printStackTrace();
				// Only lock, communication and no-response failures end the preliminary check.
				// Other move errors are printed and the check carries on.
				if (  (trex instanceof DeviceLockedException) ||
						(trex instanceof CommunicationException) ||
						(trex instanceof NoResponseException) ) {
							responseData[0] = trex;
							throw trex;
						}
			}
			admCapable = trk.admCapable();
			// admDisabled is true only when the tracker is ADM capable and currently in
			// InterferometerOnly mode. Otherwise it stays false.
			if(admCapable) {
				if (trk.distanceMeasureMode() instanceof InterferometerOnly){
					admDisabled = true;
				}else{
					admDisabled = false;
				}
			}
			
			// get the state info
			DataTag[] psdStateTags = new DataTag[2];
			psdStateTags[0] = new DataTagDouble("tmr_dist.output");
			psdStateTags[1] =  new DataTagUnsigned16("hene_baseline_int.status"); 
			
			objArray = getStateInfo(psdStateTags);
			status = 0;
			// Slot 0 of the state info holds an exception when the read failed, and slot 1 holds
			// the status word.
			if(objArray[0] instanceof TrackerException) {
				// re-throw the exception
				P.rintln ("Re-throwing the Tracker Exception");
				throw( (TrackerException)objArray[0]);
				
			}			
			status = ((Integer)objArray[1]).intValue();
			
			// check the hene laser baseline status:
			// flag is set if the status is 0 or has bit 0x20 (hene baseline not set)
			if((status == 0) || ((status & 0x20) != 0)){
				heneStatusOk = true;
			} else {
				heneStatusOk = false;
			}
			responseData[1] = getStateInfo(stateTag);

			bArray = new Boolean[3];
			bArray[0] = new Boolean(admCapable);
			bArray[1] = new Boolean(heneStatusOk);
			bArray[2] = new Boolean(admDisabled);
			responseData[2] = bArray;
		} catch (TrackerException tex) {
			tex.printStackTrace();
			// The response is still sent below. Slot 0 then carries the exception, and slot 2 is
			// null when the failure came before it was filled.
			responseData[0] = tex;
		}


		// create and set a stateDataTags for later use by all the methods
		stateDataTags = new DataTag[3];
		stateDataTags[0] = new DataTagUnsigned32("target.int_output");
		stateDataTags[1] = new DataTagUnsigned32("control_mode.int_output");
		stateDataTags[2] = new DataTagUnsigned32("adm_meas_time.int_output");

	
		// send the response of the prelimnary check back to the app
		try {
			response.send(responseData);
			if (listener != null) 
				listener.commandComplete();
		} catch (IOException iex) {
			iex.printStackTrace();
		}
		// start listening for busy events
		listenForBusyEvents();
		while (!shutdown) {
			try {
				// wait for next command
				cmd = command.receive();
				commandCode = ((Integer)cmd[0]).intValue();
				
				// only shutter check (or self close) is allowed when shutter is not open
				if( commandCode != SHUTTER_CHECK && !shutterOpen) {
					Assert.isTrue( commandCode == STOP_APP,
					  "Trying to run health checks while shutter is closed!!" );
				}
				// create blank responseData; the command methods will fill it
				//  in with more meaningful data
				responseData = new Object[3];
				responseData[0] = null;
				responseData[1] = null;
				responseData[2] = null;

				switch(commandCode) {
				case	SHUTTER_CHECK: {
					shutterOpen = isShutterOpen();
					bArray = new Boolean[1];
					bArray[0] = new Boolean( shutterOpen);
					responseData[2] = bArray;
				}
				break;
				case	STORE_TRACKER_STATE: {
						// Access is taken before the state is stored, and the state is stored
						// before the custom settings are written, so RESTORE_TRACKER_STATE can
						// undo both.
						setExclusiveAccess();
						storeCurrentTrackerState();
						setTrackerInCustomState();
				}
				break;
				case	RESTORE_TRACKER_STATE: {
						restoreOldTrackerState();
						// release exclusive access again
						clearExclusiveAccess();
				}
				break;
					// self close
					case	STOP_APP:
					appIsSelfClosing = ((Boolean)cmd[1]).booleanValue();
					break;
					
					// run
					case	NULL_COMMAND:
					break;
					
					case	PSD_OPCHECK: {
						responseData[2] = doPSDOpChecks((DataTag[])cmd[1]);
					}
					break;
					case 	INTERFEROMETER_OPCHECK: {
						responseData[2] = doInterferometerChecks((DataTag[])cmd[1]);
					}
					break;
					case	ADM_OPCHECK: {
						responseData[2] = doADMRepeatabilityChecks();
					}
					break;
	
					
					case	READ_ONE_TIME_DATA :
					objArray = (Object[])cmd[1];	// tags
					responseData[2]  = readOneTimeData((DataTag[])objArray);
					break;
					
					case	WRITE_ONE_TIME_DATA:
					objArray = (Object[])cmd[1];	// tags
					
					writeOneTimeData((DataTag[])objArray, (Object[])cmd[2]);
					break;
					
					default:
					throw new TrackerException("Thread received unexpected command");
				}
				
			} catch(Exception ex) {
				handleException(ex);
			}
			// Sent after every command, including ones that threw.
			sendResponseToApp();
		}
		
		ignoreBusyEvents();
	}

    

	
	
	/**
	 * Sets the ADM measurement time to 500000 and then switches to interferometer-only distance
	 * measurement.
	 */
	private void setTrackerInCustomState() throws TrackerException {
		
		DataTag[] writeTags = new DataTag[1];
		writeTags[0] = new DataTagUnsigned32("adm_meas_time.int_output");
		
		Object[] writeValues = new Object[1];
		writeValues[0] = new Long(ADM_MEASURE_TIME);
	
		P.rintln("ADM meas time = "+String.valueOf(((Long)writeValues[0]).longValue()));
		writeOneTimeData(writeTags, writeValues);
	
		
		trk.changeDistanceMeasureMode(new InterferometerOnly());
	}

	
	/**
	 * Expects six objects, alternating a Double value and an Integer status for az, el and
	 * distance. Returns {distance, az, ze}, which is not the order they were read in.
	 */
	private double [] getRadAzZeData(Object[] responseObjects) throws TrackerAppException {
		int objectCount = 0;
		
		// measurement data
		double azData = Math.toRadians(Math.IEEEremainder(((Double) responseObjects[objectCount++]).doubleValue(),
				1296000d) / 3600d);
		int azStatus = ((Integer) responseObjects[objectCount++]).intValue();
		P.rintln("azStatus = "+String.valueOf(azStatus));
		
		double zeData = Math.toRadians(Math.IEEEremainder(((Double) responseObjects[objectCount++]).doubleValue(),
				1296000d) / 3600d);
		int zeStatus = ((Integer) responseObjects[objectCount++]).intValue();
		
		P.rintln("zeStatus = "+String.valueOf(zeStatus));
		
		double distData = ((Double) responseObjects[objectCount++]).doubleValue() / 1000000;
		int distStatus = ((Integer) responseObjects[objectCount++]).intValue();
		
		P.rintln("distStatus = "+String.valueOf(distStatus));
	
		// A non-zero status on any of the three values rejects the whole reading.
		if( (azStatus | zeStatus  | distStatus) != 0) {
			throw new TrackerAppException( res.getString("Measured_data_invalid"));
		}
		
		double[] retVal = new double[3];
		retVal[0] = distData;
		retVal[1] = azData;
		retVal[2] = zeData;
		return retVal;
	}
	
	/**
	 * Returns true when the PSD-derived value is 400 or more. The tracking state is put back to
	 * how it was on entry, even when a step throws.
	 */
	boolean doPSDScaleChecks() throws TrackerException {
		
		boolean retVal = false;
		
		// fixed distance of 1 metre
		int iniDstMtres = 1000;
		
		boolean initialTrackingState = trk.trackingOn();
		// switch tracking on
		if(!initialTrackingState) {
			trk.changeTrackingState(true);
		}
		Object[] resultObject;
		
		double[] measuredData;
		
		
		// data tags
		DataTag[] dataTags;
		try {
			// first determine the angle it needs to move through
			// Assume that the scale values are OK at this stage
			dataTags = new DataTag[6];
			dataTags[0] = new DataTagDouble("az.output");
			dataTags[1] =  new DataTagUnsigned16("az.status");
			dataTags[2] = new DataTagDouble("el.output");
			dataTags[3] = new DataTagUnsigned16("el.status");
			dataTags[4] = new DataTagDouble("dist.output");
			dataTags[5] = new DataTagUnsigned16("dist.status");
			// ************ read the az, el & distance
			resultObject = measureOneTimeFactoryBkndData(dataTags, 1000);
			measuredData =getRadAzZeData(resultObject);
			
			// stop tracking
			trk.changeTrackingState(false);
			// distance from the azimuth workpoint to the PSD
			dataTags = new DataTag[2];
			dataTags[0] = new DataTagDouble("quad_work_dist.output");
			dataTags[1] =  new DataTagDouble("zero_mir_dist.output");
			
			resultObject = readOneTimeData(dataTags);
			double backMirAzStageDist = ((Double)resultObject[0]).doubleValue();
			double foreMirAzStageDist	 = ((Double)resultObject[1]).doubleValue();
			double abcdPSDDist = backMirAzStageDist+foreMirAzStageDist;
			// this is the angle the tracker is going to move through.
			
			// use the current  ini dist. and  45 degrees as the ra/dec
			double absAzTgt = Math.atan((iniDstMtres* Math.cos(Math.toRadians(45.0)))/abcdPSDDist);
			double absElTgt = Math.atan((iniDstMtres* Math.sin(Math.toRadians(45.0)))/abcdPSDDist);
			
			// add measured offset angles to the target
			absAzTgt += measuredData[1];
			absElTgt += measuredData[2];
			
			// move to the target angles
			checkAndAbort();
			trk.command(("moveto "+ absAzTgt +" "+absElTgt +" "+measuredData[0]+" a c2"), ADMOP_WAIT_TIME);
			
			// read the four PSD's
			dataTags = new DataTag[5];
			dataTags[0] = new DataTagDouble("smr_scale_up.output");
			dataTags[1] =  new DataTagDouble("quad_a_up.output");
			dataTags[2] = new DataTagDouble("quad_b_up.output");
			dataTags[3] = new DataTagDouble("quad_c_up.output");
			dataTags[4] = new DataTagDouble("quad_d_up.output");
			
			// read the data
			checkAndAbort();
			resultObject = readOneTimeData(dataTags);
			double[] abcd = new double[4];
			abcd[0] = ((Double)resultObject[1]).doubleValue();
			abcd[1] = ((Double)resultObject[2]).doubleValue();
			abcd[2] = ((Double)resultObject[3]).doubleValue();
			abcd[3] = ((Double)resultObject[4]).doubleValue();
			
			System.out.println("A upstream = "+String.valueOf(abcd[0]));
			System.out.println("B upstream = "+String.valueOf(abcd[1]));
			System.out.println("C upstream = "+String.valueOf(abcd[2]));
			System.out.println("D upstream = "+String.valueOf(abcd[3]));
			
			double delAC = abcd[0]-abcd[2];
			double sumAC = abcd[0]+abcd[2];
			double delBD = abcd[1]-abcd[3];
			double sumBD = abcd[1]+abcd[3];
			checkAndAbort();
			
			// The normalised A-C and B-D differences are combined as a vector length, then scaled
			// by smr_scale_up.
			double absAngle = Math.sqrt( (delAC/sumAC * (delAC/sumAC)) +  (delBD/sumBD * (delBD/sumBD))) *((Double)resultObject[0]).doubleValue();
			System.out.println("computedDist = "+String.valueOf(absAngle));
			
			// see if the measured values fall in  the error band
			if( absAngle < 400) {
				retVal = false;
			} else {
				retVal = true;
			}
			
		}
		finally {
			trk.changeTrackingState(initialTrackingState);
		}
		return retVal;
	}

	/**
	 * Returns {PSD data read at the back mirror, Boolean scale check result}. The target type is
	 * restored even when the read or the scale check throws.
	 */
	Object[]  getBackMirrorPSDData(DataTag[] dataTags) throws TrackerException {
		Object[] resultObject;
		
		// move to the  back mirror
		aimToBackMirror();
		
		boolean scaleOk = false;
		try {
			checkAndAbort();
			resultObject = readOneTimeData(dataTags);
			checkAndAbort();
			scaleOk = doPSDScaleChecks();
		} finally {
			restoreTargetType();
		}
		
		// return the PSD data and the scale check result
		Object[] retObj = new Object[2];
		retObj[0] =  resultObject;
		retObj[1] = new Boolean(scaleOk);
		
		return retObj;
	}
	
	/**
	 * Returns {requested data, tracker status history}.
	 */
	Object[] doInterferometerChecks(DataTag[]  dataTags) throws TrackerException {
		Object[] resultObject;
		// Read the requested data
		resultObject =  readOneTimeData(dataTags);
		
		// read the status history
		Status[] sts;
		sts = trk.statusHistory();
		Object[] retObj = new Object[2];
		retObj[0] =  resultObject;
		retObj[1] = sts;
		
		return retObj;
	}

	/**
	 * Returns {PSD data at the home position, PSD data at the back mirror, Boolean scale check
	 * result}.
	 */
	Object[] doPSDOpChecks(DataTag[]  dataTags) throws TrackerException {
		Object[] objArray;
		Object[] resultObject;
		
		// go to raw az and el
		
		trk.move(0.0, 0.0, 5.0, false);
		// read the PSD data
		resultObject = readOneTimeData(dataTags);
		
		// go to the back mirror
		
		objArray = getBackMirrorPSDData(dataTags);
		
		Object[] retObj = new Object[3];
		retObj[0] =  resultObject;
		retObj[1] = objArray[0];	// back mirror PSD data
		retObj[2] = objArray[1];	// back mirros scale check result
		
		return retObj;	
	}
	
	
	
	/**
	 * Returns a one-element {false} array when adm_crs_scale_std is zero. Otherwise it returns
	 * four flags: {true, reference intensity pass, measurement intensity pass, repeatability
	 * pass}. The tracking state and the target type are put back even when a step throws.
	 */
	Boolean[] doADMRepeatabilityChecks() throws TrackerException {
		boolean refPass = false;
		boolean mesPass = false;
		boolean admPass = false;
		
		
		DataTag[] dataTags = new DataTag[1];
		dataTags[0] = new DataTagDouble("adm_crs_scale_std.output");
		if(Math.abs(((Double) trk.readOneTimeData(dataTags)[0]).doubleValue()) < 1.0E-14) {
			// adm_crs_scale_std is zero: report failure
			Boolean[] bErrorArray =new Boolean[1];
			bErrorArray[0] =new Boolean(false);
			return bErrorArray;
		} 
		// first go to the back mirror
		aimToBackMirror();
		
		boolean initialTrackingState = trk.trackingOn();
		
		try {
			trk.changeTrackingState(false);
			
			
			Object[] resultArray;
			
			// First do the reference intensity
			trk.command("admop refint",ADMOP_WAIT_TIME);
			dataTags = new DataTag[1];
			dataTags[0] = new DataTagDouble("adm_ref_intensity.output");
			XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
			resultArray = trk.readOneTimeData(dataTags);
			P.rintln("Ref intensity = "+String.valueOf(((Double)resultArray[0]).doubleValue()));
			// A reading at or below the threshold throws on purpose. This skips all later steps
			// and leaves the remaining flags false.
			if( ((Double)resultArray[0]).doubleValue() > REFERENCE_INTENSITY_THRESHOLD) {
				refPass = true;
			} else {
				throw new TrackerAppException("Dummy exception");
			}
			
			// check for any abortions
			checkAndAbort();
			// now go to the beam in
			trk.command("admop beamin", 15000);

            checkAndAbort();
			// now go to the measurement intensity
			trk.command("admop measint", ADMOP_WAIT_TIME);
			
			
			checkAndAbort();
			// read the intensity
			XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
	
			dataTags[0] = new DataTagDouble("adm_meas_intensity.output");
			
			resultArray =  trk.readOneTimeData(dataTags);
			P.rintln("Meas intensity = "+  String.valueOf(((Double)resultArray[0]).doubleValue()));
			if(((Double)resultArray[0]).doubleValue() > MEASUREMENT_INTENSITY_THRESHOLD) {
				mesPass = true;
			} else {
				throw new TrackerAppException("Dummy exception");
			}
			
			checkAndAbort();
			// take the readings for the fine and coarse raw data
			trk.command("admop fineraw", ADMOP_WAIT_TIME);
	
			checkAndAbort();
			// read the data
			XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
			DataTagDouble fineRawTag = new DataTagDouble("adm_last_fine_raw.output");
			DataTagDouble crsRawTag = new DataTagDouble("adm_last_crs_raw.output");
			
			// The single-slot tag array is reused, and only the tag in it is swapped before each
			// read.
			dataTags[0] = fineRawTag;
			resultArray =  trk.readOneTimeData(dataTags);
			double fineRawVal = ((Double)resultArray[0]).doubleValue();
			P.rintln("fine raw value = "+String.valueOf(fineRawVal));
		
			checkAndAbort();
			// now read the coarse raw value

			trk.command("admop coarseraw", ADMOP_WAIT_TIME);
			
			checkAndAbort();
			XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
			dataTags[0] = crsRawTag;
			resultArray =  trk.readOneTimeData(dataTags);
			double crsRawVal = ((Double)resultArray[0]).doubleValue();
			P.rintln("coarse raw value = "+String.valueOf(crsRawVal));
			

			// now do the fine and coarse raw readings 3 times per beam in
			double[][] difference = new double[2][NUMBER_OF_BEAMINS * NUMBER_OF_FINE_CRS_RAW_VALS];
			int diffCount = 0;
			
			checkAndAbort();
	
			for(int count = 0; count < NUMBER_OF_BEAMINS; count++) {
				checkAndAbort();
				trk.command("admop beamin", 15000);
							
				for(int count1 = 0; count1 < NUMBER_OF_FINE_CRS_RAW_VALS; count1++) {
					checkAndAbort();
					
					trk.command("admop fineraw", ADMOP_WAIT_TIME);
					
					dataTags[0] =  fineRawTag;
					checkAndAbort();
					XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
					resultArray =  trk.readOneTimeData(dataTags);
				
					// Each sample is stored as its difference from the first fine or coarse
					// reading taken above, so the spread is measured against that baseline.
					difference[0][diffCount] = fineRawVal - ((Double)resultArray[0]).doubleValue();
					P.rintln("fine raw # "+(count+1)+" is : "+difference[0][diffCount]);
		
					// crs raw

					checkAndAbort();
					trk.command("admop coarseraw",ADMOP_WAIT_TIME);

					dataTags[0] = crsRawTag;
					checkAndAbort();
					XTool.putToSleep(Thread.currentThread(),ADMOP_THREAD_WAIT_TIME);
					resultArray =  trk.readOneTimeData(dataTags);
					difference[1][diffCount] = crsRawVal - ((Double)resultArray[0]).doubleValue();
					P.rintln("crs raw # "+(count+1)+" is : "+difference[1][diffCount]);

					diffCount++;
				}
			}
			Assert.isTrue( (diffCount == ((NUMBER_OF_BEAMINS * NUMBER_OF_FINE_CRS_RAW_VALS))), "ADMOP failed");
			
			// see if all the readings are within the tolerable range
			
			// calculate the standard deviation
			double stdDeviation = XMath.getStandardDeviation(difference[0], diffCount);
			double crsStdDeviation = XMath.getStandardDeviation(difference[1], diffCount);
			P.rintln("\nfine raw std dev = "+String.valueOf(stdDeviation));
			P.rintln("\nCrs raw std dev = "+String.valueOf(crsStdDeviation));
			// Both spreads must be strictly below their limits: 0.0003 for fine and 0.002 for
			// coarse.
			if(	stdDeviation < MIN_STDEV_ACCEPTANCE_FOR_FINE_RAW && 
				crsStdDeviation < MIN_STDEV_ACCEPTANCE_FOR_CRS_RAW) {
				admPass = true;
			} else {
				admPass = false;
			}
			
		} catch(TrackerAppException taex) {
			// nothing to do !! 
			P.rintln("Aborting ADM checks half way through");
		} finally {
			trk.changeTrackingState(initialTrackingState);
			restoreTargetType();
		}

		
		Boolean[] bArray = new Boolean[4];
		bArray[0] = new Boolean(true);
		bArray[1] = new Boolean(refPass);
		bArray[2] = new Boolean(mesPass);
		bArray[3] = new Boolean(admPass);
		return bArray;
	}

	/**
	 * A shutter_state of 0 counts as closed, and any other value counts as open. On a closed
	 * shutter it tries the open command, waits 1 s and reads again. If the shutter is still closed
	 * it asks the user, and repeats the whole check each time OK is chosen, until the shutter
	 * opens or the user cancels.
	 */
	private boolean isShutterOpen() throws TrackerException {
		DataTag[]  dataTag = new DataTag[1];
		dataTag[0] = new DataTagUnsigned32("shutter_state.int_output");

		long val = ((Long)trk.readOneTimeData(dataTag)[0]).longValue();
		if( val == 0) {
			P.rintln("Trying to open the shutter");
			// try to open the shutter
			trk.command("shutter open", 20000);
			//wait for a while
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// ignore
			}
			if( ((Long)trk.readOneTimeData(dataTag)[0]).longValue() == 0) {
				// shutter didn't open but the command did not abort as well !!
				// tell the user to open the shutter by hand
				if( JOptionPane.showConfirmDialog(frame(), 
					res.getString("Please_open_shutter_and_hit_ok"),
					res.getString("Open_shutter"),
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					return isShutterOpen();
				} else {
					// user has not opened the shutter
					return false;
				}
			}
		

		}  
			return true;
	}
}
