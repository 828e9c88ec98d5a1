/*
 * Drives Closure through its launch parameters and the tracker's state, then checks the text of
 * the closure field and the status bar, the Close button, and the invalid-parameter dialog.
 * Distance noise is switched off so that every closure value is exact.
 */
package smx.tracker.apps4xxx.closure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import smx.tracker.apps4xxx.AppDriver;

public class ClosureTest {

	/** The SMR exactly where it is set, so the closures are exact. */
	static final String NO_NOISE = "sim.noise.distance=0";

	static Closure closure(AppDriver app) {
		return (Closure) app.host.app();
	}

	/** Waits until the closure field shows text; the status bar text must match too. */
	static void assertShows(AppDriver app, String text, String status) throws Exception {
		Closure c = closure(app);
		// The result of the wait is not checked. If the text never matched, the assertion after it
		// reports the field's actual text.
		AppDriver.waitFor(() -> text.equals(c.location.getText()), 5000);
		assertEquals(text, AppDriver.onEdt(() -> c.location.getText()));
		assertEquals(status, AppDriver.onEdt(() -> c.rightStatusBar.getText()));
	}

	/** J4: the closure against the TMR follows the distance, and a bad distance status hides it. */
	@Test
	public void tmrClosureFollowsTheDistance() throws Exception {
		// With the TMR state fixed, moving the target from 2.00015 to 1.9997 shifts the closure by
		// the same 0.00045, from 0.000150 to -0.000300.
		AppDriver app = AppDriver.launch(Closure.class, "-d TMR", NO_NOISE, "tmr_dist.output=2000000",
			"sim.target.distance=2.00015");
		assertTrue(app.waitUntilStable(5000));
		assertShows(app, "0.000150", "Closure at TMR, 1.5 in. SMR");
		app.trk.set("sim.target.distance", "1.9997");
		assertShows(app, "-0.000300", "Closure at TMR, 1.5 in. SMR");
		// Only the distance status changes, so the asterisks come from the status alone, and the
		// status bar text stays the same.
		app.trk.set("dist.status", "4");
		assertShows(app, "*****", "Closure at TMR, 1.5 in. SMR");
		assertEquals("m", AppDriver.onEdt(() -> closure(app).leftStatusBar.getText()));
		assertTrue(app.close(5000));
	}

	/** J5: the closure against a given distance, under the point's name, from the corrected distance. */
	@Test
	public void pointClosureAgainstTheGivenDistance() throws Exception {
		// The 0.0001 gap between the given 1.5 and the target's 1.4999 shows as 0.100 under -u mm,
		// with three decimals instead of six.
		AppDriver app = AppDriver.launch(Closure.class, "-d 1.5 P1 -u mm", NO_NOISE, "sim.target.distance=1.4999");
		assertTrue(app.waitUntilStable(5000));
		assertShows(app, "0.100", "Closure at P1");
		app.trk.set("dist_corrected.status", "2");
		assertShows(app, "*****", "Closure at P1");
		assertEquals("mm", AppDriver.onEdt(() -> closure(app).leftStatusBar.getText()));
		assertTrue(app.close(5000));
	}

	/** J6: the Close button, offered with -bClose=on, asks the tracker to stop the app, and the host closes it. */
	@Test
	public void closeButtonStopsTheApplication() throws Exception {
		AppDriver app = AppDriver.launch(Closure.class, "-d TMR -bClose=on");
		assertTrue(app.waitUntilStable(5000));
		assertTrue(app.click("Close"));
		assertTrue(app.host.awaitClosed(5000));
		assertTrue(app.log().contains("stopApplication Closure"));
		// Closing through the button leaves no factory background measurement running on the
		// tracker.
		assertFalse(app.trk.factoryBkndMeasureInProgress());
	}

	/** An invalid distance gives the Invalid_Parameter dialog and no closure, until a valid one follows. */
	@Test
	public void invalidDistanceIsReportedAndNoClosureShownUntilAValidOne() throws Exception {
		// The dialog is modal and comes up while the host builds the app, so the host waits for it.
		FutureTask<AppDriver> launch = new FutureTask<AppDriver>(new Callable<AppDriver>() {
			public AppDriver call() throws Exception {
				return AppDriver.launch(Closure.class, "-d abc", NO_NOISE, "tmr_dist.output=2000000",
					"sim.target.distance=2.00015");
			}
		});
		// launch does not return until the modal dialog is dismissed. It therefore runs on its own
		// thread while this thread presses OK, and get then collects the driver.
		new Thread(launch).start();
		assertTrue(AppDriver.pressInDialog("Invalid parameter. Use -d TMR or -d <distance> [point name].", "OK", 5000));
		AppDriver app = launch.get();
		assertTrue(app.waitUntilStable(5000));
		assertShows(app, "*****", "Closure at");
		// Sending valid parameters to the running app brings up the closure without a relaunch.
		app.host.operate("params -d TMR");
		assertShows(app, "0.000150", "Closure at TMR, 1.5 in. SMR");
		assertTrue(app.close(5000));
	}
}
