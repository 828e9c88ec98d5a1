/*
 * Runs the StartupChecks app on a simulated tracker through AppDriver, launched with "key=value"
 * overrides that set the tracker's starting state. Each test then checks the app's visible result,
 * the raw commands it sent (app.commands()) and its call log (app.log()), and ends by closing the
 * app through a button or by closing it directly. The helpers poll rather than sleep: shows waits
 * up to 15 s for a text field holding a resource string, and waitForLog waits up to 10 s for a log
 * entry. NoGui is a StartupChecks whose jbInit throws, used to reach the failure path before any
 * window exists.
 */
package smx.tracker.apps4xxx.startupchecks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static smx.tracker.apps4xxx.AppDriver.pressInDialog;
import static smx.tracker.apps4xxx.AppDriver.waitFor;
import static smx.tracker.apps4xxx.startupchecks.StartupChecks.res;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

import smx.tracker.Tracker;
import smx.tracker.apps4xxx.AppDriver;

public class StartupChecksTest {

	private static boolean shows(AppDriver app, String key) throws Exception {
		return waitFor(() -> {
			try {
				// The lookup's checked exception is rethrown unchecked so the lambda can serve as
				// waitFor's condition.
				return app.find(JTextField.class, res.getString(key)) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 15000);
	}

	private static void waitForLog(AppDriver app, String entry) throws Exception {
		// The entry is also the assertion message, so a timeout names the log entry that never
		// came.
		assertTrue(entry, waitFor(() -> app.log().contains(entry), 10000));
	}

	/** The app on a laser that stays warming, once its background measurement runs. */
	private static AppDriver warming() throws Exception {
		// A warm-up far longer than any wait in these tests keeps the run from completing, so
		// every check here happens mid-sequence.
		AppDriver app = AppDriver.launch(StartupChecks.class, "", "laser.int_output=1", "sim.laser_warmup_ms=600000");
		waitForLog(app, "addFactoryBkndMeasureDataListener");
		return app;
	}

	private static void closesWith(AppDriver app, String button) throws Exception {
		assertTrue(app.click(res.getString(button)));
		// The click must find the button, and the host must report the app closed within 15 s.
		assertTrue(app.host.awaitClosed(15000));
	}

	/** J38: laser warming, motors off, shutter closed: motors on and shutter open first, then, once the laser locks, the dark level, Startup_Complete and home. */
	@Test
	public void runsTheSequenceToCompleteAndHome() throws Exception {
		AppDriver app = AppDriver.launch(StartupChecks.class, "",
			"laser.int_output=1", "motor_state.int_output=0", "shutter_state.int_output=0");
		assertTrue(app.waitUntilStable(5000));
		assertTrue(shows(app, "Startup_Complete"));
		// Waiting for home in the log means the whole sequence has run before the raw commands are
		// compared.
		waitForLog(app, "home false");
		// The list must match exactly and in order, so any extra or reordered raw command fails
		// the test.
		assertEquals(Arrays.asList("servo on", "shutter open", "calibrate darklev"), app.commands());
		// Once the run is complete only OK can end the app, so Cancel must be disabled.
		assertTrue(app.find(JButton.class, res.getString("OK")).isEnabled());
		assertFalse(app.find(JButton.class, res.getString("Cancel")).isEnabled());
		closesWith(app, "OK");
	}

	/** J39: a shutter closed, a laser off, motors off mid-run each offer their dialog; OK acts through the tracker, Ignore fails the run without home. */
	@Test
	public void offersCorrectiveDialogs() throws Exception {
		AppDriver app = warming();

		// Each step breaks one condition on the tracker, answers its dialog, and waits for the
		// corrective call before breaking the next.
		app.trk.set("shutter_state.int_output", "0");
		assertTrue(pressInDialog(res.getString("Turn_Shutter_On_Failure"), res.getString("OK"), 5000));
		waitForLog(app, "command shutter open");

		app.trk.set("laser.int_output", "0");
		assertTrue(pressInDialog(res.getString("Turn_Laser_On_Failure"), res.getString("OK"), 5000));
		waitForLog(app, "command laser on");

		app.trk.set("motor_state.int_output", "0");
		assertTrue(pressInDialog(res.getString("Turn_Motor_On_Failure"), res.getString("OK"), 5000));
		waitForLog(app, "changeMotorState true");
		AppDriver.onEdt(() -> null); // the motor command runs on the event thread: once it is free, the motors are on

		app.trk.set("motor_state.int_output", "0");
		assertTrue(pressInDialog(res.getString("Turn_Motor_On_Failure"), res.getString("Ignore"), 5000));
		// The laser state is changed after the Ignore so the run can report its result;
		// Startup_Check_Failed is expected.
		app.trk.set("laser.int_output", "2");
		assertTrue(shows(app, "Startup_Check_Failed"));
		// The motor corrections go through changeMotorState rather than a raw command, so only
		// shutter and laser appear here.
		assertEquals(Arrays.asList("shutter open", "laser on"), app.commands());
		assertFalse(app.log().contains("home false"));
		closesWith(app, "OK");
	}

	/** J40: Cancel mid-run ends the app: background measurement stopped, exclusive access released. */
	@Test
	public void cancelEndsTheApp() throws Exception {
		AppDriver app = warming();
		closesWith(app, "Cancel");
		// containsAll checks that each entry is present, not the order of the entries.
		assertTrue(app.log().containsAll(Arrays.asList("stopApplication StartupChecks", "stopFactoryBkndMeasure", "clearExclusiveAccess")));
	}

	/** A failing first reply (another client holds the tracker) shows Start_Checks_Failure, the app never becomes stable, and Cancel still ends it. */
	@Test
	public void failedStartShowsStartChecksFailureAndCancelEndsTheApp() throws Exception {
		AppDriver app = AppDriver.launch(StartupChecks.class, "", "sim.lock=1");
		assertNotNull(AppDriver.dialog(res.getString("Start_Checks_Failure"), 10000));
		assertTrue(shows(app, "Start_Checks_Failure"));
		// A false result after 500 ms shows that the failed start keeps the app from becoming
		// stable.
		assertFalse(app.waitUntilStable(500));
		// The failure dialog's button is matched by the literal "OK", not by a resource string.
		assertTrue(pressInDialog(res.getString("Start_Checks_Failure"), "OK", 5000));
		closesWith(app, "Cancel");
	}

	/** The app whose window can't be built. */
	public static class NoGui extends StartupChecks {
		public NoGui(String params, Tracker trk, JFrame frame) {
			super(params, trk, frame);
		}

		void jbInit() throws Exception {
			// Throwing here makes building the window fail, which the test below expects to
			// surface as Start_Checks_Failure.
			throw new Exception("no GUI");
		}
	}

	/** A window that can't be built shows Start_Checks_Failure, and closing still ends the app. */
	@Test
	public void failedGuiShowsStartChecksFailureAndClosingEndsTheApp() throws Exception {
		// The launch runs on its own thread so the test thread stays free to answer the failure
		// dialog while the launch is still under way.
		FutureTask<AppDriver> launch = new FutureTask<AppDriver>(() -> AppDriver.launch(NoGui.class, ""));
		new Thread(launch).start();
		assertTrue(pressInDialog(res.getString("Start_Checks_Failure"), "OK", 10000));
		// The launch must finish within 10 s once the dialog is answered, and close must report
		// the app ended.
		assertTrue(launch.get(10, TimeUnit.SECONDS).close(15000));
	}
}
