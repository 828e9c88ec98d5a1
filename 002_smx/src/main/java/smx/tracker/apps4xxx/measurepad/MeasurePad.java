/*
 * Runs a Swing panel that takes point measurements from a tracker and shows each point as X, Y, Z,
 * a direction vector and a point count, while a separate background measurement stream keeps a
 * target-position readout current. Start-up runs in a fixed order: build the form, parse the
 * command-line switches, create the DataThread and the setup dialog, then wait for the tracker's
 * first idle command event. On that event a daemon thread starts the 0.25 s background stream and
 * releases waitUntilStable. Pressing Measure forces blocking, takes exclusive access, builds
 * triggers from MeasureSetupDlg and starts a foreground measurement. Each listener reads its point
 * on the callback thread, passes the raw spherical values to the DataThread, then hands the
 * display update to the event thread with invokeLater.
 */
package smx.tracker.apps4xxx.measurepad;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import smx.tracker.AverageFilter;
import smx.tracker.ContinueTrigger;
import smx.tracker.DistanceTrigger;
import smx.tracker.ExternalContinueTrigger;
import smx.tracker.ExternalStartTrigger;
import smx.tracker.InterfaceBusyException;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasurePointData;
import smx.tracker.NullContinueTrigger;
import smx.tracker.NullFilter;
import smx.tracker.NullStartTrigger;
import smx.tracker.SMRTargetType;
import smx.tracker.StartTrigger;
import smx.tracker.TargetType;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;
import smx.utility.UnitsConversion;

public class MeasurePad extends TrackerApp
{
	/**
	 * Localized strings for every label, button, dialog and error title; the bundle name is used
	 * exactly as spelled, so the properties file must keep that name.
	 */
	ResourceBundle res = ResourceBundle.getBundle
					("smx.tracker.apps4xxx.measurepad.MeaurePadRes", Locale.getDefault());
	
	private final int VERY_QUICK_SAMPLE_RATE				= 1;
	
	// Adjust the interval between factory bknd measurements
	private final double FACTORY_BKND_DATA_LISTENER_RATE 	= .25;	// seconds
	private final int WAIT_TIME_BEFORE_STARTING_FACTORY_BKND_MEASUREMENTS 	= 1000;	// milli sec.
	/**
	 * Created in the constructor and disposed and nulled by onClose; onMeasure and onSetup read
	 * its trigger, sample and output choices.
	 */
	private MeasureSetupDlg measureSetupDlg;
	
	/**
	 * Registered only after StartAppBusyListener sees the tracker idle, and removed in stop() or
	 * enableCloseButtonOnly(); it greys Measure, Setup and Close while the tracker is busy.
	 */
	private BusyThreadListener busyListener = new BusyThreadListener ();
	/**
	 * Added to the tracker at each Measure and removed on every stop path, so foreground points
	 * reach it only while a measurement runs.
	 */
	private MeasureDataImplementer measureDataListener = new MeasureDataImplementer();
	/**
	 * The same instance is added when the background stream starts and is passed to
	 * stopFactoryBkndMeasurementForTargetPos for removal.
	 */
	FactoryBkndMeasureDataImplementer factoryBkndDataListener = 
					new FactoryBkndMeasureDataImplementer();
	/**
	 * Set once setExclusiveAccess succeeds and cleared in clearExclusiveAccessSetupForMeasurement,
	 * so a repeated setExclusiveAccess call returns at once.
	 */
	private boolean hasExclusiveAccess = false;
	/**
	 * Passed to the DataThread with each output file so that a failure to open the file can be
	 * reported to the user.
	 */
	private FileOpenFailedImplementor fileOpenFailedImplementor = new FileOpenFailedImplementor();
	
	/**
	 * Count of good points shown for the current measurement; onMeasure resets it to 0 and only
	 * points with status 0 increase it.
	 */
	int npts = 0;
	// The measure data listener will get flooded with messages so ignore stuff received after trigger one
	private int listenerPtCount = 0;	
	/**
	 * Blocking mode the tracker had before onMeasure forced it on;
	 * clearExclusiveAccessSetupForMeasurement puts it back.
	 */
	private boolean oldBlockSetting;	
	/**
	 * Set by an -h switch in processParam and stays 0 when the switch is absent; it is read once,
	 * when the DataThread is created.
	 */
	private int portNumber = 0;
	UnitsConversion localLinearUnits, localAngularUnits, localTemperatureUnits, localPressureUnits;
	JFrame localFrame;
	DataThread dataThreadSocket;		
	/**
	 * True when the next-trigger choice is 0; the listener then uses only the first point and
	 * stops the measurement after it.
	 */
	boolean measureSinglePointOnly = true;
	/**
	 * Set from the target type at each foreground start and at the background start, and sent with
	 * every point; -1.0 when the target is not an SMR.
	 */
	private double probeDiameter;
	/**
	 * Guards stopFactoryBkndMeasurementForTargetPos so it does nothing unless the background
	 * stream was started.
	 */
	private boolean factoryBkndMeasurementsStarted = false;
	/**
	 * Lets onClose stop a running foreground measurement before it tears down the background
	 * stream.
	 */
	private boolean foregroundMeasurementsInProgress = false;
	
	/**
	 * True only when onClose was reached from the Close button; stop() then skips a second
	 * onClose.
	 */
	private boolean closeButtonClicked;
	/**
	 * Background blocking mode saved before it is forced true, and restored when the background
	 * stream stops.
	 */
	private boolean factoryBkndMeasureBlocking;

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel jlblDummy1 = new JLabel();
	JLabel jlblDummy2 = new JLabel();
	Border border1;
	TitledBorder titledBorder1;
	Border border2;
	Border border3;
	TitledBorder titledBorder2;
	Border border4;
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JLabel jLabel1 = new JLabel();
	JLabel ctrlX = new JLabel();
	JLabel ctrlY = new JLabel();
	JLabel ctrlZ = new JLabel();
	JLabel ctrlI = new JLabel();
	JLabel ctrlJ = new JLabel();
	JLabel ctrlK = new JLabel();
	JLabel ctrlPtCount = new JLabel();
	JLabel ctrlInitialTrigger = new JLabel();
	JLabel ctrlNextTrigger = new JLabel();
	JLabel ctrlSamples = new JLabel();
	JLabel ctrlOutputFile = new JLabel();
	JLabel ctrlSocket = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JLabel jLabel6 = new JLabel();
	JLabel jLabel7 = new JLabel();
	JLabel jLabel8 = new JLabel();
	JLabel jLabel9 = new JLabel();
	JLabel jLabel10 = new JLabel();
	JLabel jlblDummy3 = new JLabel();
	JLabel jlblDummy4 = new JLabel();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();
	JLabel jpanel4Dummy1 = new JLabel();
	JLabel jpanel4Dummy2 = new JLabel();
	JLabel jpanel4Dummy3 = new JLabel();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	JLabel jLabel11 = new JLabel();
	JLabel jLabel12 = new JLabel();
	JLabel jLabel13 = new JLabel();
	JLabel jpanel3Dummy2 = new JLabel();
	JLabel jpanel3Dummy1 = new JLabel();
	JLabel jlblOutputFile = new JLabel();
	JLabel jlblSocket = new JLabel();
	GridBagLayout gridBagLayout5 = new GridBagLayout();
	JButton ctrlMeasure = new JButton();
	JButton ctrlSetup = new JButton();
	JButton ctrlStop = new JButton();
	Component component3;
	JButton ctrlClose = new JButton();
	Component component1;
	Border border6;
	Border border5;
	TitledBorder titledBorder3;
	JLabel jlblPositionReadOut = new JLabel();


	/**
	 * The order matters: jbInit must build the button panel before processParam can remove buttons
	 * from it, and processParam must set portNumber before the DataThread is built. A failure in
	 * the first two steps is only printed, but a failure building the DataThread or the dialog
	 * shuts the thread down and rethrows.
	 */
	public MeasurePad(String cmdLineParams, Tracker curTrk, JFrame frame)
			throws Exception
	{
		super(cmdLineParams, curTrk, frame);
		this.localFrame = frame;
		// Copies of the unit settings inherited from TrackerApp; modifyParameters refreshes them
		// after a parameter change.
		localLinearUnits = lengthUnits;
		localAngularUnits = angularUnits;
		localTemperatureUnits = temperatureUnits;
		localPressureUnits = pressureUnits;
		try {
		    jbInit();
		    processParam(cmdLineParams);
		} catch(Exception e) {
			e.printStackTrace();
		}

		try
		{
			dataThreadSocket = new DataThread("Socket Data thread", null,
						null, portNumber, localLinearUnits);
			measureSetupDlg =
				new MeasureSetupDlg(localLinearUnits.displayName(), frame, res.getString("Measurement_setup"), true);
			// A one-shot listener: on the first event whose command state is not busy, it swaps
			// itself for busyListener and starts the background stream.
			trk.addBusyListener(new StartAppBusyListener(trk));
		} catch (Exception e)
		{
			shutDownDataThread();
			throw e;
		}
	}

	/**
	 * Reads the dialog's fields straight after setVisible(true), so it relies on that call
	 * returning only after the user has closed the dialog; the final choices are then copied into
	 * the setup panel and the DataThread.
	 */
	void onSetup(ActionEvent e)
	{
		measureSetupDlg.updateDlgData();
		measureSetupDlg.setVisible(true);

		this.ctrlInitialTrigger.setText(measureSetupDlg.initialTriggerString);
		this.ctrlNextTrigger.setText(measureSetupDlg.nextTriggerString);
		this.ctrlSamples.setText(measureSetupDlg.samplesString);

		// With file output off, the label is cleared rather than left showing an old file name.
		if (measureSetupDlg.sendDataToFile)
		{
			ctrlOutputFile.setText(measureSetupDlg.outputFileName);
		} else
		{
			ctrlOutputFile.setText(null);
		}

		if (measureSetupDlg.sendDataToSocket)
		{
			ctrlSocket.setText(res.getString("Yes"));
		} else
		{
			ctrlSocket.setText(res.getString("No"));
		}
		// Socket transmission is switched on or off here, at setup time, and not when a
		// measurement starts.
		dataThreadSocket.enableDataTransmissionToSocket
				(measureSetupDlg.sendDataToSocket);
	}

	/**
	 * Retries an InterfaceBusyException up to ten times with a 100 ms pause between tries, about
	 * one second in all. After the tenth failure, an eleventh call is made outside the try, so its
	 * exception goes to the caller. Any other exception from the call is not caught and propagates
	 * at once.
	 */
	private void setExclusiveAccess() throws TrackerException
	{
		if (hasExclusiveAccess)
			return;

		int numTries = 0;

		while (numTries < 10)
		{
			try
			{
				trk.setExclusiveAccess();
				break;				// break out of loop because of success
							// of operation
			} catch (InterfaceBusyException ibe)
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException ie)
				{}
				numTries++;
			}
		}

		// numTries reaches 10 only when every try failed; a success on, say, the tenth try breaks
		// out with numTries still 9.
		if (10 == numTries)
		{
			trk.setExclusiveAccess();
		}
		hasExclusiveAccess = true;
	}

	/**
	 * Measure, Close and Setup are greyed first so that a second Measure cannot start while this
	 * one is being set up. Each failure path re-enables them with enableButtons(false) and undoes
	 * what was already changed.
	 */
	void onMeasure(ActionEvent e)
	{
		npts = 0;
		listenerPtCount = 0;

		ctrlMeasure.setEnabled(false);
		ctrlClose.setEnabled(false);
		ctrlSetup.setEnabled(false);

		StartTrigger initialTrigger = null;
		ContinueTrigger nextTrigger = null;

		try
		{
			// The old blocking mode is saved here and restored on every exit: directly in the
			// catch below, or later in clearExclusiveAccessSetupForMeasurement.
			oldBlockSetting = trk.getBlocking();
			trk.setBlocking(true);
			setExclusiveAccess();
		} catch (TrackerException excp)
		{
			XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
			try
			{
				trk.setBlocking(oldBlockSetting);
			} catch (TrackerException ignore)
			{}
			enableButtons(false);
			return;
		}

		// Initial trigger choice 0 starts at once with a null start trigger; choice 1 waits for an
		// external start signal.
		switch (measureSetupDlg.initialTriggerSet)
		{
		case 0:
			initialTrigger = new NullStartTrigger();
			break;

		case 1:
			initialTrigger = new ExternalStartTrigger();
			break;
		}

		// Only choice 0 gives a single point; every other choice measures continuously until Stop,
		// an error point or close.
		switch (measureSetupDlg.nextTriggerSet)
		{
		case 0:
			measureSinglePointOnly = true;
			nextTrigger = new NullContinueTrigger();
			break;

		case 1:
			nextTrigger = new IntervalTrigger(measureSetupDlg.timeInterval);
			measureSinglePointOnly = false;
			break;

		case 2:
			// The distance is entered in display units and converted with convertFrom before it
			// reaches the trigger.
			nextTrigger = new DistanceTrigger
							(localLinearUnits.convertFrom(measureSetupDlg.distanceInterval));
			measureSinglePointOnly = false;
			break;

		// The interval grows with the sample count: 2000 samples gives 2000 / 1000.0 + 0.01 = 2.01
		// seconds between points.
		case 3:
			nextTrigger = new IntervalTrigger(measureSetupDlg.nsamples / 1000.0 + 0.01);
			measureSinglePointOnly = false;
			break;
			
		case 4:
			nextTrigger = new ExternalContinueTrigger();
			measureSinglePointOnly = false;
			break;
		}

		// The listener is attached before the measurement starts, so the first point is not
		// missed; it is detached again if the start fails.
		trk.addMeasureDataListener(measureDataListener);
		// Opens the chosen output file for this run; a failure to open it is reported through
		// fileOpenFailedImplementor.
		if (measureSetupDlg.sendDataToFile)
		{
			dataThreadSocket.resetOutPutFileName(measureSetupDlg.outputFileNamePath,
				measureSetupDlg.appendToFile, fileOpenFailedImplementor);
		}

		try
		{
			// The diameter is read again for each run and overwrites the value set when the
			// background stream started.
			probeDiameter = readProbeDiameter();
			// The samples of each point are combined by an AverageFilter; nsamples comes from the
			// setup dialog.
			trk.startMeasurePoint(new MeasureCfg(measureSetupDlg.nsamples,
				new AverageFilter(), initialTrigger, nextTrigger));
		} catch (TrackerException excp)
		{
			XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
			trk.removeMeasureDataListener(measureDataListener);
			clearExclusiveAccessSetupForMeasurement();
			enableButtons(false);
			return;
		}
		// Stop is enabled only after the start call has returned, and the in-progress flag, set
		// last, is what lets onClose stop this run.
		ctrlX.setBackground(Color.lightGray);
		ctrlY.setBackground(Color.lightGray);
		ctrlZ.setBackground(Color.lightGray);
		ctrlStop.setEnabled(true);
		foregroundMeasurementsInProgress = true;
	}

	/**
	 * Returns the diameter reported by an SMRTargetType target and -1.0 for any other target type,
	 * so every point carries either a size or that marker value.
	 */
	double readProbeDiameter() throws TrackerException
	{
		TargetType tType = trk.targetType();

		if (tType instanceof SMRTargetType)
		{
			return ((SMRTargetType)tType).getDiameter();
		}
		return -1.0;
	}

	/**
	 * Stops the foreground measurement, restores the blocking mode saved in onMeasure and gives up
	 * exclusive access, in that order. If any call throws, the remaining steps are skipped,
	 * hasExclusiveAccess stays true and the error is shown.
	 */
	void clearExclusiveAccessSetupForMeasurement()
	{
		try
		{
			trk.stopMeasurePoint();
			trk.setBlocking(oldBlockSetting);
			trk.clearExclusiveAccess();
			hasExclusiveAccess = false;
			ctrlStop.setEnabled(false);
		} catch (TrackerException excp)
		{
			XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
		}
	}

	/**
	 * Shared end path for the Stop button, an error point, a finished single-point run and
	 * onClose. Removing the listener first keeps further points from arriving during teardown;
	 * buffered data is then flushed. Measure, Setup and Close are not re-enabled here; busy events
	 * handled by BusyThreadListener do that.
	 */
	void onStopMeasurement(ActionEvent e)
	{
		trk.removeMeasureDataListener(measureDataListener);
		clearExclusiveAccessSetupForMeasurement();
		dataThreadSocket.flushDataBuffer();
		if (measureSetupDlg.sendDataToFile)	// This stops successive measurements
		{					// from appending themselves	
			dataThreadSocket.resetOutPutFileName(null, false, null);
		}
		foregroundMeasurementsInProgress = false;
	}

	/**
	 * Drops null points and any point with a nonzero status, so only good points reach the
	 * DataThread. The raw distance, azimuth and zenith are sent with the point's time, a flag
	 * naming the source stream and the current probe diameter.
	 */
	void sendDataToDataThreads(MeasurePointData data, boolean sentByFactoryBkndThread)
	{
		double distance, azimuth, zenith;
		

		if (data == null || data.status() != 0)
			return;

		distance = data.distance();
		azimuth = data.azimuth();
		zenith = data.zenith();
		dataThreadSocket.
				displayData(distance, azimuth, zenith, data.time(), 
				sentByFactoryBkndThread, probeDiameter); 
	}

	/**
	 * Reads nsample points and returns only the first, or null when the read throws or returns no
	 * array. A failed read is shown in a dialog only in single-point mode; in continuous mode it
	 * is only printed, so repeated failures do not stack up dialogs.
	 */
	MeasurePointData extractDataFromTracker(int nsample)
	{
		MeasurePointData [] data = null;

		try
		{
			data = trk.readMeasurePointData(nsample);
		} catch (TrackerException excp)
		{
			if (measureSinglePointOnly)
				XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
			excp.printStackTrace();
			return null;
		}

		if (data == null)
			return null;

		return data[0];
	}

	/**
	 * Runs on the event thread. A point with nonzero status puts red asterisks in all six rows and
	 * stops the measurement; modifyParameters later fails to parse those asterisks and leaves them
	 * as they are.
	 */
	void updateMeasureData(MeasurePointData data)
	{
		if (data == null)
			return;

		if (data.status() != 0)
		{
			ctrlX.setText("******");
			ctrlY.setText("******");
			ctrlZ.setText("******");
			ctrlI.setText("******");
			ctrlJ.setText("******");
			ctrlK.setText("******");
			ctrlX.setForeground(Color.red);
			ctrlY.setForeground(Color.red);
			ctrlZ.setForeground(Color.red);
			ctrlI.setForeground(Color.red);
			ctrlJ.setForeground(Color.red);
			ctrlK.setForeground(Color.red);
			onStopMeasurement(null);
			return;
		} else
		{
			ctrlX.setForeground(Color.black);
			ctrlY.setForeground(Color.black);
			ctrlZ.setForeground(Color.black);
			ctrlI.setForeground(Color.black);
			ctrlJ.setForeground(Color.black);
			ctrlK.setForeground(Color.black);
		}
		// The array is converted in place by pointSphereToCart and is then used as X, Y, Z.
		double[] xyz = new double[3];

		xyz[0] = data.distance();
		xyz[1] = data.azimuth();
		xyz[2] = data.zenith();
		XMath.pointSphereToCart(xyz);

		ctrlX.setText(localLinearUnits.convertToDisplayStr(xyz[0]));
		ctrlY.setText(localLinearUnits.convertToDisplayStr(xyz[1]));
		ctrlZ.setText(localLinearUnits.convertToDisplayStr(xyz[2]));

		// I, J and K are X, Y and Z divided by the point's distance from the origin; for example,
		// (3, 0, 4) has magnitude 5 and gives (0.6, 0, 0.8).
		double mag = XMath.get3DPtDistance(xyz);
		double i = xyz[0] / mag;
		double j = xyz[1] / mag;
		double k = xyz[2] / mag;

		// Each ratio goes through convertFrom before convertToDisplayStr, so the two unit
		// conversions offset each other and the ratio is formatted like a length but keeps its
		// unitless value.
		ctrlI.setText(localLinearUnits.convertToDisplayStr(localLinearUnits.convertFrom(i)));
		ctrlJ.setText(localLinearUnits.convertToDisplayStr(localLinearUnits.convertFrom(j)));
		ctrlK.setText(localLinearUnits.convertToDisplayStr(localLinearUnits.convertFrom(k)));

		// The count rises only for points that reach this line, that is, good points.
		++npts;
		ctrlPtCount.setText(Integer.toString(npts));
	}

	/**
	 * Receives foreground points on the thread the tracker delivers them on. The read and the
	 * DataThread hand-off happen there, and the display update is queued onto the event thread
	 * with this object as the Runnable. data carries the latest point from dataAvailable to run().
	 */
	private class MeasureDataImplementer implements
		MeasureDataListener, Runnable
	{
		MeasurePointData data;

		public void dataAvailable(MeasureDataEvent mde)
		{
			if (mde == null)
				return;
				
			// Counting happens before the check, so in single-point mode the first event passes
			// with a count of 1 and every later one (2, 3, ...) returns here.
			++listenerPtCount;
			if (measureSinglePointOnly && listenerPtCount > 1)
				return;

			data = extractDataFromTracker(mde.getNumMeasurements());
			sendDataToDataThreads(data, false);

			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			// Stopping first removes the listener, so no further point arrives while the display
			// is updated.
			if (measureSinglePointOnly)
				onStopMeasurement(null);
				
			updateMeasureData(data);		
		}
	}

	/**
	 * Background-stream counterpart of updateMeasureData: it shows X, Y, Z on one line in the
	 * readout label, or red asterisks for a bad point, without stopping anything or changing the
	 * point count.
	 */
	void updateTargetPosition(MeasurePointData data)
	{
		if (data == null)
			return;

		if (data.status() != 0)
		{
			jlblPositionReadOut.setText("******");			
			jlblPositionReadOut.setForeground(Color.red);
			return;
		} else
		{
			jlblPositionReadOut.setForeground(Color.black);
		}
		double[] xyz = new double[3];

		xyz[0] = data.distance();
		xyz[1] = data.azimuth();
		xyz[2] = data.zenith();
		XMath.pointSphereToCart(xyz);

		jlblPositionReadOut.setText(
				res.getString("X") + " = " +
				localLinearUnits.convertToDisplayStr(xyz[0]) + " , " +
				res.getString("Y") + " = " +
				localLinearUnits.convertToDisplayStr(xyz[1]) + " , " +
				res.getString("Z") + " = " +
				localLinearUnits.convertToDisplayStr(xyz[2]));
	}

	/**
	 * If Close was not used, onClose(null) first stops the measurements without calling
	 * stopApplication. The DataThread is then shut down, the busy listener removed and the base
	 * class stopped.
	 */
	public void stop()
	{
		if (!closeButtonClicked)
			onClose(null);
		shutDownDataThread();
		trk.removeBusyListener(busyListener);
		super.stop();
	}

	/**
	 * Setting the field to null makes later calls do nothing, so this can run from both the
	 * constructor's failure path and stop().
	 */
	public void shutDownDataThread()
	{
		if (dataThreadSocket != null)
		{
			dataThreadSocket.shutDown();
			dataThreadSocket.doNoOp();		//wakes up the old thread.
			dataThreadSocket = null;
		}
	}

	/**
	 * e is null when this is called from stop(); only a real event marks closeButtonClicked and
	 * asks the tracker to stop the application. Blocking is forced on only for the background stop
	 * and is then put back to its earlier value.
	 */
	void onClose(ActionEvent e)
	{
		if (e != null)
			closeButtonClicked = true;
		if (foregroundMeasurementsInProgress)
			onStopMeasurement(null);
		if (measureSetupDlg != null)
		{
			measureSetupDlg.dispose();
			measureSetupDlg = null;
		}
		try
		{
			boolean blocking = trk.getBlocking();
			
			trk.setBlocking(true);
			stopFactoryBkndMeasurementForTargetPos(factoryBkndDataListener);
			trk.setBlocking(blocking);
			if (e != null)
				trk.stopApplication("MeasurePad");
		} catch (TrackerException excp)
		{
			excp.printStackTrace();
			XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
		}
	}

	/**
	 * busy set to true disables Measure, Close and Setup, and false enables them; the error paths
	 * in onMeasure call it with false to give the buttons back. Stop is not touched.
	 */
	private void enableButtons(boolean busy)
	{
		ctrlMeasure.setEnabled(!busy);
		ctrlClose.setEnabled(!busy);
		ctrlSetup.setEnabled(!busy);
	}


	/**
	 * Each busy event is queued in eventList, and one invokeLater is posted per event. Every run()
	 * removes the oldest entry, so events are applied on the event thread once each and in arrival
	 * order. Buttons are greyed while either the command state or the measurement state is busy.
	 */
	private class BusyThreadListener implements BusyListener, Runnable
	{
		private ArrayList eventList = new ArrayList();

		public void stateChanged(BusyEvent be)
		{
			eventList.add(be);

			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			BusyEvent be = (BusyEvent) eventList.remove(0);
			enableButtons(be.getCommandState() || be.getMeasureState());
		}
	}

	/**
	 * Runs on StartFactoryBkndMeasurementsThread. It forces tracker blocking and background
	 * blocking on, attaches the background listener and starts a one-sample, unfiltered stream
	 * that begins immediately and repeats every 0.25 s. The started flag is set only after the
	 * start call returns, so a throw leaves the stop method a no-op, and the tracker blocking mode
	 * is restored only on success.
	 */
	private void startFactoryBkndMeasurementForTargetPos() throws TrackerException
	{
		boolean blocking = trk.getBlocking();

		trk.setBlocking(true);
		P.rintln("\" " + Thread.currentThread().getName() + " \" " + " is doing Factory bknd stuff");
		if (trk.factoryBkndMeasureInProgress())
		{
			P.rintln("Factory bknd measurements in progress");
		} else
		{
			P.rintln("Factory bknd measurements NOT in progress");
		}

		// Saved so that stopFactoryBkndMeasurementForTargetPos can restore it.
		factoryBkndMeasureBlocking = trk.getFactoryBkndMeasureBlocking(); 
		// The live points carry the SMR's diameter too.
		probeDiameter = readProbeDiameter();
		trk.setFactoryBkndMeasureBlocking(true);
		trk.addFactoryBkndMeasureDataListener(factoryBkndDataListener);
		trk.startFactoryBkndMeasurePoint(new MeasureCfg(1,
			new NullFilter(), new NullStartTrigger(), 
			new IntervalTrigger(FACTORY_BKND_DATA_LISTENER_RATE)));
		P.rintln("Starting the factory bknd measurements");
		factoryBkndMeasurementsStarted = true;
		trk.setBlocking(blocking);
	}

	/**
	 * Does nothing unless the stream was started. Otherwise it detaches the given listener, stops
	 * the stream, restores the saved background blocking mode and clears the flag, so a second
	 * call returns at once.
	 */
	private void stopFactoryBkndMeasurementForTargetPos(FactoryBkndMeasureDataListener factoryBkndDataListener) throws TrackerException
	{
		if (!factoryBkndMeasurementsStarted)
			return;
			
		trk.removeFactoryBkndMeasureDataListener(factoryBkndDataListener);
		if (factoryBkndMeasurementsStarted)
		{
			trk.stopFactoryBkndMeasurePoint();
			trk.setFactoryBkndMeasureBlocking(factoryBkndMeasureBlocking);
			factoryBkndMeasurementsStarted = false;
			P.rintln("Stopping the factory bknd measurements");
		}
	}

	/**
	 * Handles a switch such as bClose=off: the text after the leading letter is taken as the
	 * button name, and when the value after = is off, ignoring case and spaces, that button is
	 * removed from the button panel. Names other than Close and Setup, values other than off and a
	 * missing = are ignored. Matching uses startsWith, so "Close=off" selects Close.
	 */
	private void processButtonSetting(String paramStr)
	{
		JButton targetButton = null;
		try
		{
			String buttonName = paramStr.substring(1).trim();

			int eq = paramStr.indexOf("=");
			if (-1 == eq)
				return;
			if (( paramStr.substring(eq + 1)).trim().equalsIgnoreCase("off"))
			{
				if (buttonName.startsWith("Close"))
					targetButton = ctrlClose;
				else if (buttonName.startsWith("Setup"))
					targetButton = ctrlSetup;

				if (targetButton != null)
					jPanel4.remove(targetButton);
			}

		} catch (IndexOutOfBoundsException ioobe)
		{}

		return;
	}

	/**
	 * Splits on '-' and keeps the dashes as tokens. Text before the first dash is skipped,
	 * repeated dashes are stepped over, and each switch is chosen by its first letter. For
	 * example, "-h5000 -bSetup=off" yields "-", "h5000 ", "-", "bSetup=off", which sets port 5000
	 * and removes Setup. The loop ends only when nextToken throws NoSuchElementException at the
	 * end of the input; unknown letters are ignored.
	 */
	private void processParam(String paramStr)
	{
		try
		{
			StringTokenizer stParm =
				new StringTokenizer(paramStr, "-", true);
			String sTok;

			while (true)
			{
				sTok = stParm.nextToken();
				if (sTok.equals("-"))
					sTok = stParm.nextToken();
				else
					continue;

				while (sTok.equals("-"))
				{
					sTok = stParm.nextToken();
				}

				sTok = sTok.trim();
				switch (sTok.charAt(0))
				{
				case 'b':
					processButtonSetting(sTok);
					break;
				case 'h':
					{
						// Splitting on 'h' drops the leading letter, so h5000 gives the token
						// 5000.
						StringTokenizer st = new StringTokenizer(sTok, "h");

						sTok = st.nextToken();
						portNumber = Integer.parseInt(sTok);
					}
					break;
				}

			}					// ends when the tokenizer runs out of tokens
		} catch (NoSuchElementException nSEExcp)
		{}
	}

	/**
	 * Becomes true once the background start attempt has finished, whether or not it succeeded.
	 */
	boolean appIsStable = false;

	/**
	 * Only the first call sets the flag and wakes the waiters; later calls do nothing.
	 */
	private synchronized void signalAppStable()
	{
		if (!appIsStable)
		{
			appIsStable = true;
			notifyAll();
		}
	}

	/**
	 * Blocks the caller until the background start attempt is over. The while loop checks the flag
	 * again after each wakeup; an interrupt ends the wait early, possibly before the app is
	 * stable.
	 */
	public synchronized void waitUntilStable()
	{
		P.rintln("Thread waiting for app to become stable is : "
						+ Thread.currentThread().getName());
		try
		{
			while (!appIsStable)
			{
				wait();
			}
		} catch (InterruptedException ie)
		{}
		P.rintln("Thread woken after app became stable is : "
						+ Thread.currentThread().getName());
	}

	/**
	 * Removing busyListener first keeps later busy events from re-enabling Measure and Setup after
	 * they are greyed here.
	 */
	private void enableCloseButtonOnly()
	{
		trk.removeBusyListener(busyListener);
		ctrlMeasure.setEnabled(false);
		ctrlSetup.setEnabled(false);
		ctrlStop.setEnabled(false);
		ctrlClose.setEnabled(true);
	}

	/**
	 * A daemon thread that starts itself from its constructor, so creating it is enough, and it
	 * does not keep the JVM alive. Its finally block always signals stability, which releases
	 * waitUntilStable callers even when the start fails.
	 */
	static class StartFactoryBkndMeasurementsThread extends Thread
	{
		private final MeasurePad owner;

		StartFactoryBkndMeasurementsThread (MeasurePad owner)
		{
			super("StartFactoryBkndMeasurementsThread");
			this.owner = owner;
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				owner.startFactoryBkndMeasurementForTargetPos();
				P.rintln("Factory bknd measurements started");
			} catch (TrackerException excp)
			{
				excp.printStackTrace();
				// Constructing the object is enough: its constructor posts it to the event thread,
				// where it tells the user and closes the app.
				owner.new ErrorDisplayThread();
			} finally
			{
				owner.signalAppStable();
			}
		}
	}

	/**
	 * A Runnable, not a Thread subclass, that queues itself with invokeLater when it is
	 * constructed. Its run passes a new non-null ActionEvent to onClose, so that path counts as a
	 * Close press and calls stopApplication.
	 */
	private class ErrorDisplayThread implements Runnable
	{
		ErrorDisplayThread()
		{
			SwingUtilities.invokeLater(this);
		}
		public void run()
		{
			JOptionPane.showMessageDialog(localFrame,
				res.getString("Closing_the_app"),
				res.getString("Failed_to_run_app"),
				JOptionPane.ERROR_MESSAGE);
			onClose(new ActionEvent (new Object (), 
				ActionEvent.ACTION_PERFORMED, ""));
		}
	}				
				
	public void issueTrackerFactoryBkndMeasurementInSeperateThread()
	{
		new StartFactoryBkndMeasurementsThread (this);
	}

	/**
	 * Keeps the shown X, Y, Z across a unit change. Before the base class applies the new
	 * parameters, the displayed text is parsed and turned back into base values with the old
	 * units, then redisplayed with the new units. For example, going from millimetres to inches,
	 * 25.4 would come back as 1. Empty text, as before the first point, skips this, and I, J, K
	 * are left unchanged.
	 */
	public synchronized void modifyParameters(String newParam)
	{
		boolean targetDataAvailable = true;
		String sDistance = ctrlX.getText();
		double oldX = 0.0, oldY = 0.0, oldZ = 0.0;
				
		if (sDistance == null || sDistance.length() < 1)
			targetDataAvailable = false;
		
		if (targetDataAvailable)
		{
			double x, y, z;
			
			try
			{
				x = Double.parseDouble(ctrlX.getText());
				oldX = localLinearUnits.convertFrom(x);

				y = Double.parseDouble(ctrlY.getText());
				oldY = localLinearUnits.convertFrom(y);

				z = Double.parseDouble(ctrlZ.getText());
				oldZ = localLinearUnits.convertFrom(z);
			} catch (NumberFormatException notANumber)
			{
				// A shown "******" is shown again as it is.
				targetDataAvailable = false;
			}
		}

		// The base call comes first so the inherited unit fields read below are already updated;
		// processParam then runs on the new string, so -b switches can remove more buttons.
		super.modifyParameters(newParam);
		processParam(newParam);

		localLinearUnits = lengthUnits;
		localAngularUnits = angularUnits;
		localTemperatureUnits = temperatureUnits;
		localPressureUnits = pressureUnits;

		// Only the X, Y, Z rows carry a unit label.
		jLabel2.setText(localLinearUnits.displayName());
		jLabel4.setText(localLinearUnits.displayName());
		jLabel6.setText(localLinearUnits.displayName());

		if (targetDataAvailable)
		{
			ctrlX.setText(localLinearUnits.convertToDisplayStr(oldX));
			ctrlY.setText(localLinearUnits.convertToDisplayStr(oldY));
			ctrlZ.setText(localLinearUnits.convertToDisplayStr(oldZ));
		}
	}

	/**
	 * Callback handed to the DataThread with each output file. The message is posted to the event
	 * thread, so the callback may come from any thread.
	 */
	private class FileOpenFailedImplementor implements FileOpenFailed, Runnable
	{
		public void failedToOpenFile()
		{
			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			JOptionPane.showMessageDialog(null,
				res.getString("File_open_error_msg"),
				res.getString("File_open_error"),
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Background-stream counterpart of MeasureDataImplementer: it reads the latest point, sends it
	 * to the DataThread flagged as background data and queues run() to refresh the position
	 * readout. Unlike the foreground listener, it does not check for a null event and does not
	 * limit the number of points.
	 */
	class FactoryBkndMeasureDataImplementer implements 
		FactoryBkndMeasureDataListener, Runnable
	{
		MeasurePointData data;
		
		public void dataAvailable(FactoryBkndMeasureDataEvent fbkndmde)
		{
			data = extractFactoryBkndMeasureData(fbkndmde.getNumMeasurements());
			sendDataToDataThreads(data, true /* sent by factory bknd thread */);
			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			updateTargetPosition(data);
		}
	}
	
	/**
	 * Same as extractDataFromTracker but for the background stream; here every read failure is
	 * shown in a dialog as well as printed, and the method returns null.
	 */
	MeasurePointData extractFactoryBkndMeasureData(int nsample)
	{
		MeasurePointData [] data = null;

		try
		{
			data = trk.readFactoryBkndMeasurePointData(nsample);
		} catch (TrackerException excp)
		{
			XTool.displayErrorToUser(excp, res.getString("Tracker_Error"), frame);
			excp.printStackTrace();
			return null;
		}

		if (data == null)
			return null;

		return data[0];
	}

	/**
	 * Keeps its own Tracker reference so it can remove itself from inside the callback. Events
	 * with a busy command state are ignored, and the first idle one triggers the switch-over once,
	 * because the listener removes itself before the background thread is started.
	 */
	class StartAppBusyListener implements BusyListener
	{
		private Tracker trkInner;
		
		StartAppBusyListener (Tracker trkInner)
		{
			this.trkInner = trkInner;
		}
		
		public void stateChanged(BusyEvent be)
		{
			if (!be.getCommandState())
			{
				P.rintln("Well the tracker finally is NOT BUSY");
				trkInner.removeBusyListener(this);
				trkInner.addBusyListener(busyListener);
				issueTrackerFactoryBkndMeasurementInSeperateThread();
				
			}
		}
	}

	/**
	 * Builds the form: a measure-data panel on top (X, Y, Z with unit labels, then I, J, K and the
	 * point count), and below it a panel holding the current setup, the target-position readout
	 * and the button row. The values start as placeholders until onSetup or a point replaces them.
	 */
	private void jbInit() throws Exception
	{
		border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(134, 134, 134));
		titledBorder1 = new TitledBorder(border1,
				res.getString("Measure_data"));
		border2 = BorderFactory.createCompoundBorder(titledBorder1,
				BorderFactory.createEmptyBorder(2, 2, 2, 2));
		border3 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(134, 134, 134));
		titledBorder2 = new TitledBorder(border3,
				res.getString("Current_setup"));
		border4 = BorderFactory.createCompoundBorder(titledBorder2,
				BorderFactory.createEmptyBorder(2, 2, 2, 2));
		component3 = Box.createHorizontalStrut(8);
		component1 = Box.createHorizontalStrut(8);
		border6 = BorderFactory.createLineBorder(SystemColor.controlText, 1);
		border5 = BorderFactory.createLineBorder(SystemColor.controlText, 1);
		// The target-position border reuses border3, the etched border of the setup panel.
		titledBorder3 = new TitledBorder
			(border3, res.getString("Target_position"));
		jlblPositionReadOut.setBorder(titledBorder3);
		jlblPositionReadOut.setText("");
		this.setLayout(gridBagLayout1);
		jPanel1.setBorder(border2);
		jPanel1.setLayout(gridBagLayout2);
		ctrlX.setBackground(Color.lightGray);
		ctrlY.setBackground(Color.lightGray);
		ctrlZ.setBackground(Color.lightGray);
		ctrlI.setBackground(Color.lightGray);
		ctrlJ.setBackground(Color.lightGray);
		ctrlK.setBackground(Color.lightGray);
		ctrlPtCount.setBackground(Color.lightGray);
		ctrlInitialTrigger.setBackground(Color.lightGray);
		ctrlNextTrigger.setBackground(Color.lightGray);
		ctrlSamples.setBackground(Color.lightGray);
		ctrlX.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlY.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlZ.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlX.setBorder(border6);
		ctrlY.setBorder(border6);
		ctrlZ.setBorder(border6);
		ctrlI.setBorder(border6);
		ctrlJ.setBorder(border6);
		ctrlK.setBorder(border6);
		ctrlPtCount.setBorder(border6);
		ctrlInitialTrigger.setBorder(border6);
		ctrlNextTrigger.setBorder(border6);
		ctrlSamples.setBorder(border6);
		ctrlOutputFile.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));
		ctrlOutputFile.setBorder(border6);
		ctrlSocket.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));
		ctrlSocket.setBorder(border6);
		ctrlI.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlJ.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlK.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlPtCount.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlInitialTrigger.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlNextTrigger.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		ctrlSamples.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
		jLabel1.setMaximumSize(new Dimension(44, 17));
		jLabel1.setMinimumSize(new Dimension(44, 17));
		jLabel1.setPreferredSize(new Dimension(44, 17));
		jLabel1.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel1.setText(res.getString("X"));
		jLabel2.setText(localLinearUnits.displayName());
		jLabel4.setText(localLinearUnits.displayName());
		jLabel6.setText(localLinearUnits.displayName());
		jLabel3.setMaximumSize(new Dimension(44, 17));
		jLabel3.setMinimumSize(new Dimension(44, 17));
		jLabel3.setPreferredSize(new Dimension(44, 17));
		jLabel3.setText(res.getString("Y"));
		jLabel5.setMaximumSize(new Dimension(44, 17));
		jLabel5.setMinimumSize(new Dimension(44, 17));
		jLabel5.setPreferredSize(new Dimension(44, 17));
		jLabel5.setText(res.getString("Z"));
		jLabel7.setMaximumSize(new Dimension(44, 17));
		jLabel7.setMinimumSize(new Dimension(44, 17));
		jLabel7.setPreferredSize(new Dimension(44, 17));
		jLabel7.setText(res.getString("I"));
		jLabel8.setMaximumSize(new Dimension(44, 17));
		jLabel8.setMinimumSize(new Dimension(44, 17));
		jLabel8.setPreferredSize(new Dimension(44, 17));
		jLabel8.setText(res.getString("J"));
		jLabel9.setMaximumSize(new Dimension(44, 17));
		jLabel9.setMinimumSize(new Dimension(44, 17));
		jLabel9.setPreferredSize(new Dimension(44, 17));
		jLabel9.setText(res.getString("K"));
		jLabel10.setText(res.getString("Pt_count"));
		jPanel2.setLayout(gridBagLayout3);
		jPanel3.setBorder(border4);
		jPanel3.setLayout(gridBagLayout4);
		jLabel11.setText(res.getString("Initial_trigger"));
		ctrlInitialTrigger.setText(res.getString("Immediate"));
		jLabel12.setText(res.getString("Subsequent_trigger"));
		ctrlNextTrigger.setText(res.getString("None"));
		jLabel13.setText(res.getString("Samples_per_point"));
		jlblOutputFile.setText(res.getString("Output_file_name"));
		jlblSocket.setText(res.getString("To_Holos"));
		ctrlSocket.setText(res.getString("Yes"));
		// This text is a placeholder until onSetup copies in the dialog's sample count.
		ctrlSamples.setText("2000");
		jPanel4.setLayout(gridBagLayout5);
		ctrlMeasure.setMargin(new Insets(1, 1, 1, 1));
		ctrlMeasure.setText(res.getString("Measure"));
		ctrlMeasure.addActionListener(new MeasurePad_ctrlMeasure_actionAdapter(this));
		ctrlSetup.setMargin(new Insets(1, 1, 1, 1));
		ctrlSetup.setText(res.getString("Setup"));
		ctrlSetup.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onSetup(e);
				}
			});
		ctrlStop.setEnabled(false);
		ctrlStop.setToolTipText(res.getString("Stop_current_measurement"));
		ctrlStop.setMargin(new Insets(1, 1, 1, 1));
		ctrlStop.setText(res.getString("Stop"));
		ctrlStop.addActionListener(new MeasurePad_ctrlStop_actionAdapter(this));
		this.setMinimumSize(new Dimension(240, 435));
		this.setPreferredSize(new Dimension(240, 435));
		ctrlClose.setMargin(new Insets(1, 1, 1, 1));
		ctrlClose.setText(res.getString("Close"));
		ctrlClose.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onClose(e);
				}
			});
		jlblPositionReadOut.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));
		this.add(jPanel1, new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlX, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlY, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel5, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlZ, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel7, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlI, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel8, new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlJ, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel9, new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlK, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel10, new GridBagConstraints(0, 6, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(ctrlPtCount, new GridBagConstraints(1, 6, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel2, new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel4, new GridBagConstraints(3, 1, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(jLabel6, new GridBagConstraints(3, 2, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
		// The empty labels in the last row have horizontal weight 1, so the two value columns
		// share spare width equally.
		jPanel1.add(jlblDummy3, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(jlblDummy4, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jPanel2, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		jPanel2.add(jPanel3, new GridBagConstraints(0, 0, 2, 3, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 2, 2), 0, 0));
		jPanel3.add(jLabel11, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(ctrlInitialTrigger, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(jLabel12, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(ctrlNextTrigger, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(jLabel13, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(ctrlSamples, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(jlblOutputFile, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(ctrlOutputFile, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(jlblSocket, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(ctrlSocket, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		jPanel3.add(jpanel3Dummy2, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel3.add(jpanel3Dummy1, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(jPanel4, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		// The position readout sits in row 3 of the lower panel, between the setup block above it
		// and the button row in row 4.
		jPanel2.add(jlblPositionReadOut, new GridBagConstraints
			(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				 new Insets(0, 2, 2, 2), 0, 0));
		// Measure, Setup and Stop span rows 0 and 1, while Close sits at column 4 in row 1; the
		// weighted struts at columns 0 and 5 take up the spare width on both sides.
		// processButtonSetting may later remove Setup or Close from this panel.
		jPanel4.add(ctrlMeasure, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 2), 0, 0));
		jPanel4.add(ctrlSetup, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		jPanel4.add(ctrlStop, new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		jPanel4.add(component3, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel4.add(ctrlClose, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		jPanel4.add(component1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(jpanel4Dummy1, new GridBagConstraints(2, 0, 1, 2, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(jpanel4Dummy2, new GridBagConstraints(2, 2, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(jpanel4Dummy3, new GridBagConstraints(2, 3, 1, 1, 0.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jlblDummy1, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jlblDummy2, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
	}

}

/**
 * Sends Stop button presses to onStopMeasurement.
 */
class MeasurePad_ctrlStop_actionAdapter implements java.awt.event.ActionListener
{
	MeasurePad adaptee;

	MeasurePad_ctrlStop_actionAdapter(MeasurePad adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onStopMeasurement(e);
	}
}

/**
 * Sends Measure button presses to onMeasure.
 */
class MeasurePad_ctrlMeasure_actionAdapter implements java.awt.event.ActionListener
{
	MeasurePad adaptee;

	MeasurePad_ctrlMeasure_actionAdapter(MeasurePad adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onMeasure(e);
	}
}
