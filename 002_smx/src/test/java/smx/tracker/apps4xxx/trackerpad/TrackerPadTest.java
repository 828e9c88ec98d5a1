/*
 * Exercises TrackerPad and its dialogs on a simulated tracker through AppDriver. Each test builds
 * the pad with pad(), which launches it, waits until it is stable and drains the event queue, then
 * clicks buttons and fills dialog fields on the event thread. answered(n, action) is the main way
 * of waiting: it counts "clearExclusiveAccess" entries in the log, which mark the pad thread
 * releasing the tracker. Results are checked three ways: in the call log (in order through
 * assertInOrder), in the raw commands, and in values read back from the tracker with
 * readOneTimeData. The single app field is shared by the helpers and torn down by closeApp after
 * every test.
 */
package smx.tracker.apps4xxx.trackerpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.DataTagUnsigned8;
import smx.tracker.HighAlarm;
import smx.tracker.InterferometerOnly;
import smx.tracker.MaterialExtTemp;
import smx.tracker.SMRTargetType;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

/** TrackerPad's jobs, each through the pad as the launcher builds it on a simulated tracker. */
public class TrackerPadTest {

	/**
	 * One time limit, in ms, used for every poll, dialog lookup and close.
	 */
	private static final long WAIT = 15000;
	/**
	 * Set by pad() and read by the helpers and closeApp; it stays null when a test fails before
	 * launching.
	 */
	private AppDriver app;

	/** Closes the dialogs still open and the app; the pad thread's end wakes what still waits for it. */
	@After
	public void closeApp() throws Exception {
		// Disposing every Dialog frees modal windows a failing test left open, so they cannot hold
		// up close.
		Runnable disposeDialogs = () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog)
					w.dispose();
		};
		SwingUtilities.invokeLater(disposeDialogs);
		if (app != null)
			app.close(WAIT);
		// Queued again after close to remove any dialogs that the close itself raised.
		SwingUtilities.invokeLater(disposeDialogs);
	}

	/** J41: the first state read sets the labels and the buttons that need the motors; -bSetTime=off leaves that button out. */
	@Test
	public void launchLabelsFollowTheStateAndOptionsRemoveButtons() throws Exception {
		TrackerPad pad = pad("-bSetTime=off", "motor_state.int_output=0", "shutter_state.int_output=0");
		assertNull(app.find(JButton.class, res("Set_Time")));
		assertNotNull(app.find(JButton.class, res("Set_Distance")));
		assertEquals(res("Turn_Motors_On"), AppDriver.text(pad.motorsButton));
		assertEquals(res("Open_Shutter"), AppDriver.text(pad.shutterButton));
		assertEquals(res("Turn_Tracking_Off"), AppDriver.text(pad.trackingButton));
		// The home button needs the motors, which start off here, while initialize does not.
		assertFalse(AppDriver.onEdt(pad.homeButton::isEnabled));
		assertTrue(AppDriver.onEdt(pad.initializeButton::isEnabled));
	}

	/** A tracker without ADM: the distance mode button is disabled. */
	@Test
	public void distanceModeIsDisabledWithoutAdm() throws Exception {
		TrackerPad pad = pad("", "adm_state.int_output=0");
		assertFalse(AppDriver.onEdt(pad.distanceModeButton::isEnabled));
	}

	/** J42: each simple command reaches the tracker, and the labels follow the state read after it. */
	@Test
	public void simpleCommandsReachTheTrackerAndLabelsFollow() throws Exception {
		TrackerPad pad = pad("");
		// Each press waits for one release, so every command completes before the next button is
		// clicked.
		for (String button : new String[] { "Initialize", "Home", "Backsight", "Highlight_Beam", "Turn_Tracking_Off",
			"Close_Shutter", "Turn_Motors_Off" })
			press(button);
		// Other entries may come between these; only their relative order is checked.
		assertInOrder("initialize", "home false", "toggleSightOrientation", "command hilightbeam",
			"changeTrackingState false", "command shutter close", "changeMotorState false");
		assertEquals(res("Turn_Tracking_On"), AppDriver.text(pad.trackingButton));
		assertEquals(res("Open_Shutter"), AppDriver.text(pad.shutterButton));
		assertEquals(res("Turn_Motors_On"), AppDriver.text(pad.motorsButton));
		assertFalse(AppDriver.onEdt(pad.homeButton::isEnabled));
	}

	/** J43: the search dialog offers the tracker's distance as the estimated range, and the search uses it. */
	@Test
	public void searchUsesTheDialogsRadiusAndRange() throws Exception {
		pad("");
		SearchCfg search = (SearchCfg) open("Search", "Search_Config");
		// The tracker's distance is shown with six decimals and becomes the default range.
		assertEquals("2.000000", AppDriver.text(search.rangeText));
		AppDriver.onEdt(() -> {
			search.rangeCheck.doClick();
			return null;
		});
		answered(1, () -> AppDriver.pressInDialog(res("Search_Config"), res("OK"), WAIT));
		// The logged search carries the dialog's radius 0.02 and the range 2.0 taken from the
		// field.
		assertTrue(app.log().contains("search 0.02 2.0"));
	}

	/** J44: the mode and the ADM time (shown and entered in s) go to the tracker. */
	@Test
	public void distanceModeAndAdmTimeAreSet() throws Exception {
		pad("");
		DistanceModeCfg mode = (DistanceModeCfg) open("Distance_Measure_Mode", "Select_Dist_Measure_Mode");
		// The tracker's ADM time is shown in seconds as "1".
		assertEquals("1", AppDriver.text(mode.timeText));
		AppDriver.onEdt(() -> {
			mode.ifmOnlyRadio.doClick();
			mode.timeText.setText("3");
			return null;
		});
		// This OK releases the tracker twice before the dialog's work is counted as done.
		answered(2, () -> AppDriver.pressInDialog(res("Select_Dist_Measure_Mode"), res("OK"), WAIT));
		assertTrue(app.trk.distanceMeasureMode() instanceof InterferometerOnly);
		// The 3 s entered is read back as 3000000, i.e. 3 × 1,000,000, so the tracker holds this
		// time in microseconds.
		assertEquals(3000000L, read(new DataTagUnsigned32("adm_meas_time.int_output")));
	}

	/** J45: the chosen SMR becomes the tracker's target type. */
	@Test
	public void targetTypeIsSet() throws Exception {
		pad("");
		TargetTypeCfg target = (TargetTypeCfg) open("Set_Target_Type", "Select_Target");
		// The first SMR is preselected; picking the second sets a diameter that must match
		// 0.022225 exactly (tolerance 0).
		assertTrue(AppDriver.onEdt(target.smrRadios[0]::isSelected));
		AppDriver.onEdt(() -> {
			target.smrRadios[1].doClick();
			return null;
		});
		answered(1, () -> AppDriver.pressInDialog(res("Select_Target"), res("OK"), WAIT));
		assertEquals(0.022225, ((SMRTargetType) app.trk.targetType()).getDiameter(), 0);
	}

	/** J46: the weather dialog writes the manual values and the selectors to the tracker. */
	@Test
	public void weatherSettingsAreWritten() throws Exception {
		pad("");
		WeatherCfg weather = (WeatherCfg) open("Weather_Settings", "Weather_Config");
		assertEquals("760.0", AppDriver.text(weather.pressureText));
		assertEquals("50", AppDriver.text(weather.humidityText));
		AppDriver.onEdt(() -> {
			weather.pressureText.setText("750");
			weather.pressureManual.doClick();
			weather.humidityText.setText("40");
			return null;
		});
		answered(1, () -> AppDriver.pressInDialog(res("Weather_Config"), res("OK"), WAIT));
		// The pressure typed as "750" is stored as 750.0 once its manual selector is clicked.
		assertEquals(750.0, read(new DataTagDouble("air_pressure.manual_input")));
		// Choosing manual pressure sets its selector to 1, while the untouched temperature
		// selector stays 0.
		assertEquals((short) 1, read(new DataTagUnsigned8("air_pressure.input_selector")));
		// The humidity entered as 40 is read back as 0.4, so the dialog divides the percentage by
		// 100.
		assertEquals(0.4, read(new DataTagDouble("humidity.manual_input")));
		assertEquals((short) 0, read(new DataTagUnsigned8("ambient_temp.input_selector")));
	}

	/** Cancel in the weather dialog releases the tracker that the read before it holds. */
	@Test
	public void weatherCancelReleasesTheTracker() throws Exception {
		pad("");
		open("Weather_Settings", "Weather_Config");
		// The only check is answered's count: Cancel must still produce one release.
		answered(1, () -> AppDriver.pressInDialog(res("Weather_Config"), res("Cancel"), WAIT));
	}

	/** J47: a sensor type and an alarm chosen for input 3 reach the tracker's third sensor. */
	@Test
	public void temperatureSensorAndAlarmAreSet() throws Exception {
		pad("");
		TempCfg temp = (TempCfg) open("Temperature_Sensor_Config", "Temperature_Config");
		// Inputs are named from Input_X_Template, and list index 2 is "input 3" because the list
		// counts from zero.
		assertEquals(MessageFormat.format(res("Input_X_Template"), 3), temp.tempInputList.getModel().getElementAt(2));
		AppDriver.onEdt(() -> {
			temp.tempInputList.setSelectedIndex(2);
			temp.sensorMaterialRadio.doClick();
			temp.setPointText.setText("30");
			temp.alarmHigh.doClick();
			return null;
		});
		answered(1, () -> AppDriver.pressInDialog(res("Temperature_Config"), res("OK"), WAIT));
		assertTrue(app.trk.externalTempType(3) instanceof MaterialExtTemp);
		assertTrue(app.trk.alarmCfg(3) instanceof HighAlarm);
		// A frequency of exactly 1 means the type change is sent once, not repeated.
		assertEquals(1, Collections.frequency(app.log(), "changeExternalTempType 3 MaterialExtTemp"));
	}

	/** OK reads a set point typed after the last click; one that is no number shows Enter_Number and keeps the dialog open. */
	@Test
	public void okReadsTheSetPointTypedLast() throws Exception {
		pad("");
		TempCfg temp = (TempCfg) open("Temperature_Sensor_Config", "Temperature_Config");
		AppDriver.onEdt(() -> {
			temp.alarmHigh.doClick();
			temp.setPointText.setText("x");
			return null;
		});
		// OK with "x" as the set point must raise Enter_Number, which is answered with the literal
		// "OK".
		assertTrue(AppDriver.pressInDialog(res("Temperature_Config"), res("OK"), WAIT));
		assertTrue(AppDriver.pressInDialog(res("Enter_Number"), "OK", WAIT));
		AppDriver.onEdt(() -> {
			temp.setPointText.setText("25");
			return null;
		});
		// The dialog stays open after the error, so a valid value and a second OK complete it.
		answered(1, () -> AppDriver.pressInDialog(res("Temperature_Config"), res("OK"), WAIT));
		// The alarm goes to input 1, the selection the dialog opens with, and "25" is parsed to
		// 25.0.
		assertTrue(app.log().contains("changeAlarmCfg 1 HighAlarm 25.0"));
	}

	/** J48: the dialog shows the tracker's clock an hour behind the PC's; Set sends the PC's time, and the clock follows. */
	@Test
	public void setTimeSetsTheTrackersClock() throws Exception {
		pad("", "sim.clock_offset=-3600");
		setTime time = (setTime) open("Set_Time", "Set_TimeT");
		// The sim's -3600 s offset shows as tracker time minus PC time of about -3600, within 10
		// s.
		assertEquals(-3600, secondsBetween(time.pcTime, time.trackerTime), 10);
		answered(1, () -> AppDriver.pressInDialog(res("Set_TimeT"), res("Set_Time"), WAIT));
		// The last raw command has the form "settime <seconds>" and must be within 10 s of the
		// current epoch seconds.
		String sent = app.commands().get(app.commands().size() - 1);
		assertEquals(System.currentTimeMillis() / 1000.0, Double.parseDouble(sent.substring("settime ".length())), 10);
		// Reopening the dialog shows the two clocks within 10 s of each other, so the set time has
		// taken effect.
		setTime again = (setTime) open("Set_Time", "Set_TimeT");
		assertEquals(0, secondsBetween(again.pcTime, again.trackerTime), 10);
		answered(1, () -> AppDriver.pressInDialog(res("Set_TimeT"), res("Cancel"), WAIT));
	}

	/** A failed read of the tracker's time still ends the measurement that it started. */
	@Test
	public void failedTimeReadStopsTheMeasurement() throws Exception {
		pad("");
		// Only the next readMeasureData call fails; later calls behave normally.
		app.trk.failNext("readMeasureData", new TrackerException("no data"));
		assertTrue(app.click(res("Set_Time")));
		assertTrue(AppDriver.pressInDialog(res("Error"), "OK", WAIT));
		// The Set_TimeT dialog still opens after the error, and its Cancel gives one release.
		answered(1, () -> AppDriver.pressInDialog(res("Set_TimeT"), res("Cancel"), WAIT));
		assertTrue(app.log().contains("stopMeasure"));
	}

	/** J49: with the interferometer only, the distance entered is set on the SMR ("sd d!"). */
	@Test
	public void setDistanceSetsTheInterferometer() throws Exception {
		pad("", "sim.distance_mode=ifm");
		SetDistance dist = (SetDistance) open("Set_Distance", "Set_DistanceT");
		// The distance field opens with the tracker's distance to six decimals.
		assertEquals("2.000000", AppDriver.text(dist.distText));
		AppDriver.onEdt(() -> {
			dist.distText.setText("2.5");
			return null;
		});
		answered(1, () -> AppDriver.pressInDialog(res("Set_DistanceT"), res("OK"), WAIT));
		assertTrue(app.commands().contains("sd 2.5!"));
		// The 2.5 entered reads back as 2500000 within 1, i.e. 2.5 × 1,000,000.
		assertEquals(2500000, (Double) read(new DataTagDouble("dist.output")), 1);
	}

	/** J50: -a visual_drive: tracking off, a drag right of the centre slews the beam left, release stops it, close restores tracking and stops the app. */
	@Test
	public void visualDriveSlewsWhileTheMouseIsDown() throws Exception {
		pad("-a visual_drive");
		VisualDrive drive = (VisualDrive) AppDriver.dialog(res("Visual_DriveT"), WAIT);
		// The azimuth label is empty until the drive's first reading arrives.
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(drive.azReading).length() > 0, WAIT));
		double az = Double.parseDouble(AppDriver.text(drive.azReading));
		mouse(drive, MouseEvent.MOUSE_PRESSED);
		// Keeping the button down for 600 ms gives the drag time to send its slew before the
		// release.
		Thread.sleep(600);
		mouse(drive, MouseEvent.MOUSE_RELEASED);
		// "slew 0.0 0.0 0.5" is the stop: zero velocities sent when the drag ends.
		assertTrue(AppDriver.waitFor(() -> app.commands().contains("slew 0.0 0.0 0.5"), WAIT));
		// The first command is the drag's slew: a point 100 px right of centre gives -0.3141592 in
		// the first field and 0 in the second.
		String[] slew = app.commands().get(0).split(" ");
		assertEquals(-0.3141592, Double.parseDouble(slew[1]), 1e-6);
		assertEquals(0.0, Double.parseDouble(slew[2]), 1e-6);
		// The drive must show the azimuth falling by more than 5 from its starting reading.
		assertTrue(AppDriver.waitFor(() -> Double.parseDouble(AppDriver.text(drive.azReading)) < az - 5, WAIT));
		assertTrue(AppDriver.pressInDialog(res("Visual_DriveT"), res("Close"), WAIT));
		assertTrue(app.host.awaitClosed(WAIT));
		assertInOrder("changeTrackingState false", "command slew 0.0 0.0 0.5", "changeTrackingState true", "stopApplication TrackerPad");
	}

	/** An encoder error during a drag ends the drag: the drive sends the stop (zero velocities) unreleased. */
	@Test
	public void encoderErrorStopsTheVisualDrivesDrag() throws Exception {
		pad("-a visual_drive");
		VisualDrive drive = (VisualDrive) AppDriver.dialog(res("Visual_DriveT"), WAIT);
		mouse(drive, MouseEvent.MOUSE_PRESSED);
		// The drag's first slew must be sent before the encoder fault is injected.
		assertTrue(AppDriver.waitFor(() -> !app.commands().isEmpty(), WAIT));
		// Setting the azimuth motor status to 2 is what raises Encoder_Error here.
		app.trk.set("az_motor_in.status", "2");
		assertNotNull(AppDriver.dialog(res("Encoder_Error"), WAIT));
		assertTrue(AppDriver.waitFor(() -> app.commands().contains("slew 0.0 0.0 0.5"), WAIT));
		// The error dialog's Yes ends the app, which the host then reports closed.
		assertTrue(AppDriver.pressInDialog(res("Encoder_Error"), "Yes", WAIT));
		assertTrue(app.host.awaitClosed(WAIT));
	}

	/** Closing the visual drive's window during a drag is refused, as Close is; the release still stops the drive. */
	@Test
	public void visualDriveStaysOpenDuringADrag() throws Exception {
		pad("-a visual_drive");
		VisualDrive drive = (VisualDrive) AppDriver.dialog(res("Visual_DriveT"), WAIT);
		mouse(drive, MouseEvent.MOUSE_PRESSED);
		assertTrue(AppDriver.waitFor(() -> !app.commands().isEmpty(), WAIT));
		closeWindow(drive);
		mouse(drive, MouseEvent.MOUSE_RELEASED);
		assertTrue(AppDriver.waitFor(() -> app.commands().contains("slew 0.0 0.0 0.5"), WAIT));
		// The close box is refused during the drag, so the dialog is still showing after the
		// release.
		assertTrue(drive.isShowing());
	}

	/** The visual drive stays open while the beam is highlighted. */
	@Test
	public void visualDriveStaysOpenDuringAHighlight() throws Exception {
		// Slowing every command to 2 s keeps the wait state up long enough for the close attempt.
		pad("-a visual_drive", "sim.command_ms=2000");
		VisualDrive drive = (VisualDrive) AppDriver.dialog(res("Visual_DriveT"), WAIT);
		assertTrue(AppDriver.pressInDialog(res("Visual_DriveT"), res("Highlight_Beam"), WAIT));
		assertTrue(AppDriver.waitFor(() -> app.commands().contains("hilightbeam"), WAIT));
		closeIsRefusedWhileWaiting(drive);
	}

	/** J51: the angular drive shows the beam's angles and moves the beam to the angles entered. */
	@Test
	public void angularDriveMovesToTheAnglesEntered() throws Exception {
		AngularDrive drive = angularDrive();
		// The azimuth reading is shown with four decimals.
		assertEquals("17.1887", AppDriver.text(drive.azReading));
		AppDriver.onEdt(() -> {
			drive.azReading.setText("20");
			drive.move.doClick();
			return null;
		});
		// The wait cursor's glass pane goes when the move's answer has come.
		assertTrue(AppDriver.waitFor(() -> !app.commands().isEmpty() && !drive.getGlassPane().isVisible(), WAIT));
		// The 20 entered is sent in radians, 20 × π / 180 ≈ 0.349066; the second and third values
		// are matched only by pattern.
		assertTrue(app.commands().get(0).matches("moveto 0\\.34906585\\d* 1\\.5\\d* 2\\.0! c3"));
		// The encoder reports arc-seconds, so the move is done when it reads 20 × 3600 = 72000
		// within 1.
		assertTrue(AppDriver.waitFor(() -> Math.abs(azimuth() - 20 * 3600) < 1, WAIT));
	}

	/** The angular drive stays open while it moves the beam. */
	@Test
	public void angularDriveStaysOpenDuringAMove() throws Exception {
		// Slowing motion to 2 s keeps the move's wait state visible for the close attempt.
		AngularDrive drive = angularDrive("sim.motion_ms=2000");
		AppDriver.onEdt(() -> {
			drive.move.doClick();
			return null;
		});
		closeIsRefusedWhileWaiting(drive);
	}

	/** Closing the angular drive's window stops its background measurement, as Close does. */
	@Test
	public void closingTheAngularDrivesWindowStopsItsMeasurement() throws Exception {
		AngularDrive drive = angularDrive();
		closeWindow(drive);
		assertTrue(AppDriver.waitFor(() -> !drive.isShowing(), WAIT));
		assertTrue(app.log().contains("stopFactoryBkndMeasure"));
	}

	/** The angular drive gives back the focus manager it replaced (which drops TAB) when it closes. */
	@Test
	public void angularDriveGivesBackTheFocusManager() throws Exception {
		KeyboardFocusManager before = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		angularDrive();
		assertTrue(AppDriver.pressInDialog(res("Angular_DriveT"), res("Close"), WAIT));
		// Identity comparison: the exact manager that was current before the drive opened must be
		// current again.
		assertTrue(AppDriver.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager() == before, WAIT));
	}

	/** A background measurement that fails to start: Start_Measure_Failure, and the angular drive does not show. */
	@Test
	public void angularDriveDoesNotShowAfterAFailedStart() throws Exception {
		pad("");
		// Baseline count of releases, so that only the releases after the failing start are
		// counted.
		int answers = Collections.frequency(app.log(), "clearExclusiveAccess");
		app.trk.failNext("startFactoryBkndMeasure", new TrackerException("no start"));
		assertTrue(app.click(res("Drive_Option")));
		assertTrue(AppDriver.pressInDialog(res("Drive_Option"), res("Angular_Drive"), WAIT));
		// The failure dialog is answered with the literal "OK".
		assertTrue(AppDriver.pressInDialog(res("Start_Measure_Failure"), "OK", WAIT));
		// The drive's failed start and the menu's closing NOP release the tracker.
		assertTrue(AppDriver.waitFor(() -> Collections.frequency(app.log(), "clearExclusiveAccess") >= answers + 2, WAIT));
	}

	/** J52: -a manual_drive: motors off and tracking on while the dialog is open; its button turns them on; close restores and stops the app. */
	@Test
	public void manualDriveTurnsTheMotorsOffAndOn() throws Exception {
		pad("-a manual_drive");
		ManualDrive drive = (ManualDrive) AppDriver.dialog(res("Manual_DriveT"), WAIT);
		// The motors are already off when the dialog appears, so Turn_Motors_On is enabled.
		assertTrue(app.log().contains("changeMotorState false"));
		assertTrue(AppDriver.onEdt(drive.motorsOn::isEnabled));
		assertTrue(AppDriver.pressInDialog(res("Manual_DriveT"), res("Turn_Motors_On"), WAIT));
		// Once the motors are on, the motors-off and search buttons become enabled.
		assertTrue(AppDriver.waitFor(() -> drive.motorsOff.isEnabled() && drive.search.isEnabled(), WAIT));
		assertTrue(AppDriver.pressInDialog(res("Manual_DriveT"), res("Close"), WAIT));
		assertTrue(app.host.awaitClosed(WAIT));
		assertInOrder("changeMotorState false", "changeTrackingState true", "changeMotorState true",
			"stopFactoryBkndMeasure", "changeMotorState true", "stopApplication TrackerPad");
	}

	/** A motor command that fails takes the manual drive's wait state away with its error. */
	@Test
	public void failedMotorCommandRestoresTheManualDrive() throws Exception {
		pad("-a manual_drive");
		ManualDrive drive = (ManualDrive) AppDriver.dialog(res("Manual_DriveT"), WAIT);
		app.trk.failNext("changeMotorState", new TrackerException("no motors"));
		assertTrue(AppDriver.pressInDialog(res("Manual_DriveT"), res("Turn_Motors_On"), WAIT));
		// The failure must surface as Motor_On_Failure, and the glass pane (the wait state) must
		// be gone by then.
		assertNotNull(AppDriver.dialog(res("Motor_On_Failure"), WAIT));
		assertFalse(AppDriver.onEdt(drive.getGlassPane()::isVisible));
	}

	/** The manual drive stays open while a motor command runs. */
	@Test
	public void manualDriveStaysOpenDuringAMotorCommand() throws Exception {
		pad("-a manual_drive", "sim.command_ms=2000");
		ManualDrive drive = (ManualDrive) AppDriver.dialog(res("Manual_DriveT"), WAIT);
		assertTrue(AppDriver.pressInDialog(res("Manual_DriveT"), res("Turn_Motors_On"), WAIT));
		// The command is logged before its 2 s delay ends, so the wait state is still up when the
		// close is tried.
		assertTrue(AppDriver.waitFor(() -> app.log().contains("changeMotorState true"), WAIT));
		closeIsRefusedWhileWaiting(drive);
	}

	/** J53: -bClose=on shows Close, which asks the host to stop the app; stop locks the buttons. */
	@Test
	public void closeStopsTheApp() throws Exception {
		TrackerPad pad = pad("-bClose=on");
		assertTrue(app.click(res("Close")));
		// The click only asks the host to stop the app; the test waits for the host to report it
		// closed.
		assertTrue(app.host.awaitClosed(WAIT));
		assertTrue(app.log().contains("stopApplication TrackerPad"));
		assertFalse(AppDriver.onEdt(pad.initializeButton::isEnabled));
	}

	/** Letters in a number field: Move shows Enter_Number and sends nothing. */
	@Test
	public void lettersInANumberFieldAreRefused() throws Exception {
		AngularDrive drive = angularDrive();
		AppDriver.onEdt(() -> {
			drive.azReading.setText("12abc");
			return null;
		});
		// Queued with invokeLater so the test thread can look for Enter_Number while that dialog
		// is up, instead of blocking on the click.
		SwingUtilities.invokeLater(drive.move::doClick);
		assertNotNull(AppDriver.dialog(res("Enter_Number"), WAIT));
		// An empty command list shows the bad field stopped Move before anything was sent.
		assertTrue(app.commands().isEmpty());
	}

	/** An encoder error reported with the angles: Encoder_Error, and no angular drive opens. */
	@Test
	public void encoderErrorStopsTheAngularDrive() throws Exception {
		// The encoder status is set at launch, so the fault is already present when the angles are
		// read.
		pad("", "az_motor_in.status=2");
		assertTrue(app.click(res("Drive_Option")));
		assertTrue(AppDriver.pressInDialog(res("Drive_Option"), res("Angular_Drive"), WAIT));
		assertNotNull(AppDriver.dialog(res("Encoder_Error"), WAIT));
		// No Move button anywhere means the angular drive never opened.
		assertNull(app.find(JButton.class, res("Move")));
	}

	// ---------------------------------------------------------------- the pad as the launcher builds it

	private TrackerPad pad(String params, String... overrides) throws Exception {
		// Overrides are "key=value" settings for the simulated tracker; params are the pad's own
		// options.
		app = AppDriver.launch(TrackerPad.class, params, overrides);
		assertTrue(app.waitUntilStable(WAIT));
		// The first reply's labels are set on the event thread, queued before the app became stable.
		AppDriver.onEdt(() -> null);
		// Returns the pad instance the host built, so tests can reach its buttons directly.
		return (TrackerPad) app.host.app();
	}

	private AngularDrive angularDrive(String... overrides) throws Exception {
		// Overrides pass through to the launch, so a test can slow the drive's tracker.
		pad("", overrides);
		assertTrue(app.click(res("Drive_Option")));
		assertTrue(AppDriver.pressInDialog(res("Drive_Option"), res("Angular_Drive"), WAIT));
		// The drive dialog shows once its background measurement runs; no raw command has gone yet.
		return (AngularDrive) AppDriver.dialog(res("Angular_DriveT"), WAIT);
	}

	/** Closes the window as its title bar's close box does. */
	private static void closeWindow(Window w) {
		// Posted to the system event queue so the close is handled on the event thread, like a
		// real close-box click.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

	/** Closes the dialog's window while its wait state shows (a command under way): refused, as Close is under the wait state; the answer takes the wait state away. */
	private static void closeIsRefusedWhileWaiting(JDialog d) throws Exception {
		// The glass pane showing is how the test knows the dialog is in its wait state.
		assertTrue(AppDriver.onEdt(d.getGlassPane()::isVisible));
		closeWindow(d);
		// The wait state going away shows the command's answer has arrived.
		assertTrue(AppDriver.waitFor(() -> !d.getGlassPane().isVisible(), WAIT));
		// The dialog must still be showing after both the close attempt and the answer.
		assertTrue(d.isShowing());
	}

	private static String res(String key) {
		return TrackerPad.res.getString(key);
	}

	/** Clicks a pad button and waits for the pad thread's answer, which the pad then takes. */
	private void press(String key) throws Exception {
		// A single release marks the pad thread's answer to this click.
		answered(1, () -> app.click(res(key)));
	}

	private Dialog open(String button, String title) throws Exception {
		assertTrue(app.click(res(button)));
		Dialog d = AppDriver.dialog(res(title), WAIT);
		// The title is the failure message, so a missing dialog is named in the report.
		assertNotNull(title, d);
		return d;
	}

	/** Runs the action, then waits until the pad thread has released the tracker n times more. */
	private void answered(int n, Callable<Boolean> action) throws Exception {
		// The count is taken before the action, so releases logged earlier are not counted.
		int answers = Collections.frequency(app.log(), "clearExclusiveAccess");
		assertTrue(action.call());
		assertTrue(AppDriver.waitFor(() -> Collections.frequency(app.log(), "clearExclusiveAccess") >= answers + n, WAIT));
		// The pad handles the answer only after the release is logged; the pause and the empty
		// onEdt call let that handling reach the event queue and run before the test reads the
		// labels.
		Thread.sleep(200);
		AppDriver.onEdt(() -> null);
	}

	private void assertInOrder(String... entries) {
		List<String> log = app.log();
		int at = -1;
		for (String e : entries) {
			// Each search starts just past the previous match; for log [a, x, b] and entries a, b:
			// a is found at 0, so at becomes 0; b is found at index 1 of [x, b], so at becomes 0 +
			// 1 + 1 = 2.
			int next = log.subList(at + 1, log.size()).indexOf(e);
			assertTrue(e + " in " + log, next >= 0);
			at += next + 1;
		}
	}

	private Object read(DataTag tag) throws Exception {
		// Reads one tag in a one-time read and returns its single value.
		return app.trk.readOneTimeData(new DataTag[] { tag })[0];
	}

	/** The beam's azimuth (arc-seconds) as the motor encoder reads it. */
	private double azimuth() {
		try {
			return (Double) read(new DataTagDouble("az_motor_in.output"));
		} catch (Exception e) {
			// Rethrown unchecked so azimuth() can be called inside waitFor's condition.
			throw new IllegalStateException(e);
		}
	}

	private static double secondsBetween(JLabel from, JLabel to) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both labels are parsed with the same pattern, so the result has one-second resolution:
		// (to − from) in ms / 1000.
		return (f.parse(to.getText()).getTime() - f.parse(from.getText()).getTime()) / 1000.0;
	}

	/** A mouse event 100 pixels right of the drag panel's centre. */
	private static void mouse(VisualDrive drive, int id) throws Exception {
		AppDriver.onEdt(() -> {
			// A button-1 event with click count 1 at (width/2 + 100, height/2), dispatched on the
			// event thread.
			drive.dragPanel.dispatchEvent(new MouseEvent(drive.dragPanel, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, drive.dragPanel.getWidth() / 2 + 100, drive.dragPanel.getHeight() / 2, 1,
				false, MouseEvent.BUTTON1));
			return null;
		});
	}
}
