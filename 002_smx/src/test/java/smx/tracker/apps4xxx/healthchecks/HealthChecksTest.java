/*
 * Runs the HealthChecks app on a simulated tracker whose state comes from property overrides. It
 * checks the verdict label, each result row's icon and tooltip, the commands sent and the details
 * text file. launch deletes the details file, starts the app with -f pointing under target/ and
 * keeps the app in hc. assertVerdict then polls the verdict label until it shows the wanted
 * resource string. Dialogs the app raises are answered by title and button text, and close
 * requires every test's app to shut down within ten seconds.
 */
package smx.tracker.apps4xxx.healthchecks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

public class HealthChecksTest {

	/**
	 * Uses the app's own bundle, so expected texts match whatever the app shows.
	 */
	private static final ResourceBundle res = HealthChecks.res;
	private static final ResourceBundle appRes = ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes");

	private AppDriver app;
	private HealthChecks hc;
	private File details;

	@After
	public void close() throws Exception {
		if (app != null)
			assertTrue(app.close(10000));
	}

	/** Launches the app with its details file under target/ on a tracker in the state file's state with overrides. */
	private void launch(String file, String... overrides) throws Exception {
		// The app is given the name without the .txt suffix and writes to that name plus .txt.
		// Deleting the file first makes everything read later come from this run.
		details = new File("target/" + file + ".txt");
		details.delete();
		app = AppDriver.launch(HealthChecks.class, "-ftarget/" + file, overrides);
		assertTrue(app.waitUntilStable(10000));
		hc = (HealthChecks) app.host.app();
	}

	/** Waits for the verdict with this key. */
	private void assertVerdict(String key) throws Exception {
		// Polls for up to 30 s, then asserts again so that a timeout fails showing the expected
		// and actual texts.
		AppDriver.waitFor(() -> res.getString(key).equals(hc.goNogoResult.getText()), 30000);
		assertEquals(res.getString(key), hc.goNogoResult.getText());
	}

	private String details() throws Exception {
		return new String(Files.readAllBytes(details.toPath()));
	}

	/**
	 * The eight result rows; the healthy-tracker test expects each one to carry the good icon.
	 */
	private JLabel[] results() {
		return new JLabel[] { hc.laserResult, hc.encoderResult, hc.motorResult, hc.weatherResult,
			hc.kinematicModelResult, hc.psdResult, hc.interferometerResult, hc.admResult };
	}

	/** J18: an ADM tracker in interferometer-only mode asks whether to check the ADM; No greys the row and skips the check. */
	@Test
	public void launchAsksToCheckTheAdmOfAnInterferometerOnlyTracker() throws Exception {
		launch("hcifm", "sim.distance_mode=ifm");
		assertTrue(AppDriver.pressInDialog(res.getString("Want_to_enable_ADM"), "No", 10000));
		assertVerdict("Go");
		assertFalse(hc.admCheck.isEnabled());
		assertSame(hc.untestedImage, hc.admResult.getIcon());
		assertEquals("<html>" + res.getString("ADM_not_enabled"), hc.admResult.getToolTipText());
		// No admop refint among the commands shows the ADM check never ran after the No.
		assertFalse(app.commands().contains("admop refint"));
	}

	/** J19: on a healthy tracker the whole chain passes, each row with its tooltip, and the details are written. */
	@Test
	public void fullChainOnAHealthyTrackerGivesGo() throws Exception {
		launch("hcgo");
		assertVerdict("Go");
		assertEquals(Color.green, hc.goNogoResult.getBackground());
		for (JLabel row : results())
			assertSame(hc.m_goodImage, row.getIcon());
		assertTrue(hc.laserResult.getToolTipText().startsWith("<html>" + res.getString("laser_is_stable") + "<br>"));
		assertTrue(hc.psdResult.getToolTipText().startsWith("<html>" + res.getString("PSD_ok")));
		assertTrue(app.commands().contains("moveto zero"));
		// Besides moveto zero, a moveto ending in a c2 must have been sent.
		assertTrue(app.commands().stream().anyMatch(c -> c.startsWith("moveto ") && c.endsWith(" a c2")));
		assertTrue(app.commands().contains("admop coarseraw"));
		String text = details();
		assertTrue(text.startsWith(res.getString("Health_checks") + " "));
		assertTrue(text.contains(res.getString("PSD_ok")) && text.contains(res.getString("ADM_ok")));
		// The details mark a failed check with five asterisks, as the No Go test shows, so none
		// may appear on a healthy run.
		assertFalse(text.contains("*****"));
	}

	/** Verdict: a kinematic model off 5.428 is a critical failure, so No Go. */
	@Test
	public void kinematicModelOffNominalGivesNoGo() throws Exception {
		// Only the kinematic model value is overridden, so the other rows still pass, as the PSD
		// row shows.
		launch("hcnogo", "kinematic_dqc.output=5.43");
		assertVerdict("NoGo");
		assertEquals(Color.red, hc.goNogoResult.getBackground());
		assertSame(hc.m_badImage, hc.kinematicModelResult.getIcon());
		assertSame(hc.m_goodImage, hc.psdResult.getIcon());
		assertTrue(details().contains("*****   " + res.getString("Kinematic_model_NOT_present")));
	}

	/** Verdict: when only the ADM failed, the limitations are offered; accepted gives Go with limitations, refused No Go. */
	@Test
	public void onlyAdmFailedOffersTheLimitations() throws Exception {
		// The overridden reference intensity fails only the ADM check, which brings up the
		// limitations dialog. The rerun below gets the same failure and gives the other answer.
		launch("hclimits", "sim.adm.ref_intensity=1.0");
		assertTrue(AppDriver.pressInDialog("HealthChecks " + res.getString("Limitations"), res.getString("Accept"), 30000));
		assertVerdict("Go_limitations");
		assertEquals(Color.yellow, hc.goNogoResult.getBackground());
		assertSame(hc.m_warningImage, hc.admResult.getIcon());
		assertSame(hc.m_goodImage, hc.interferometerResult.getIcon());
		assertTrue(details().contains(res.getString("ADM_ref_intensity_error")));
		assertTrue(details().contains(res.getString("User_accepted_limitations")));

		assertTrue(app.click(res.getString("Rerun_test")));
		assertTrue(AppDriver.pressInDialog("HealthChecks " + res.getString("Limitations"), res.getString("Refuse"), 30000));
		assertVerdict("NoGo_limitations");
		assertEquals(Color.red, hc.goNogoResult.getBackground());
		assertSame(hc.m_badImage, hc.admResult.getIcon());
	}

	/** J20: Rerun clears the rows, starts again at the shutter check and appends the new details. */
	@Test
	public void rerunStartsAgainAtTheShutterCheck() throws Exception {
		launch("hcrerun");
		assertVerdict("Go");
		// A closed shutter makes the rerun's first step send shutter open, which shows the rerun
		// started again from the beginning.
		app.trk.set("shutter_state.int_output", "0");
		assertTrue(app.click(res.getString("Rerun_test")));
		assertTrue(AppDriver.waitFor(() -> app.commands().contains("shutter open"), 10000));
		// Read on the event thread while the rerun is under way: the kinematic model row has been
		// reset to untested.
		assertSame(hc.untestedImage, AppDriver.onEdt(() -> hc.kinematicModelResult.getIcon()));
		assertVerdict("Go");
		assertSame(hc.m_goodImage, hc.kinematicModelResult.getIcon());
		// Two runs write the header twice. The text starts with it, so split gives an empty first
		// piece plus two more, and 3 - 1 = 2.
		assertEquals(2, details().split(res.getString("Health_checks") + " ").length - 1);
	}

	/** A store of the tracker state that fails ends the run with No Go, and the blinking stops. */
	@Test
	public void failedStoreOfTheTrackerStateGivesNoGoAndStopsBlinking() throws Exception {
		launch("hcstore");
		assertVerdict("Go");
		// The failure is armed only after the first run passed, so only the rerun's store of the
		// tracker state fails.
		app.trk.failNext("changeDistanceMeasureMode", new TrackerException("store"));
		assertTrue(app.click(res.getString("Rerun_test")));
		assertVerdict("NoGo");
		// The blinking timer is stopped.
		Field timer = HealthChecks.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertNull(AppDriver.onEdt(() -> timer.get(hc)));
	}

	/** J21: Details shows the run and the file name; the name given there receives the next run's details. */
	@Test
	public void detailsShowsTheRunAndTakesTheNextFileName() throws Exception {
		launch("hcdetails");
		assertVerdict("Go");
		assertTrue(app.click(res.getString("Details")));
		assertTrue(AppDriver.dialog(res.getString("Health_checks_title"), 10000) != null);
		JTextArea text = app.find(JTextArea.class, null);
		assertTrue(text.getText().startsWith(res.getString("Health_checks") + " "));
		// The dialog's text field is found by its content, the current details path. A new path
		// typed into it applies to the run that follows Close.
		JTextField name = app.find(JTextField.class, "target/hcdetails.txt");
		File next = new File("target/hcdetails2.txt");
		next.delete();
		AppDriver.onEdt(() -> {
			name.setText(next.getPath());
			return null;
		});
		assertTrue(AppDriver.pressInDialog(res.getString("Health_checks_title"), res.getString("Close"), 10000));
		assertTrue(app.click(res.getString("Rerun_test")));
		// The next file was deleted beforehand, so its appearance shows the rerun took the new
		// name.
		assertTrue(AppDriver.waitFor(next::exists, 30000));
		details = next;
		assertTrue(details().startsWith(res.getString("Health_checks") + " "));
	}

	/** J22: Stop during a run asks to abort; Yes aborts the check and the app closes. */
	@Test
	public void stopDuringARunAbortsAndCloses() throws Exception {
		launch("hcstop");
		// Waiting for the Checking text makes Stop arrive during a run rather than after the
		// verdict.
		assertTrue(AppDriver.waitFor(() -> hc.goNogoResult.getText().startsWith(res.getString("Checking")), 10000));
		assertTrue(app.click(res.getString("Stop")));
		assertTrue(AppDriver.pressInDialog(appRes.getString("Are_u_sure"), "Yes", 10000));
		assertTrue(app.host.awaitClosed(10000));
		assertTrue(app.log().contains("abort"));
		assertTrue(app.log().contains("stopApplication HealthChecks"));
	}

	/** Error path: a shutter that stays closed, and Cancel, close the app before any check. */
	@Test
	public void shutterThatStaysClosedClosesTheApp() throws Exception {
		// The shutter reads closed and is jammed, so the app's shutter open has no effect and the
		// app asks the user to open it.
		launch("hcshutter", "shutter_state.int_output=0", "sim.shutter_jammed=1");
		// Cancel, the failure report and the closing confirmation are answered in the order the
		// app shows them.
		assertTrue(AppDriver.pressInDialog(res.getString("Open_shutter"), "Cancel", 10000));
		assertTrue(AppDriver.pressInDialog(appRes.getString("Failed_to_run_app"), "OK", 10000));
		assertTrue(AppDriver.pressInDialog(appRes.getString("Are_u_sure"), "Yes", 10000));
		assertTrue(app.host.awaitClosed(10000));
		assertTrue(app.commands().contains("shutter open"));
		// No changeDistanceMeasureMode in the log shows that no check had started.
		assertFalse(app.log().stream().anyMatch(e -> e.startsWith("changeDistanceMeasureMode")));
	}
}
