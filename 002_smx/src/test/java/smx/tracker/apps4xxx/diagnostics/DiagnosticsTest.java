/*
 * Runs Diagnostics through the launcher on a fast, noise-free simulated tracker and exercises both
 * of its tabs. On the laser tab this covers monitoring, switching the laser, calibration, the
 * quadrant and output tests, and the report. On the backsights tab it covers beam breaks, the test
 * table, CSV saving and closing. Expected texts come from the app's own resource bundle, so they
 * follow its strings. Every read of a component runs on the event thread and is polled for up to
 * 15 s. Clicks are posted with invokeLater so that dialogs and file choosers opened by them do not
 * block the test. The tracker's call log then shows which commands were sent, and in what order.
 */
package smx.tracker.apps4xxx.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.TrackerAppHost;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

/** The Diagnostics jobs (J7-J16) through the launcher against the simulated tracker. */
public class DiagnosticsTest {
	/**
	 * The bundle is shared with the app, so the expected texts match the ones it shows.
	 */
	private static final ResourceBundle res = Diagnostics.res;
	/** A quick tracker without noise. */
	private static final String[] QUICK = { "sim.sample_rate=100000", "sim.motion_ms=5", "sim.command_ms=5",
		"sim.laser_warmup_ms=50", "sim.busy_event_delay_ms=50", "sim.noise.distance=0", "sim.noise.angle=0",
		"sim.noise.quad=0" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppDriver driver;
	private Diagnostics app;

	/** Starts the app and waits until the controls of its tab are enabled. */
	private void launch(String params, String... state) throws Exception {
		// QUICK comes before the test's own state, so a test's entry overrides it:
		// sim.motion_ms=3000 replaces QUICK's 5.
		driver = AppDriver.launch(Diagnostics.class, params, Stream.concat(Arrays.stream(QUICK), Arrays.stream(state))
			.toArray(String[]::new));
		app = (Diagnostics) driver.host.app();
		// The tabs' show and hide events are queued when the tabs are added: wait until they are done.
		waitFor(() -> app.jBacksightsPane != null && app.jBacksightsPane.getParent() != null);
		// The selected tab's Home button becoming enabled while the app is not busy shows that the
		// app is ready for clicks.
		waitFor(() -> !app.isBusy() && ((DiagnosticsPanel) tabs().getSelectedComponent()).ctrlHome.isEnabled());
	}

	@After
	public void close() throws Exception {
		// The close is asserted, so a test that leaves its app running fails.
		if (driver != null)
			assertTrue(driver.close(10000));
	}

	private JTabbedPane tabs() {
		// Both panes sit in the same tabbed pane, so the laser pane's parent is that pane.
		return (JTabbedPane) app.jLaserPane.getParent();
	}

	private DiagnosticsLaserPane laser() {
		return (DiagnosticsLaserPane) app.jLaserPane;
	}

	private DiagnosticsBacksightsPane backsights() {
		return (DiagnosticsBacksightsPane) app.jBacksightsPane;
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		return AppDriver.onEdt(c);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Unlike AppDriver.waitFor, this asserts, so a timeout fails the test at once. The
		// condition runs on the event thread.
		assertTrue("timed out", AppDriver.waitFor(() -> {
			try {
				return edt(condition);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 15000));
	}

	private static void click(AbstractButton b) {
		// This returns at once. A dialog opened by the click is then found with AppDriver.dialog
		// or pressInDialog.
		SwingUtilities.invokeLater(b::doClick);
	}

	private void saveAs(String name) throws Exception {
		JFileChooser[] chooser = new JFileChooser[1];
		assertTrue(AppDriver.waitFor(() -> {
			try {
				// A null text matches any file chooser. Polling continues until one is showing.
				return (chooser[0] = driver.find(JFileChooser.class, null)) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 15000));
		SwingUtilities.invokeLater(() -> {
			// The app adds its own extension: the name laser is read back as laser.txt.
			chooser[0].setSelectedFile(new File(folder.getRoot(), name));
			chooser[0].approveSelection();
		});
	}

	private boolean logged(String entry) {
		return driver.log().contains(entry);
	}

	@Test
	public void j7LaunchOpensTheLaserTabAndRefusesWhileFactoryBackgroundMeasurementRuns() throws Exception {
		launch("");
		// Index 0 is the laser tab, which is selected when no -a option is given.
		assertEquals(0, (int) edt(() -> tabs().getSelectedIndex()));
		assertTrue(driver.find(AbstractButton.class, res.getString("Close")).isEnabled());

		// Another client's factory background measurement runs: the app says so and closes.
		Tracker trk = new Tracker(new Properties());
		trk.startFactoryBkndMeasure(new MeasureCfg(1, new AverageFilter(), new NullStartTrigger(),
			new IntervalTrigger(1)), new DataTag[] { new DataTagDouble("laser.output") });
		TrackerAppHost host = TrackerAppHost.launch(Diagnostics.class.getName(), "", null, trk);
		assertTrue(AppDriver.pressInDialog(res.getString("Factory_bknd_measurements_in_progress"), "OK", 15000));
		assertTrue(host.awaitClosed(10000));
		assertTrue(trk.log().contains("stopApplication Diagnostics"));
	}

	/** A failed read of the laser state at launch is reported; the app closes and gives back exclusive access. */
	@Test
	public void failedLaserStateReadAtLaunchClosesTheApp() throws Exception {
		Tracker trk = new Tracker(new Properties());
		// failNext makes the app's first read of laser.int_output fail, and the dialog shows the
		// exception's message.
		trk.failNext("readOneTimeData laser.int_output", new TrackerException("no laser state"));
		TrackerAppHost host = TrackerAppHost.launch(Diagnostics.class.getName(), "", null, trk);
		assertTrue(AppDriver.pressInDialog("no laser state", "OK", 15000));
		assertTrue(host.awaitClosed(10000));
		assertTrue(trk.log().contains("clearExclusiveAccess"));
	}

	@Test
	public void j8LaserTabMonitorsPwmStateWeatherAndReturnPower() throws Exception {
		launch("", "laser.output=0.456", "quad_a_up.output=0.2", "quad_b_up.output=0.2", "quad_c_up.output=0.2",
			"quad_d_up.output=0.2");
		// Waiting on the power field first means monitoring data has arrived before the other
		// fields are checked.
		waitFor(() -> "94.1".equals(laser().jlblOuputPower.getText()));
		assertEquals("45%", edt(() -> laser().jLabel3.getText()));
		assertEquals(res.getString("Laser_stable"), edt(() -> laser().jlblLaserState.getText()));
		assertEquals(Color.green, edt(() -> laser().jlblLaserState.getBackground()));
		assertEquals(Color.green, edt(() -> laser().jlblOuputPower.getForeground()));
		assertEquals("50.0", edt(() -> laser().jTextField9.getText()));
		// Setting only the temperature status empties the temperature field and switches its icon
		// to errorSettingIcon.
		driver.trk.set("ambient_temp.status", "2");
		waitFor(() -> laser().jTextField7.getText().isEmpty());
		assertEquals(laser().errorSettingIcon, edt(() -> laser().jlblTemperature.getIcon()));
	}

	@Test
	public void j9LaserOffAndOnThroughTheCycleAndCountdownDialogs() throws Exception {
		launch("", "laser.int_output=0");
		// The button's first label follows the laser state.
		assertEquals(res.getString("Turn_Laser_on"), edt(() -> laser().ctrlLaser.getText()));
		click(laser().ctrlLaser);
		waitFor(() -> res.getString("Turn_Laser_off").equals(laser().ctrlLaser.getText()));
		assertTrue(logged("command laser on"));

		click(laser().ctrlLaser);
		// Switching off while the laser is on opens the cycle dialog. Ticking the timer with a
		// delay of 0 before leaving the laser off makes the next switch-off run the countdown.
		AppDriver.dialog(res.getString("Cycle_laser_power"), 15000);
		JCheckBox useTimer = driver.find(JCheckBox.class, res.getString("Use_timer_next_time"));
		JSpinner delay = driver.find(JSpinner.class, null);
		SwingUtilities.invokeAndWait(() -> {
			useTimer.setSelected(true);
			delay.setValue(0);
		});
		assertTrue(driver.click(res.getString("Leave_Laser_off")));
		waitFor(() -> res.getString("Turn_Laser_on").equals(laser().ctrlLaser.getText()) && laser().ctrlLaser.isEnabled());
		assertTrue(logged("command laser off"));

		click(laser().ctrlLaser);
		waitFor(() -> res.getString("Turn_Laser_off").equals(laser().ctrlLaser.getText()) && laser().ctrlLaser.isEnabled());
		click(laser().ctrlLaser);
		// The countdown of 0 minutes turns the laser on again by itself.
		AppDriver.dialog(res.getString("Time_remaining"), 15000);
		waitFor(() -> res.getString("Turn_Laser_off").equals(laser().ctrlLaser.getText()) && laser().ctrlLaser.isEnabled());
		// Five commands in all: on from the first click, off from the dialog, on from the third
		// click, off from the fourth click, and on when the zero countdown ends.
		assertEquals(Arrays.asList("laser on", "laser off", "laser on", "laser off", "laser on"), driver.commands());
	}

	@Test
	public void j10DarkLevelCalibration() throws Exception {
		launch("");
		click(laser().ctrlCalibrate);
		// The button becoming enabled again marks the end of the calibration.
		waitFor(() -> logged("command calibrate darklev") && laser().ctrlCalibrate.isEnabled());
	}

	@Test
	public void j11NoTargetQuadrantTestMovesOffTargetAndBack() throws Exception {
		launch("", "quad_a_up.output=0.30", "quad_b_up.output=0.2", "quad_c_up.output=0.10",
			"quad_d_up.output=0.2");
		click(laser().ctrlDrkLvlTest);
		waitFor(() -> "0.0".equals(laser().jTextField5.getText()));
		assertEquals("20.0 20.0 20.0", edt(() -> laser().jTextField2.getText() + " "
			+ laser().jTextField3.getText() + " " + laser().jTextField4.getText()));
		// The log holds both moves: the one away from the target and the one back to 0.3 1.5 2.0.
		assertTrue(logged("move 0.01746 0.01746 1.0 false"));
		assertTrue(logged("move 0.3 1.5 2.0 false"));
	}

	/** Closing the app while the no-target test is off the target moves the head back. */
	@Test
	public void closingDuringTheNoTargetTestMovesBack() throws Exception {
		launch("", "sim.motion_ms=3000");
		click(laser().ctrlDrkLvlTest);
		waitFor(() -> logged("move 0.01746 0.01746 1.0 false"));
		assertTrue(driver.close(15000));
		// The move back is already logged by the time close returns.
		assertTrue(logged("move 0.3 1.5 2.0 false"));
	}

	@Test
	public void j12OutputPowerOnTheBackMirror() throws Exception {
		launch("", "sim.quad_dark=0");
		click(laser().ctrlOutputTest);
		waitFor(() -> "60.0".equals(laser().jTxtOutPutPower.getText()));
		assertTrue(logged("command moveto zero"));
		// The last search comes before the last changeTargetType, so the target type is restored
		// after the search.
		assertTrue(driver.log().lastIndexOf("search 0.02") < driver.log().lastIndexOf("changeTargetType SMRTargetType"));
	}

	/** A search that finds no back mirror still restores the target type and the position. */
	@Test
	public void outputPowerTestWithoutTheMirrorRestoresTargetTypeAndPosition() throws Exception {
		launch("");
		// The next search raises a TrackerException, and the dialog shows its message.
		driver.host.operate("fail TrackerException search");
		click(laser().ctrlOutputTest);
		assertTrue(AppDriver.pressInDialog("Operator failure: search", "OK", 15000));
		waitFor(() -> logged("changeTargetType SMRTargetType") && logged("move 0.3 1.5 2.0 false"));
	}

	@Test
	public void j13SaveAsThenSaveTheLaserReport() throws Exception {
		launch("");
		// The PWM label must hold a value first, since the report is checked for it.
		waitFor(() -> !laser().jLabel3.getText().isEmpty());
		click(laser().ctrlSave);
		saveAs("laser");
		File report = new File(folder.getRoot(), "laser.txt");
		waitFor(() -> report.length() > 0);
		String text = new String(Files.readAllBytes(report.toPath()));
		assertTrue(text, text.startsWith(res.getString("Laser_results")) && text.contains(res.getString("PWM") + " : 45 %"));
		// The second save handles no file chooser, and the report still grows past its first
		// length.
		click(laser().ctrlSave);
		waitFor(() -> report.length() > text.length());
	}

	@Test
	public void j14BacksightsMonitorReportsABrokenBeamAndHomeRecoversIt() throws Exception {
		launch("-a qbc");
		// -a qbc opens the backsights tab, at index 1.
		assertEquals(1, (int) edt(() -> tabs().getSelectedIndex()));
		waitFor(() -> "2.000000".equals(backsights().ctrlInter.getText()));
		assertEquals("17.1887 85.9437", edt(() -> backsights().ctrlAz.getText() + " " + backsights().ctrlZe.getText()));

		// A beam broken before any test has started brings up the error dialog, leaves only Home
		// enabled, and turns the azimuth red.
		driver.trk.breakBeam();
		assertTrue(AppDriver.pressInDialog(res.getString("Beam_broke_err_before_test_started"), "OK", 15000));
		waitFor(() -> backsights().ctrlHome.isEnabled() && !backsights().ctrlStartStop.isEnabled());
		assertEquals(Color.red, edt(() -> backsights().ctrlAz.getForeground()));
		driver.trk.set("sim.target.azimuth", "0.6");
		driver.trk.restoreBeam();
		click(backsights().ctrlHome);
		// After Home, the readings change and Start/Stop is enabled again.
		waitFor(() -> "0.160000".equals(backsights().ctrlInter.getText()) && backsights().ctrlStartStop.isEnabled());
		assertTrue(logged("home false"));
		assertEquals(Color.white, edt(() -> backsights().ctrlAz.getForeground()));
		// the mode can be chosen again, and the next test runs in it
		waitFor(() -> backsights().ctrlIFMMode.isEnabled() && backsights().ctrlADMMode.isEnabled());
		click(backsights().ctrlIFMMode);
		click(backsights().ctrlStartStop);
		waitFor(() -> logged("changeDistanceMeasureMode InterferometerOnly") && backsights().ctrlSaveAs.isEnabled());
	}

	/** A dash with only spaces after it is skipped, and the options after it still count. */
	@Test
	public void aDashWithoutAnOptionIsSkipped() throws Exception {
		launch("- -a qbc");
		assertEquals(1, (int) edt(() -> tabs().getSelectedIndex()));
	}

	/** New units sent while the app runs reach the monitor's lengths and angles. */
	@Test
	public void laterUnitsReachTheBacksightsMonitor() throws Exception {
		launch("-a qbc");
		waitFor(() -> "2.000000".equals(backsights().ctrlInter.getText()));
		// -u mm,gon switches lengths to millimetres with three decimals, so 2.000000 becomes
		// 2000.000, and switches angles to gon.
		driver.host.operate("params -u mm,gon");
		waitFor(() -> "2000.000".equals(backsights().ctrlInter.getText()));
		assertEquals("19.0986 95.4930", edt(() -> backsights().ctrlAz.getText() + " " + backsights().ctrlZe.getText()));
	}

	@Test
	public void j15TwoFaceBacksightTestFillsTheTableThenSavesAsCsvAndClears() throws Exception {
		launch("-a qbc");
		click(backsights().ctrlIFMMode);
		click(backsights().ctrlStartStop);
		waitFor(() -> backsights().ctrlSaveAs.isEnabled());
		assertTrue(logged("changeDistanceMeasureMode InterferometerOnly"));
		// The first InterferometerOnly entry comes before the last InterferometerSetByADM entry,
		// so the mode is restored after the test.
		assertTrue(driver.log().indexOf("changeDistanceMeasureMode InterferometerOnly")
			< driver.log().lastIndexOf("changeDistanceMeasureMode InterferometerSetByADM"));
		JTable table = driver.find(JTable.class, null);
		assertEquals("0.000000", edt(() -> backsights().ctrlTotal.getText()));
		// With all noise off, the total and columns 6 and 7 of the first row are exactly zero.
		assertEquals("0.000000 0.000000", edt(() -> table.getValueAt(0, 6) + " " + table.getValueAt(0, 7)));

		click(backsights().ctrlSaveAs);
		saveAs("backsights");
		File csv = new File(folder.getRoot(), "backsights.csv");
		waitFor(() -> csv.length() > 0);
		String text = new String(Files.readAllBytes(csv.toPath()));
		assertTrue(text, text.contains(res.getString("Reference_position") + "," + res.getString("Date") + ","));

		click(backsights().ctrlClear);
		// Clear empties the table and disables Save.
		waitFor(() -> table.getRowCount() == 0 && !backsights().ctrlSave.isEnabled());
	}

	@Test
	public void j16CloseStopsTheMonitorAndTheApp() throws Exception {
		launch("");
		assertTrue(driver.click(res.getString("Close")));
		assertTrue(driver.host.awaitClosed(10000));
		// Close both stops the factory background measurement and asks the tracker to stop the
		// app.
		assertTrue(logged("stopFactoryBkndMeasure"));
		assertTrue(logged("stopApplication Diagnostics"));
		// each start of the monitor is stopped once, the last one at the close
		assertEquals(driver.log().stream().filter(s -> s.startsWith("startFactoryBkndMeasure ")).count(),
			driver.log().stream().filter("stopFactoryBkndMeasure"::equals).count());
	}
}
