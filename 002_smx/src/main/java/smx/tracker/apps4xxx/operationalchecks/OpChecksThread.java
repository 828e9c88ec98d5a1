/*
 * Runs a daemon worker thread that carries out tracker operations for the operational checks
 * application and reports each result back. On start, run() takes exclusive access, forces
 * blocking mode, reads TMR, HeNe baseline, ADM and external temperature data plus motor and
 * control state, stores the tracker state and sends this as the first response. It then loops
 * until shutdown, receiving integer-coded commands, dispatching each to the tracker or a private
 * helper, and sending a three-slot response after each one. Factory background measurement state
 * is held in two fields shared by the start and stop helpers, so repeated starts or stops do
 * nothing.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.ExtTempType;
import smx.tracker.InterferometerOnly;
import smx.tracker.InterferometerSetByADM;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.NullStartTrigger;
import smx.tracker.SMRTargetType;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ClosureMath;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerAppCommandThread;
import smx.tracker.apps4xxx.utility.TrackerAppException;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.Assert;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.event.BusyListener;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;

/**
 * The int constants are the command codes expected in params[0] of each received command; STOP_APP
 * and NULL_COMMAND come from the base class.
 */
class OpChecksThread extends TrackerAppCommandThread implements Runnable{
	public static final int HOME					= 1;
	public static final int BACKSIGHT				= 2;
	public static final int TRACKING				= 3;
	public static final int MOTORS					= 4;
	public static final int INITIALIZE				= 5;
	public static final int MEASURE					= 6;
	public static final int START_FACTORY_BKND_MEASUREMENT	= 7;
	public static final int STOP_FACTORY_BKND_MEASUREMENT	= 8;

	public static final int START_CLOSURE_REPEAT_TEST		= 9;
	public static final int START_STATIC_REPEAT_TEST		= 10;
	public static final int START_DYNAMIC_REPEAT_TEST		= 11;
	public static final int START_BACKSIGHT_TEST			= 12;
	public static final int STOP_TEST						= 13;
	public static final int START_ADM_TEST			= 14;
	public static final int ADM_TEST_MEASURE			= 15;
	public static final int STOP_ADM_TEST			= 16;
	public static final int READ_ONE_TIME_DATA		= 17;
	public static final int WRITE_ONE_TIME_DATA		= 18;
	public static final int START_FACTORY_BKND_LASER_MEASUREMENT	= 19;
	public static final int STOP_FACTORY_BKND_LASER_MEASUREMENT	= 20;
	public static final int ENABLE_ADM	= 21;
	public static final int DISABLE_ADM	= 22;

	private ResourceBundle res;
	
	private static final int REPEATABILITY_STUDY_SAMPLE_SIZE = 1;
	private static final int BACKSIGHT_REPEATABILITY_STUDY_SAMPLE_SIZE = 1; 

	private boolean badmCapable;

	/**
	 * Interval passed to IntervalTrigger for factory background measurement, so data is delivered
	 * every 0.25.
	 */
	private final double FACTORY_BKND_DATA_LISTENER_RATE = 0.250;

	private final int DEFAULT_SAMPLE_RATE		= 2000;
	private final int SAMPLE_RATE_1000			= 1000;
	private final int SAMPLE_RATE_750			= 750;
	private final int QUICK_SAMPLE_RATE			= 50;

	private final int VERY_QUICK_SAMPLE_RATE	= 5;
	
	/**
	 * SMR diameters in metres (0.0381 m is 1.5 in, 0.022225 m is 7/8 in, 0.0127 m is 1/2 in),
	 * matched against the target diameter in startADMTest to a tolerance of 1e-14.
	 */
	private final double SMR_DIA_STD	= 0.0381;
	private final double SMR_DIA_7_8	= 0.022225;
	private final double SMR_DIA_1_2	= 0.0127;
	
	/**
	 * Filled once at the start of run() from the raw tmr_dist tag divided by 1,000,000.
	 */
	double tmrUncorrectedDist = 0.0;
	
	//factory bknd measurement;
	FactoryBkndMeasureDataListener factoryBkndDataListener;
	/**
	 * Guard shared by the factory background start and stop helpers; it is set only after the
	 * measurement and listener are both in place.
	 */
	boolean factoryBkndMeasurementInProgress = false;

	/**
	 * Creates the worker thread but does not start it; as a daemon it will not keep the JVM alive.
	 * OperationalChecks.res must already be set, because it is copied here.
	 */
	OpChecksThread(Tracker									trk,
                            ThreadListener								listener,
                            BusyListener								busyListener,
                            ThreadListener								completionListener,
                            JFrame										frame){
		super("OperationalChecks",
                        trk, listener, busyListener, completionListener, frame);
		this.res = OperationalChecks.res;
		thread = new Thread(this, "OpChecks Thread");
		thread.setDaemon(true);
	}

	/**
	 * stopTest(null) skips listener removal but still calls stopMeasurePoint; the factory
	 * background stop returns at once if none is running.
	 */
	public void stopAppActivities() throws TrackerException {
		// stop test if one is running
		stopTest(null);

		//stop factory bknd measurement if one is running
		stopFactoryBkndMeasurementForTargetPos();
	}

	public void run() {
		Object[] params = null;

		// Initialize the data tag array used for getting motor and control state
		stateTag = new DataTag[2];
		stateTag[0] = new DataTagUnsigned32("motor_state.int_output");
		stateTag[1] = new DataTagUnsigned32("control_mode.int_output");
		responseData = new Object[3];
		responseData[0] = null;
		responseData[1] = null;
		responseData[2] = null;

		DataTag	taglist[];
		Object[] tagData;

		// Records the blocking setting before it is forced to true below.
		oldBlockSetting = trk.getBlocking();
		try {
			setExclusiveAccess();
			trk.setBlocking(true);
			badmCapable = trk.admCapable();

			// create and initialize the one-time data tag list to be read
			// the tags to be read are:
			// TMR distance and the HeNe baseline int value and status
			taglist = new DataTag[3];
			taglist[0] = new DataTagDouble("tmr_dist.output");
			taglist[1] = new DataTagDouble("hene_baseline_int.output");
			taglist[2] = new DataTagUnsigned16("hene_baseline_int.status");
			tagData = getStateInfo(taglist);
			// Example: a raw tag value of 2,000,000.0 gives 2.0.
			tmrUncorrectedDist = ((Double)tagData[0]).doubleValue()/1000000;
			int iHeneBaselineIntStatus = ((Integer)tagData[2]).intValue();
			responseData[1] = getStateInfo(stateTag);
			boolean factoryBkndMeasInProgress = trk.factoryBkndMeasureInProgress();
			// Layout: [0] factory background measurement running, [1] ADM capable, [2] ADM used
			// for correction, [3] raw HeNe baseline int value, [4] baseline enabled, [5]
			// ClosureMath bound to the tracker, [6] external temperature info.
			Object[] applicationObjects = new Object[7];
			applicationObjects[0] = new Boolean(factoryBkndMeasInProgress);
			applicationObjects[1] = new Boolean(badmCapable);
			// ADM correction counts as on only when the current distance mode is an
			// InterferometerSetByADM.
			boolean admUsedForCorrection = trk.distanceMeasureMode() instanceof InterferometerSetByADM;
			applicationObjects[2] = admUsedForCorrection ? new Boolean(true): new Boolean(false);
			applicationObjects[3] = tagData[1];
			// A status of 0 means enabled; the Boolean from the ternary is unboxed into the
			// primitive.
			boolean heneBaselineIntEnabled = iHeneBaselineIntStatus == 0 ? new Boolean(true): new Boolean(false);
			applicationObjects[4] = heneBaselineIntEnabled;
			applicationObjects[5] = new ClosureMath(trk);
			applicationObjects[6] = getExternalTemperatureInfo();
			responseData[2] = applicationObjects;

			// now store the current state of the tracker
			storeCurrentTrackerState();

		} catch (TrackerException te) {
			// Any failure above leaves the later slots as they were (slot 1 or 2 may stay null),
			// and the exception travels in slot 0 of the same response.
			responseData[0] = te;
		}
		try {
			// The first response is sent whether or not initialization failed; an IOException
			// while sending is ignored.
			response.send(responseData);
			if (listener != null)
				listener.commandComplete();
		} catch (IOException ie) {
		}

		// listen for BUSY events from the tracker.
		listenForBusyEvents();

		while (!shutdown) {
			try {
				params = command.receive();
				commandCode = ((Integer) params[0]).intValue();

				// A fresh array for each command, so a payload from an earlier command is never
				// sent again.
				responseData = new Object[3];
				responseData[0] = null;
				responseData[1] = null;
                                responseData[2] = null;
                                
				switch(commandCode) {
					case HOME:
						// Homes using the tracker's current backsight orientation, so the sight
						// mode is not changed.
						trk.home(trk.backsightOrientation());
						break;
					case BACKSIGHT:
						trk.toggleSightOrientation();
						break;
					case TRACKING:
						// Tracking and motors are toggled from their current state, so sending the
						// same command twice restores the original state.
						trk.changeTrackingState(!trk.trackingOn());
						break;
					case MOTORS:
						trk.changeMotorState(!trk.motorsOn());
						break;
					case INITIALIZE:
						trk.initialize();
						break;
					case MEASURE:
						responseData[2] = getOneMeasurement(DEFAULT_SAMPLE_RATE);
						break;
					case START_FACTORY_BKND_MEASUREMENT:
						startFactoryBkndMeasurementForTargetPos((FactoryBkndMeasureDataListener)params[1]);
						break;
					case STOP_FACTORY_BKND_MEASUREMENT:
						stopFactoryBkndMeasurementForTargetPos();
						break;
					case START_STATIC_REPEAT_TEST:
						startStaticRepeatTest((MeasureDataListener)params[1], ((Double)params[2]).doubleValue());
						break;
					// Takes a single measurement, exactly as MEASURE does.
					case START_DYNAMIC_REPEAT_TEST:
						responseData[2] = getOneMeasurement(DEFAULT_SAMPLE_RATE);
						break;
					case START_BACKSIGHT_TEST:
						responseData[2] = startBacksightTest(DEFAULT_SAMPLE_RATE);
						break;
					case STOP_TEST:
						// params[1] may be null, in which case only the measurement is stopped.
						stopTest((MeasureDataListener)params[1]);
						break;
					case START_ADM_TEST:
						startADMTest();
						break;
					case ADM_TEST_MEASURE:
						// params[1] carries the sample rate used for both measurements of the ADM
						// check.
						responseData[2] = calculateADMAccuracy(((Integer)params[1]).intValue());
						break;
					case READ_ONE_TIME_DATA:
						responseData[2] = readOneTimeData((DataTag[])params[1]);
						break;
					case WRITE_ONE_TIME_DATA:
						writeOneTimeData((DataTag[])params[1], (Object[])params[2]);
						break;
					case ENABLE_ADM:
						// On failure the TrackerException is replaced by a TrackerAppException
						// holding a localized message; the original exception is not passed on.
						try {
							trk.changeDistanceMeasureMode(new InterferometerSetByADM());
						} catch (TrackerException te) {
							throw new TrackerAppException(res.getString("Failed_enable_adm"));
						}

						break;
					case DISABLE_ADM:
						try {
							trk.changeDistanceMeasureMode(new InterferometerOnly());
						} catch (TrackerException te) {
							throw new TrackerAppException(res.getString("Failed_disable_adm"));
						}
						break;
					case STOP_APP: // application is shutting down
						stopAppActivities();
						// params[1] tells whether the application is closing itself.
						appIsSelfClosing = ((Boolean)params[1]).booleanValue();
						break;
					case NULL_COMMAND: // skip these commands.
					case START_CLOSURE_REPEAT_TEST: // skip these commands.
					case STOP_ADM_TEST: // skip these commands.
						break; // skip these commands.
					default:
						// Unknown codes become a TrackerException, which is handled by the catch
						// below like any other failure.
						throw new TrackerException("Thread received unexpected command");
				}
			} catch (Exception e) {
				// Any exception, including the TrackerAppExceptions above, goes to handleException
				// and the loop carries on; a response is still sent for the command.
				handleException(e);
			}
			// send the tracker state data back to the application
			sendResponseToApp();
		}

		// stop receiving BUSY events from the tracker.
		ignoreBusyEvents();
	}

	/**
	 * Returns two slots: [0] the values read for the sixteen temperature tags, in output/status
	 * pairs for inputs 1 to 8, and [1] the sensor type of each of the numProbes sensors. With zero
	 * probes, slot 1 is an empty array.
	 */
	private Object[] getExternalTemperatureInfo() throws TrackerException{
		int numProbes = trk.numExternalTempSensors();
		// Sixteen tags for eight inputs are always written here, whatever numProbes is.
		DataTag taglist[] = new DataTag[16];
		int n = 0;
		taglist[n++] = new DataTagDouble("temp_input_1.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_1.status");
		taglist[n++] = new DataTagDouble("temp_input_2.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_2.status");
		taglist[n++] = new DataTagDouble("temp_input_3.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_3.status");
		taglist[n++] = new DataTagDouble("temp_input_4.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_4.status");
		taglist[n++] = new DataTagDouble("temp_input_5.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_5.status");
		taglist[n++] = new DataTagDouble("temp_input_6.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_6.status");
		taglist[n++] = new DataTagDouble("temp_input_7.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_7.status");
		taglist[n++] = new DataTagDouble("temp_input_8.output");
		taglist[n++] = new DataTagUnsigned16("temp_input_8.status");
		ExtTempType[] tpObjs = new ExtTempType[numProbes];
		Object[] retObjects = new Object[2];

		retObjects[0] = readOneTimeData(taglist);
		for (int i=0; i<numProbes; i++){
			tpObjs[i] = trk.externalTempType(i+1);//sensor numbering starts at 1.
		}
		retObjects[1] = tpObjs;
		return retObjects;
	}

	/**
	 * The parameter shadows the field of the same name; it is copied into the field below so that
	 * stop can remove the same listener.
	 */
	private void startFactoryBkndMeasurementForTargetPos(	FactoryBkndMeasureDataListener factoryBkndDataListener)
																						throws TrackerException{
		if (factoryBkndMeasurementInProgress){
			return;
		}

		DataTag[]	dataTags;
		int			n;

		// set blocking flag in tracker - should be blocking during delays.
		trk.setFactoryBkndMeasureBlocking(true);

		// create the list of data tags to request measurements for
		// n has to be the size of the dataTags array (19 now);
		int n_=19;
		// Must equal the number of tags added below; the Assert after the list checks the count.
		dataTags = new DataTag[n_];
		n = 0;
		dataTags[n++] = new DataTagDouble("az_corrected.output");
		dataTags[n++] = new DataTagUnsigned16("az_corrected.status");
		dataTags[n++] = new DataTagDouble("el_corrected.output");
		dataTags[n++] = new DataTagUnsigned16("el_corrected.status");
		dataTags[n++] = new DataTagDouble("dist_corrected.output");
		dataTags[n++] = new DataTagUnsigned16("dist_corrected.status");
		dataTags[n++] = new DataTagDouble("dist.output");

		dataTags[n++] = new DataTagUnsigned32("target.int_output");
		dataTags[n++] = new DataTagUnsigned32("fb_sight_mode.int_output");
		dataTags[n++] = new DataTagDouble("quad_a_up.output");
		dataTags[n++] = new DataTagDouble("quad_b_up.output");
		dataTags[n++] = new DataTagDouble("quad_c_up.output");
		dataTags[n++] = new DataTagDouble("quad_d_up.output");

		dataTags[n++] = new DataTagUnsigned16("ambient_temp.status");
		dataTags[n++] = new DataTagDouble("ambient_temp.output");
		dataTags[n++] = new DataTagUnsigned16("air_pressure.status");
		dataTags[n++] = new DataTagDouble("air_pressure.output");
		dataTags[n++] = new DataTagUnsigned16("humidity.status");
		dataTags[n++] = new DataTagDouble("humidity.output");
		
		Assert.isTrue(n==n_, "mismatch with the dataTags array in FactoryBkndMeasurement in" +
				" OpChecksThread");
		// start sending data at 250ms rate
		trk.startFactoryBkndMeasure(new MeasureCfg(VERY_QUICK_SAMPLE_RATE,
												new AverageFilter(),
												new NullStartTrigger(),
												new IntervalTrigger(FACTORY_BKND_DATA_LISTENER_RATE)),
												dataTags);
		P.rintln("\tStarted factory bknd measurements");

		// Stored before the listener is registered; it is the only reference the stop helper has
		// to remove it.
		this.factoryBkndDataListener = factoryBkndDataListener;
		trk.addFactoryBkndMeasureDataListener(factoryBkndDataListener);

		// Set last, so if any tracker call above throws, the flag stays false and a later start
		// tries again.
		factoryBkndMeasurementInProgress = true;
	}

	/**
	 * Removes the listener before stopping the measurement; nothing happens when no factory
	 * background measurement was started.
	 */
	private void stopFactoryBkndMeasurementForTargetPos() throws TrackerException{
		if (!factoryBkndMeasurementInProgress){
			return;
		}
		trk.removeFactoryBkndMeasureDataListener(factoryBkndDataListener);
		trk.stopFactoryBkndMeasure();
		P.rintln("\tStopped factory bknd measurements");
		factoryBkndMeasurementInProgress = false;
	}

	/**
	 * Repeats point measurements at DEFAULT_SAMPLE_RATE, averaged, with no start trigger, every
	 * period; the listener is attached only after the measurement has started.
	 */
	private void startStaticRepeatTest(MeasureDataListener staticRepeatTestListener, double period) throws TrackerException{
		trk.startMeasurePoint(new MeasureCfg(DEFAULT_SAMPLE_RATE, new AverageFilter(), new NullStartTrigger(), new IntervalTrigger(period)));
		trk.addMeasureDataListener(staticRepeatTestListener);
	}

	/**
	 * stopMeasurePoint is called every time, even when the listener is null.
	 */
	private void stopTest(MeasureDataListener staticRepeatTestListener) throws TrackerException{
		if(staticRepeatTestListener != null) {
			trk.removeMeasureDataListener(staticRepeatTestListener);
		}
		trk.stopMeasurePoint();
	}
	
	/**
	 * Only SMR targets of one of the three known diameters are accepted; any other target, or any
	 * other diameter, raises a TrackerAppException. checkAndAbort is called between the tracker
	 * steps.
	 */
	private void startADMTest() throws TrackerException{
		TargetType targetType = trk.targetType();
		checkAndAbort();
		DataTag[] taglist = new DataTag[1];

		if (targetType instanceof SMRTargetType) {
			double smrDiameter = ((SMRTargetType)targetType).getDiameter();
			// Example: a diameter of 0.0381 selects the std scale tag; 0.025 matches none of the
			// three and throws.
			if(Math.abs(smrDiameter-SMR_DIA_STD) < 1.0e-14) {
				taglist[0] = new DataTagDouble("adm_crs_scale_std.output");
			}else if(Math.abs(smrDiameter-SMR_DIA_7_8) < 1.0e-14) {
				taglist[0] = new DataTagDouble("adm_crs_scale_7_8.output");
			}else if(Math.abs(smrDiameter-SMR_DIA_1_2) < 1.0e-14) {
				taglist[0] = new DataTagDouble("adm_crs_scale_1_2.output");
			}else{
				throw new TrackerAppException(res.getString("supportedSMRS")
									+res.getString("probes_not_support")
									+res.getString("Please_select_a_probe"));

			}
			Object[] data = trk.readOneTimeData(taglist);
			checkAndAbort();
			double crsCorrctn = ((Double)data[0]).doubleValue();
			// A scale value within 1e-14 of zero only triggers a warning and the test goes on. The
			// modal dialog blocks this worker thread until it is dismissed.
			if (Math.abs(crsCorrctn) < 1.0e-14){
				JOptionPane.showMessageDialog(null, res.getString("Probe_is_not_comp"),
					res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
			}
			checkAndAbort();
			trk.home(trk.backsightOrientation());
		} else {
			throw new TrackerAppException(res.getString("wrongTargetType")
									+ res.getString("change_current_probe") + "and rerun the test");
		}
	}

	private double[] startBacksightTestWithBackMirror(int samplerate) throws TrackerException {
		trk.command("moveto zero", 25000);
		trk.search(2.0E-2);
		double firstPosData[] = getOneMeasurement(samplerate);
		// Point tracker to back mirror orientation
		trk.command("moveto zero b", 25000);
		double secondPosData[] = getOneMeasurement(samplerate);
		// calculate the difference of the two averages
		XMath.pointSphereToCart(firstPosData);
		XMath.pointSphereToCart(secondPosData);
		double[] diff = {firstPosData[0]-secondPosData[0],
										firstPosData[1]-secondPosData[1],
										firstPosData[2]-secondPosData[2]};
		XMath.pointCartToSphere(diff);
		return diff;
	}

	/**
	 * Result layout: [0..2] the first three values measured in the current sight orientation,
	 * [3..6] the first four values measured after toggling. Toggling again at the end restores the
	 * orientation, but an exception thrown between the two toggles leaves it flipped.
	 */
	private double[] startBacksightTest(int samplerate) throws TrackerException{
		double[] data = new double[7];
		double[] data0 = getOneMeasurement(samplerate);
		checkAndAbort();
		data[0] = data0[0];
		data[1] = data0[1];
		data[2] = data0[2];
		trk.toggleSightOrientation();
		checkAndAbort();
		double[] data1 = getOneMeasurement(samplerate);
		checkAndAbort();
		data[3] = data1[0];
		data[4] = data1[1];
		data[5] = data1[2];
		data[6] = data1[3];
		trk.toggleSightOrientation();
		return data;
	}

	/**
	 * Measures, sends the "sd ?" command, measures again, and then moves back to the first
	 * position, passing elements 1, 2 and 0 of the first measurement to move.
	 */
	private double[] calculateADMAccuracy(int sampleRate) throws TrackerException{
		double[] homeBacksightData = getOneMeasurement(sampleRate);
		trk.command("sd ?", 15000);
		double[] data = getOneMeasurement(sampleRate);
		// Example: first[0] = 2.000 and second[0] = 2.003 give a distDiff of 0.003.
		double distDiff = data[0] - homeBacksightData[0];
		trk.move(homeBacksightData[1], homeBacksightData[2], homeBacksightData[0], false);
		System.out.println("returning data");
		// Layout: [0] distance difference, [1..4] the first four values of the first measurement.
		double[] returnedData = new double[5];
		returnedData[0]=distDiff;
		returnedData[1]=homeBacksightData[0];
		returnedData[2]=homeBacksightData[1];
		returnedData[3]=homeBacksightData[2];
		returnedData[4]=homeBacksightData[3];
		return returnedData;
	}
}
