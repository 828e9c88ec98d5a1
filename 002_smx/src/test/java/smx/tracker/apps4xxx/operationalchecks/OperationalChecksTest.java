/*
 * Runs the OperationalChecks app on a simulated tracker and walks through its tabs. It covers the
 * General readouts, the static, dynamic and closure Repeatability tests, the two-face Backsights
 * test, the ADM accuracy test and settings, and saving results. launch adds noiseless,
 * fast-sampling overrides, then waits for the tab pane and for the app's background measurement.
 * find records the tab pane in tabs as a side effect, so select works only after launch. Result
 * tables are read through rows on the event thread as comma-separated lines, and log and count
 * search the tracker log by prefix so the order of calls can be compared by index.
 */
package smx.tracker.apps4xxx.operationalchecks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static smx.tracker.apps4xxx.AppDriver.onEdt;
import static smx.tracker.apps4xxx.AppDriver.waitFor;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.TrackerAppHost;
import smx.tracker.apps4xxx.AppDriver;

public class OperationalChecksTest {

	private AppDriver app;
	private JTabbedPane tabs;

	/** Launches the app on a noiseless, fast tracker and waits for the first background sample. */
	private void launch(String params, String... overrides) throws Exception {
		// The caller's overrides come first, and the three fixed ones are appended after them.
		String[] all = Arrays.copyOf(overrides, overrides.length + 3);
		all[overrides.length] = "sim.noise.distance=0";
		all[overrides.length + 1] = "sim.noise.angle=0";
		all[overrides.length + 2] = "sim.sample_rate=100000";
		app = AppDriver.launch(OperationalChecks.class, params, all);
		assertTrue(app.waitUntilStable(10000));
		// find stores the tab pane in tabs, which the tab count check here and select rely on.
		assertTrue(waitFor(() -> find(JTabbedPane.class) != null && tabs.getTabCount() > 0, 10000));
		// The app has started its background measurement, so readouts are about to arrive.
		assertTrue(waitFor(() -> log("startFactoryBkndMeasure") >= 0, 10000));
	}

	/** The first component of a type in the frame or a showing dialog. */
	private <T extends java.awt.Component> T find(Class<T> type) {
		// app.find's checked exception is rethrown unchecked, so find can run inside waitFor
		// conditions.
		T found = quietly(() -> app.find(type, null));
		if (found instanceof JTabbedPane)
			tabs = (JTabbedPane) found;
		return found;
	}

	private void select(int tab) throws Exception {
		onEdt(() -> {
			tabs.setSelectedIndex(tab);
			return null;
		});
	}

	/** The last index of a tracker log entry starting with prefix, or -1. */
	private int log(String prefix) {
		// Searched from the end, so with repeated calls the latest one counts. -1 compares below
		// any real index, which the ordering checks rely on.
		List<String> log = app.log();
		for (int i = log.size() - 1; i >= 0; i--)
			if (log.get(i).startsWith(prefix))
				return i;
		return -1;
	}

	/**
	 * Turns a checked failure into IllegalStateException for lambdas that can't throw.
	 */
	private static <T> T quietly(Callable<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The number of tracker log entries starting with prefix. */
	private long count(String prefix) {
		return app.log().stream().filter(e -> e.startsWith(prefix)).count();
	}

	/** The rows of a pane's table, comma-separated. */
	private static String[] rows(OpChecksPanel pane) {
		// The table text is built on the event thread. The regex \R splits on any line break, and
		// the first line, the header, is dropped, so an empty table gives no rows.
		String[] lines = quietly(() -> onEdt(() -> pane.resultsPanel.getTableData(",")).split("\\R"));
		return Arrays.copyOfRange(lines, 1, lines.length);
	}

	private static boolean enabled(javax.swing.JComponent c) {
		return quietly(() -> onEdt(() -> c.isEnabled()));
	}

	@After
	public void close() throws Exception {
		if (app != null)
			assertTrue(app.close(15000));
	}

	/** J28: the four tabs on an ADM tracker; the General page shows the return intensity, the weather and the probes. */
	@Test
	public void launchesWithItsTabsAndTheGeneralPage() throws Exception {
		launch("");
		assertEquals(Arrays.asList("General", "Repeatability", "Backsights", "ADM"),
			onEdt(() -> Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3))));
		OpChecksSMRPane general = find(OpChecksSMRPane.class);
		// The four quadrants return 0.85 of the baseline plus their dark level: capped at 100 %.
		assertTrue(waitFor(() -> "100.0".equals(general.ctrlIntensity.getText()), 5000));
		assertEquals("760.0 mmHg", general.weatherValues[1].getText());
		assertEquals("Valid", general.weatherStatus[1].getText());
		assertEquals(Arrays.asList("Air", "20.1 \u00b0C", "Valid"), Arrays.asList(general.probeFields[0][0].getText(),
			general.probeFields[0][1].getText(), general.probeFields[0][2].getText()));
		// probeFields is indexed by probe row, then by name, value and status. Row 0 is an air
		// probe at 20.1 °C, and row 2 has no probe.
		assertEquals("None", general.probeFields[2][0].getText());
	}

	/** J28: a factory background measurement already running is fatal; the app closes itself. */
	@Test
	public void refusesToRunBesideAFactoryBackgroundMeasurement() throws Exception {
		Tracker trk = new Tracker(new Properties());
		// Started on the tracker before the app exists, so the app finds a factory background
		// measurement already running.
		trk.startFactoryBkndMeasure(new MeasureCfg(1, new AverageFilter(), new NullStartTrigger(), new IntervalTrigger(1)),
			new DataTag[0]);
		TrackerAppHost host = TrackerAppHost.launch(OperationalChecks.class.getName(), "", null, trk);
		assertTrue(AppDriver.pressInDialog("Factory background measurements are already in progress.", "OK", 10000));
		assertTrue(host.awaitClosed(10000));
		assertTrue(trk.log().contains("stopApplication OperationalChecks"));
	}

	/** -a qbc opens on Backsights; a tracker without ADM has no ADM tab, and one with 4 probes launches too. */
	@Test
	public void quickBacksightsOpensOnBacksights() throws Exception {
		// adm_state.int_output=0 removes the ADM tab, leaving three. The extra temperature sensors
		// only have to not stop the launch.
		launch("-a qbc", "adm_state.int_output=0", "sim.ext_temp.sensors=4");
		assertEquals(3, (int) onEdt(() -> tabs.getTabCount()));
		assertEquals("Backsights", onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));
	}

	/** J29: the monitor, a beam break (message once, only Home left) and Home, which restarts the monitor. */
	@Test
	public void beamBreakLeavesHomeWhichRecovers() throws Exception {
		launch("");
		select(1);
		OpChecksRepeatabilityPane pane = find(OpChecksRepeatabilityPane.class);
		// The monitor is running once both the azimuth and the 2 m distance are shown.
		assertTrue(waitFor(() -> "17.1887".equals(pane.ctrlAz.getText()) && "2.000000".equals(pane.ctrlInter.getText()), 5000));
		app.trk.breakBeam();
		assertTrue(AppDriver.pressInDialog("The beam is broken.", "OK", 5000));
		assertTrue(waitFor(() -> log("stopFactoryBkndMeasure") >= 0, 5000));
		// The app has handled the not-busy event that the stop sent out: only Home comes back.
		CountDownLatch idle = new CountDownLatch(1);
		app.trk.addBusyListener(e -> {
			if (!e.getBkndMeasureState())
				idle.countDown();
		});
		assertTrue(idle.await(10, TimeUnit.SECONDS));
		onEdt(() -> null);
		assertFalse(enabled(pane.ctrlStartStop));
		assertTrue(enabled(pane.ctrlHome));
		app.trk.restoreBeam();
		// A late busy event can disable Home for a moment and swallow a click: click until home is sent.
		for (long end = System.currentTimeMillis() + 15000; log("home false") < 0; Thread.sleep(500)) {
			assertTrue("home sent", System.currentTimeMillis() < end);
			app.click("Home");
		}
		// The SMR is in the home nest, at tmr_dist.
		assertTrue(waitFor(() -> "0.160000".equals(pane.ctrlInter.getText()), 5000));
		assertTrue(enabled(pane.ctrlStartStop));
		// Order in the log: the monitor stopped, then home sent, then the monitor started again.
		assertTrue(log("stopFactoryBkndMeasure") < log("home false") && log("home false") < log("startFactoryBkndMeasure"));
	}

	/** J30: the static test asks for its delay, adds a row a sample against the reference, and stops. */
	@Test
	public void staticRepeatabilityAddsRowsUntilStopped() throws Exception {
		launch("");
		select(1);
		OpChecksRepeatabilityPane pane = find(OpChecksRepeatabilityPane.class);
		// With a 0.1 s delay the test adds a row for each sample until it is stopped.
		startStatic("0.1");
		assertTrue(waitFor(() -> rows(pane).length >= 1, 5000));
		// Moving the target 1 um beyond 2 m makes the newest row show a deviation of 0.000001 from
		// the reference.
		app.trk.set("sim.target.distance", "2.000001");
		assertTrue(waitFor(() -> rows(pane)[rows(pane).length - 1].contains(",0.000001,"), 5000));
		String first = rows(pane)[0];
		assertTrue(first, first.startsWith("Static,1.905887  0.589560  0.141474,"));
		assertTrue(app.log().contains("startMeasurePoint 2000 AverageFilter NullStartTrigger IntervalTrigger"));
		assertTrue(app.click("Stop test"));
		assertTrue(waitFor(() -> "Start test".equals(pane.ctrlStartStop.getText()), 5000));
		// The last stopMeasurePoint comes after the last startMeasurePoint, so no measurement is
		// left running.
		assertTrue(log("stopMeasurePoint") > log("startMeasurePoint"));
	}

	/** Static test error paths: an empty delay starts nothing, "." is refused; an invalid point stops the test with its message. */
	@Test
	public void staticRepeatabilityRefusesAnEmptyDelayAndStopsOnAnInvalidPoint() throws Exception {
		// The monitor's statuses stay valid, so only the test's own points turn invalid.
		launch("", "az_corrected.status=0", "el_corrected.status=0", "dist_corrected.status=0");
		select(1);
		OpChecksRepeatabilityPane pane = find(OpChecksRepeatabilityPane.class);
		// An empty delay starts nothing, and Start test comes back enabled.
		startStatic("");
		assertTrue(waitFor(() -> enabled(pane.ctrlStartStop), 5000));
		// "." is no number: OK leaves the dialog open, and Cancel gives the pane back.
		startStatic(".");
		assertTrue(AppDriver.pressInDialog("Static test delay", "Cancel", 5000));
		assertTrue(waitFor(() -> enabled(pane.ctrlStartStop), 5000));
		// Neither the empty delay nor the refused one reached the tracker.
		assertEquals(-1, log("startMeasurePoint"));
		startStatic("0.1");
		assertTrue(waitFor(() -> "Stop test".equals(pane.ctrlStartStop.getText()), 5000));
		// laser.int_output=1 makes the test's own points invalid while the test runs.
		app.trk.set("laser.int_output", "1");
		assertTrue(AppDriver.pressInDialog("The measured data is invalid.", "OK", 5000));
		assertTrue(waitFor(() -> "Start test".equals(pane.ctrlStartStop.getText()), 5000));
		assertTrue(log("stopMeasurePoint") > log("startMeasurePoint"));
	}

	/** Samples that come while no static test runs are dropped: the next test's rows are all fresh. */
	@Test
	public void staticRepeatabilityDropsTheSamplesBetweenTests() throws Exception {
		launch("");
		select(1);
		OpChecksRepeatabilityPane pane = find(OpChecksRepeatabilityPane.class);
		startStatic("0.1");
		assertTrue(waitFor(() -> rows(pane).length >= 1, 5000));
		// The event thread waits for samples, then stops the test: their batches come after the stop.
		long read = count("readMeasurePointData");
		// The event thread is blocked in waitFor until three more batches are read, and only then
		// does the click stop the test. Those batches can therefore only be handled after the
		// stop.
		onEdt(() -> {
			waitFor(() -> count("readMeasurePointData") >= read + 3, 5000);
			pane.ctrlStartStop.doClick();
			return null;
		});
		assertTrue(waitFor(() -> "Start test".equals(pane.ctrlStartStop.getText()), 5000));
		int before = rows(pane).length;
		// The distance changes between tests, so a leftover sample from 2.000 m would differ from
		// the new 2.001 m reference.
		app.trk.set("sim.target.distance", "2.001");
		assertTrue(waitFor(() -> "2.001000".equals(pane.ctrlInter.getText()), 5000));
		startStatic("0.1");
		assertTrue(waitFor(() -> rows(pane).length > before, 5000));
		// The fifth field of the first new row is 0.000000. A leftover sample would give 0.001
		// against the reference, so the row is fresh.
		assertEquals("0.000000", rows(pane)[before].split(",")[4]);
	}

	/** Starts the static test with this delay typed into its dialog. */
	private void startStatic(String delay) throws Exception {
		assertTrue(app.click("Start test"));
		Dialog dialog = AppDriver.dialog("Static test delay", 5000);
		// Only the text field inside the delay dialog is set; other text fields in the frame are
		// skipped.
		for (JTextField field : app.findAll(JTextField.class, null))
			if (SwingUtilities.getWindowAncestor(field) == dialog)
				onEdt(() -> {
					field.setText(delay);
					return null;
				});
		assertTrue(AppDriver.pressInDialog("Static test delay", "OK", 5000));
	}

	/** J31: the dynamic test takes a reference at the start and a row at each Measure. */
	@Test
	public void dynamicRepeatabilityMeasuresAgainstItsReference() throws Exception {
		OpChecksRepeatabilityPane pane = startMeasureTest("Dynamic");
		// Moves the target after the reference was taken: 2.00001 - 2 = 0.00001, shown as 0.000010
		// and, as reference minus current, -0.000010.
		app.trk.set("sim.target.distance", "2.00001");
		String row = measure(pane);
		// Reference minus current: the target went 10 um away along the beam.
		assertTrue(row, row.matches("Dynamic,.*,0\\.000010,.*,-0\\.000010,0\\.0000,0\\.0000"));
	}

	/** Stop while a dynamic Measure is under way: its late reply adds no row, throws nothing and leaves Measure off. */
	@Test
	public void stopDuringADynamicMeasureLeavesMeasureOff() throws Exception {
		OpChecksRepeatabilityPane pane = startMeasureTest("Dynamic");
		Throwable[] thrown = new Throwable[1];
		// Measure and Stop in one event: the measure's reply comes after the stop.
		onEdt(() -> {
			// An exception thrown by the late reply on the event thread would be caught into
			// thrown. The handler is cleared again afterwards.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
			pane.ctrlMeasure.doClick();
			pane.ctrlStartStop.doClick();
			return null;
		});
		assertTrue(waitFor(() -> "Start test".equals(pane.ctrlStartStop.getText()), 5000));
		onEdt(() -> {
			Thread.currentThread().setUncaughtExceptionHandler(null);
			return null;
		});
		assertNull(thrown[0]);
		assertFalse(enabled(pane.ctrlMeasure));
		// The late reply added no row.
		assertEquals(0, rows(pane).length);
	}

	/** J32: the closure test shows the closure against the home nest and adds it at each Measure. */
	@Test
	public void closureRepeatabilityRecordsTheClosure() throws Exception {
		OpChecksRepeatabilityPane pane = startMeasureTest("Closure");
		String row = measure(pane);
		// 2 m to the SMR less the 0.16 m of the home nest, in Total and dR.
		assertTrue(row, row.matches("Closure,.*,1\\.840000, , , ,1\\.840000, , "));
		assertEquals("1.840000", pane.ctrlTotal.getText());
	}

	/** Starts the Repeatability test of this type that waits for Measure. */
	private OpChecksRepeatabilityPane startMeasureTest(String type) throws Exception {
		launch("");
		select(1);
		OpChecksRepeatabilityPane pane = find(OpChecksRepeatabilityPane.class);
		// the first background sample has come
		assertTrue(waitFor(() -> "2.000000".equals(pane.ctrlInter.getText()), 5000));
		// Selects the test type first, then starts it. Measure is enabled once the test waits for
		// it.
		assertTrue(app.click(type));
		assertTrue(app.click("Start test"));
		assertTrue(waitFor(() -> enabled(pane.ctrlMeasure), 5000));
		return pane;
	}

	/** Measure, and the one row it adds. */
	private String measure(OpChecksRepeatabilityPane pane) throws Exception {
		assertTrue(app.click("Measure"));
		// Exactly one row is expected after a single Measure.
		assertTrue(waitFor(() -> rows(pane).length == 1, 5000));
		return rows(pane)[0];
	}

	/** J33: the two-face test; at a zenith of 0.5 rad an azimuth deviation counts r sin(ze) dAz, not the r dAz that the code first had. */
	@Test
	public void backsightTestWeighsTheAzimuthBySinZenith() throws Exception {
		// A zenith of 0.5 rad fixes sin(ze). The 1 s motion leaves time to move the target while
		// the tracker turns.
		launch("", "sim.target.zenith=0.5", "sim.motion_ms=1000");
		select(2);
		OpChecksBacksightsPane pane = find(OpChecksBacksightsPane.class);
		assertTrue(app.click("Start test"));
		// The SMR moves 0.1 mrad in azimuth while the tracker turns to its back face.
		assertTrue(waitFor(() -> log("toggleSightOrientation") >= 0, 5000));
		// From 2 m away, 2 × sin 0.5 × 0.0001 ≈ 2 × 0.4794 × 0.0001 ≈ 0.000096, whereas 2 × 0.0001
		// would give 0.000200.
		app.trk.set("sim.target.azimuth", "0.3001");
		assertTrue(waitFor(() -> rows(pane).length == 1, 10000));
		assertTrue(rows(pane)[0], rows(pane)[0].endsWith(",0.000096"));
		assertEquals("0.000096", pane.ctrlTotal.getText());
	}

	/** J34: the ADM accuracy test homes, then each Measure sets the distance with the ADM and adds the difference. */
	@Test
	public void admAccuracyTestMeasuresTheAdmAgainstTheInterferometer() throws Exception {
		launch("");
		select(3);
		OpChecksADMPane pane = find(OpChecksADMPane.class);
		assertTrue(app.click("Start test"));
		assertTrue(AppDriver.pressInDialog("Please place the SMR in the home nest.", "OK", 5000));
		assertTrue(waitFor(() -> enabled(pane.ctrlMeasure), 5000));
		// The ADM scale is read before the tracker homes.
		assertTrue(log("readOneTimeData adm_crs_scale_std.output") < log("home false"));
		assertTrue(app.click("Measure"));
		assertTrue(waitFor(() -> rows(pane).length == 1, 5000));
		// On the noiseless target the ADM and the interferometer agree, so the difference is
		// 0.000000.
		assertTrue(rows(pane)[0], rows(pane)[0].endsWith(",0.000000"));
		assertTrue(app.commands().contains("sd ?"));
		assertTrue(app.click("Stop test"));
		assertTrue(waitFor(() -> "Start test".equals(pane.ctrlStartStop.getText()), 5000));
	}

	/** J34 error path: a mirror is no SMR, the test does not start, and the pane is given back. */
	@Test
	public void admAccuracyTestRefusesATargetThatIsNoSmr() throws Exception {
		// target.int_output=1 gives the tracker a target that the app does not accept as an SMR.
		launch("", "target.int_output=1");
		select(3);
		OpChecksADMPane pane = find(OpChecksADMPane.class);
		assertTrue(app.click("Start test"));
		assertTrue(AppDriver.pressInDialog("Please place the SMR in the home nest.", "OK", 5000));
		// The not-busy event after the refusal comes while its message is read.
		assertTrue(AppDriver.dialog("The current target is not an SMR.", 5000) != null);
		// A busy event arrives while the refusal message is open. Waiting for it before OK means
		// the pane is checked after that event was handled.
		CountDownLatch read = new CountDownLatch(1);
		app.trk.addBusyListener(e -> read.countDown());
		assertTrue(read.await(10, TimeUnit.SECONDS));
		assertTrue(AppDriver.pressInDialog("The current target is not an SMR.", "OK", 5000));
		// No home was ever sent.
		assertEquals(-1, log("home"));
		assertFalse(enabled(pane.ctrlMeasure));
		assertEquals("Start test", pane.ctrlStartStop.getText());
		assertTrue(waitFor(() -> enabled(pane.ctrlStartStop) && enabled(pane.ctrlSettings) && enabled(pane.ctrlHome), 5000));
	}

	/** J35: the settings dialog shows the tracker's ADM time; OK writes it back and keeps the IF samples. */
	@Test
	public void admSettingsAreReadAndWritten() throws Exception {
		launch("");
		select(3);
		assertTrue(app.click("Settings..."));
		assertTrue(AppDriver.dialog("ADM settings", 5000) != null);
		List<JSpinner> spinners = app.findAll(JSpinner.class, null);
		// The first spinner shows the ADM time read from the tracker, 1000 here, and the second
		// shows 1.0.
		assertEquals(Arrays.asList(1000, 1.0), onEdt(() -> Arrays.asList(spinners.get(0).getValue(), spinners.get(1).getValue())));
		onEdt(() -> {
			spinners.get(0).setValue(500);
			spinners.get(1).setValue(2.5);
			return null;
		});
		assertTrue(AppDriver.pressInDialog("ADM settings", "OK", 5000));
		DataTag[] time = { new DataTagUnsigned32("adm_meas_time.int_output") };
		// OK writes the time as one-time data. The stored raw value is then read back straight
		// from the tracker.
		assertTrue(waitFor(() -> log("writeOneTimeData adm_meas_time.int_output") >= 0, 5000));
		assertEquals(2500000L, app.trk.readOneTimeData(time)[0]);
		assertTrue(app.click("Settings..."));
		assertTrue(AppDriver.dialog("ADM settings", 5000) != null);
		// A new dialog, filled from the tracker's time and the samples kept.
		List<JSpinner> again = app.findAll(JSpinner.class, null);
		// The reopened dialog is a new one, so the 500 comes from the tracker and the 2.5 from
		// what the app kept.
		assertEquals(Arrays.asList(500, 2.5), onEdt(() -> Arrays.asList(again.get(0).getValue(), again.get(1).getValue())));
		assertTrue(AppDriver.pressInDialog("ADM settings", "Cancel", 5000));
	}

	/** J36: on an interferometer-only tracker the ADM tab sets the ADM mode, and leaving it sets it back. */
	@Test
	public void admTabEnablesTheAdmWhileItIsShown() throws Exception {
		launch("", "sim.distance_mode=ifm");
		select(3);
		// Showing the ADM tab switches the distance mode to the ADM setting.
		assertTrue(waitFor(() -> log("changeDistanceMeasureMode InterferometerSetByADM") >= 0, 5000));
		select(0);
		// Leaving the tab sets interferometer-only again, later in the log than the switch to ADM.
		assertTrue(waitFor(() -> log("changeDistanceMeasureMode InterferometerOnly")
			> log("changeDistanceMeasureMode InterferometerSetByADM"), 5000));
	}

	/** J37: Save asks for a file (cancel writes none), Save As writes the table as CSV, Save appends, Clear empties. */
	@Test
	public void resultsAreSavedAndCleared() throws Exception {
		// -a qbc opens straight on the Backsights tab, where Start test gives one row.
		launch("-a qbc");
		OpChecksBacksightsPane pane = find(OpChecksBacksightsPane.class);
		assertTrue(app.click("Start test"));
		assertTrue(waitFor(() -> rows(pane).length == 1, 10000));
		Path dir = Files.createTempDirectory(Paths.get("target"), "opchecks").toAbsolutePath();
		assertTrue(app.click("Save"));
		// Save with no file yet opens a chooser. Cancelling it must leave no file, which the
		// directory listing below confirms.
		chooser(dir.resolve("cancelled.csv"), false);
		assertTrue(app.click("Save As..."));
		chooser(dir.resolve("results.csv"), true);
		assertTrue(waitFor(() -> dir.resolve("results.csv").toFile().exists(), 5000));
		assertTrue(app.click("Save"));
		// The second Save appends, so two report headers split the text into three pieces.
		assertTrue(waitFor(() -> quietly(() -> new String(Files.readAllBytes(dir.resolve("results.csv")))
			.split("Operational checks performed").length == 3), 5000));
		List<String> lines = Files.readAllLines(dir.resolve("results.csv"));
		// The file's second line is the column header, and its third line is the data row.
		assertEquals("Reference position,Date,Time,3D", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).endsWith(",0.000000"));
		assertEquals(Arrays.asList("results.csv"), Arrays.asList(dir.toFile().list()));
		assertTrue(app.click("Clear"));
		assertTrue(waitFor(() -> rows(pane).length == 0, 5000));
		// Clear empties the table and disables Save.
		assertFalse(enabled(pane.ctrlSave));
	}

	/**
	 * Waits for the chooser, selects the file, approves or cancels, then waits until the chooser
	 * has closed so that the app has handled the answer.
	 */
	private void chooser(Path file, boolean approve) throws Exception {
		assertTrue(waitFor(() -> find(JFileChooser.class) != null, 5000));
		JFileChooser chooser = find(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(new File(file.toString()));
			if (approve)
				chooser.approveSelection();
			else
				chooser.cancelSelection();
			return null;
		});
		assertTrue(waitFor(() -> find(JFileChooser.class) == null, 5000));
	}
}
