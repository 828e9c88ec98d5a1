/*
 * Exercises the MeasurePad app on a simulated, noiseless tracker whose SMR stands on the x axis.
 * It covers the live background readout, single and repeated measurements under each trigger, the
 * output file and the socket, the button and unit options, and the error paths. start launches the
 * app with its parameters and fast-sampling overrides, keeps it in pad and waits for it to settle.
 * press, setup and shows then drive and read the Swing controls, retrying or polling because the
 * tracker answers asynchronously. Each test checks the tracker log for the calls the app made, in
 * order where that matters, and close ends the app.
 */
package smx.tracker.apps4xxx.measurepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static smx.tracker.apps4xxx.AppDriver.waitFor;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

public class MeasurePadTest {

	/** x y z (m) and time (s) of the SMR 2 m out on the x axis */
	private static final String POINT = " 2\\.000000 0\\.000000 0\\.000000 \\d+\\.\\d{3} ";

	private AppDriver app;
	private MeasurePad pad;

	/** The app as the host builds it, on a tracker whose SMR stands 2 m out on the x axis, without noise, sampling fast. */
	private void start(String params) throws Exception {
		// An azimuth of 0 and a zenith of pi/2 put the 2 m target on the x axis, so X reads 2 and
		// the direction cosines are 1, 0, 0.
		app = AppDriver.launch(MeasurePad.class, params, "sim.sample_rate=100000", "sim.noise.distance=0",
			"sim.noise.angle=0", "sim.target.azimuth=0", "sim.target.zenith=" + Math.PI / 2);
		pad = (MeasurePad) app.host.app();
		assertTrue(app.waitUntilStable(5000));
	}

	@After
	public void close() throws Exception {
		if (app != null)
			app.close(5000);
	}

	private static boolean shows(JLabel label, String text) throws InterruptedException {
		return waitFor(() -> text.equals(label.getText()), 5000);
	}

	/** Clicks the button as soon as it is enabled (a busy tracker disables it for a while). */
	private boolean press(String button) throws Exception {
		// click returns false while the button is disabled, so it is retried every 50 ms for up to
		// 5 s.
		for (long end = System.currentTimeMillis() + 5000; !app.click(button); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	private int count() {
		String n = pad.ctrlPtCount.getText();
		// An empty count label counts as 0.
		return n.isEmpty() ? 0 : Integer.parseInt(n);
	}

	/** Opens Setup (modal, so not from the test's own event), changes its controls and presses OK. */
	private void setup(Consumer<MeasureSetupDlg> change) throws Exception {
		assertTrue(waitFor(pad.ctrlSetup::isEnabled, 5000));
		// invokeLater, because doClick on a button that opens a modal dialog would not return
		// until the dialog closed, and the test must fill the dialog in first.
		SwingUtilities.invokeLater(pad.ctrlSetup::doClick);
		MeasureSetupDlg d = (MeasureSetupDlg) AppDriver.dialog("Measurement setup", 5000);
		AppDriver.onEdt(() -> {
			change.accept(d);
			d.ctrlOK.doClick();
			return null;
		});
		// An empty task on the event thread lets the events queued by OK run, so the panel labels
		// are updated before the caller reads them.
		AppDriver.onEdt(() -> null);
	}

	/** J23: the background points show the live target position. */
	@Test
	public void showsTheLiveTargetPosition() throws Exception {
		start("");
		assertTrue(shows(pad.jlblPositionReadOut, "X = 2.000000 , Y = 0.000000 , Z = 0.000000"));
		app.trk.set("sim.target.distance", "3.0");
		assertTrue(shows(pad.jlblPositionReadOut, "X = 3.000000 , Y = 0.000000 , Z = 0.000000"));
		assertTrue(app.log().contains("startFactoryBkndMeasurePoint 1 NullFilter NullStartTrigger IntervalTrigger"));
	}

	/** J23: when the background measurement can't start, the app says so and closes itself. */
	@Test
	public void closesItselfWhenTheBackgroundMeasurementFails() throws Exception {
		app = AppDriver.launch(MeasurePad.class, "");
		// Armed right after launch, without waiting for the app to settle, so the start of the
		// background measurement fails.
		app.trk.failNext("startFactoryBkndMeasurePoint", new TrackerException("down"));
		assertTrue(AppDriver.pressInDialog("Failed to run MeasurePad", "OK", 5000));
		assertTrue(app.host.awaitClosed(5000));
		assertTrue(app.log().contains("stopApplication MeasurePad"));
	}

	/** J24: one point shows X Y Z, the direction cosines and the count, and the measurement stops; then Close. */
	@Test
	public void measuresASinglePointThenCloses() throws Exception {
		start("");
		assertTrue(press("Measure"));
		assertTrue(shows(pad.ctrlPtCount, "1"));
		assertEquals(Arrays.asList("2.000000", "0.000000", "0.000000", "1.000000", "0.000000", "0.000000"),
			Arrays.asList(pad.ctrlX.getText(), pad.ctrlY.getText(), pad.ctrlZ.getText(), pad.ctrlI.getText(),
				pad.ctrlJ.getText(), pad.ctrlK.getText()));
		List<String> log = app.log();
		// The point is measured inside exclusive access, and both the measurement stop and the
		// release come after its start.
		int started = log.indexOf("startMeasurePoint 2000 AverageFilter NullStartTrigger NullContinueTrigger");
		assertTrue(log.indexOf("setExclusiveAccess") < started);
		assertTrue(log.subList(started, log.size()).containsAll(Arrays.asList("stopMeasurePoint", "clearExclusiveAccess")));
		// access released after the point is asked for again
		assertTrue(press("Measure"));
		// Two setExclusiveAccess calls show that the second Measure asked for access again.
		assertTrue(waitFor(() -> app.log().stream().filter("setExclusiveAccess"::equals).count() == 2, 5000));
		assertTrue(press("Close"));
		assertTrue(app.host.awaitClosed(5000));
		assertTrue(app.log().containsAll(Arrays.asList("stopFactoryBkndMeasurePoint", "stopApplication MeasurePad")));
	}

	/** J25: on a time interval the points keep coming until Stop. */
	@Test
	public void measuresOnTheIntervalUntilStop() throws Exception {
		start("");
		setup(d -> {
			// Index 1 is the time interval, as the panel label confirms below.
			d.ctrlNextTrigger.setSelectedIndex(1);
			d.ctrlTime.setText("0.1");
		});
		assertEquals("Time interval", pad.ctrlNextTrigger.getText());
		assertTrue(press("Measure"));
		assertTrue(waitFor(() -> count() >= 3, 5000));
		assertTrue(press("Stop"));
		// The first pause lets points already under way arrive. Equal counts 300 ms apart then
		// show that none come after Stop.
		Thread.sleep(300);
		int n = count();
		Thread.sleep(300);
		assertEquals(n, count());
		assertTrue(app.log().contains("startMeasurePoint 2000 AverageFilter NullStartTrigger IntervalTrigger"));
	}

	/** J25: the distance interval is in display units, the external triggers wait for the trigger, continuous takes nsamples / 1000 + 0.01 s a point. */
	@Test
	public void triggerChoices() throws Exception {
		start("-u mm");
		setup(d -> {
			// Index 2 is the distance interval, 50 in display units, which are mm because the app
			// runs with -u mm.
			d.ctrlNextTrigger.setSelectedIndex(2);
			d.ctrlDistance.setText("50");
		});
		assertTrue(press("Measure"));
		assertTrue(shows(pad.ctrlPtCount, "1"));
		// From 2.00 to 2.03 m is 30 mm, under the 50 mm step, so no point. 2.06 m is 60 mm from
		// the first point and gives the second.
		app.trk.set("sim.target.distance", "2.03");
		Thread.sleep(300);
		assertEquals(1, count());
		app.trk.set("sim.target.distance", "2.06");
		assertTrue(shows(pad.ctrlPtCount, "2"));
		assertTrue(press("Stop"));

		setup(d -> {
			d.ctrlInitialTrigger.setSelectedIndex(1);
			d.ctrlNextTrigger.setSelectedIndex(4);
		});
		assertTrue(press("Measure"));
		// With the external start trigger the count still shows the previous run's 2 until the
		// first trigger restarts it at 1.
		Thread.sleep(300);
		assertEquals("2", pad.ctrlPtCount.getText());
		app.trk.trigger();
		assertTrue(shows(pad.ctrlPtCount, "1"));
		app.trk.trigger();
		assertTrue(shows(pad.ctrlPtCount, "2"));
		assertTrue(press("Stop"));
		assertTrue(app.log().contains("startMeasurePoint 2000 AverageFilter ExternalStartTrigger ExternalContinueTrigger"));

		setup(d -> {
			d.ctrlInitialTrigger.setSelectedIndex(0);
			d.ctrlNextTrigger.setSelectedIndex(3);
			// Index 3 is continuous. With 500 samples a point takes 500 / 1000 + 0.01 = 0.51 s, so
			// about 1.3 s gives two or three points.
			d.ctrlSamples.setText("500");
		});
		assertTrue(press("Measure"));
		Thread.sleep(1300);
		assertTrue(press("Stop"));
		assertTrue("points at 0, 0.51 and 1.02 s: " + count(), count() >= 2 && count() <= 3);
	}

	/** J26: the setup shows in the panel; each measured point is one line in the output file and on the socket. */
	@Test
	public void writesThePointsToTheFileAndTheSocket() throws Exception {
		int port;
		// A port that was free a moment ago, closed again so the app can listen on it through -h.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start("-h" + port);
		File out = Files.createTempFile("points", ".txt").toFile();
		out.deleteOnExit();
		try (Socket client = new Socket("localhost", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
			// Before any Measure, only background records, starting with B, arrive.
			String line = in.readLine();
			assertTrue(line, line.matches("B" + POINT + "0\\.038100"));
			setup(d -> {
				d.ctrlSamples.setText("100");
				d.ctrlToFile.setSelected(true);
				d.ctrlFile.setText(out.getPath());
			});
			assertEquals(Arrays.asList(out.getName(), "100", "Yes"),
				Arrays.asList(pad.ctrlOutputFile.getText(), pad.ctrlSamples.getText(), pad.ctrlSocket.getText()));
			assertTrue(press("Measure"));
			// Background records keep coming during the measurement. The first line that is not
			// one must be the measured point, marked M.
			while ((line = in.readLine()).startsWith("B "))
				assertTrue(line, line.matches("B" + POINT + "0\\.038100"));
			assertTrue(line, line.matches("M" + POINT + "0\\.038100"));
			List<String> record = Arrays.asList(line);
			// The file holds exactly that record and nothing else.
			assertTrue(waitFor(() -> lines(out).equals(record), 5000));

			setup(d -> {
				d.ctrlAppend.setSelected(true);
				// Append keeps the first record. Socket off stops all socket output, background
				// records included, and the panel then shows No.
				d.ctrlToSocket.setSelected(false);
			});
			assertEquals("No", pad.ctrlSocket.getText());
			assertTrue(press("Measure"));
			assertTrue(waitFor(() -> lines(out).size() == 2, 5000));
			// Each read waits at most 1 s. A timeout means silence and passes, while any line or
			// an end of stream within 3 s leads to fail.
			client.setSoTimeout(1000);
			try {
				for (long end = System.currentTimeMillis() + 3000; in.readLine() != null && System.currentTimeMillis() < end;)
					;
				fail("lines still come with the socket off");
			} catch (SocketTimeoutException e) {
				// silent once the socket is off
			}
		}
	}

	private static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** J27: -bSetup=off and -bClose=off take the buttons away; a change of units shows the point in the new unit. */
	@Test
	public void optionsAndUnits() throws Exception {
		start("-bSetup=off -bClose=off");
		assertNull(app.find(JButton.class, "Setup"));
		assertNull(app.find(JButton.class, "Close"));
		assertTrue(press("Measure"));
		assertTrue(shows(pad.ctrlX, "2.000000"));
		// Sends the host's parameter change, which re-expresses the shown X of 2 m as 2000.000 mm.
		app.host.operate("params -u mm");
		assertTrue(shows(pad.ctrlX, "2000.000"));
		assertEquals("mm", pad.jLabel2.getText());
	}

	/** A point with a bad status shows red asterisks in the six fields and stops the measurement. */
	@Test
	public void aBadPointShowsRedStarsAndStops() throws Exception {
		start("");
		setup(d -> d.ctrlNextTrigger.setSelectedIndex(1));
		// Breaking the beam before Measure makes the first point bad.
		app.trk.breakBeam();
		assertTrue(press("Measure"));
		assertTrue(shows(pad.ctrlK, "******"));
		AppDriver.onEdt(() -> null); // the colours are set on the event thread just after the text
		for (JLabel field : new JLabel[] { pad.ctrlX, pad.ctrlY, pad.ctrlZ, pad.ctrlI, pad.ctrlJ, pad.ctrlK }) {
			assertEquals("******", field.getText());
			assertEquals(Color.red, field.getForeground());
		}
		assertTrue(app.log().contains("stopMeasurePoint"));
		// The bad point stopped the measurement, so Stop ends up disabled and no point was
		// counted.
		assertTrue(waitFor(() -> !pad.ctrlStop.isEnabled(), 5000));
		assertEquals(0, count());
		assertTrue(shows(pad.jlblPositionReadOut, "******"));
		AppDriver.onEdt(() -> null);
		assertEquals(Color.red, pad.jlblPositionReadOut.getForeground());
		// A unit change redraws the unit label, but the bad point stays as asterisks.
		app.host.operate("params -u mm");
		assertTrue(shows(pad.jLabel2, "mm"));
		assertEquals("******", pad.ctrlX.getText());
	}

	/** Exclusive access refused: the error, then the buttons and the blocking setting are as before. */
	@Test
	public void refusedExclusiveAccessLeavesTheButtonsUsable() throws Exception {
		app = AppDriver.launch(MeasurePad.class, "", "sim.lock=1", "sim.busy_event_delay_ms=0");
		pad = (MeasurePad) app.host.app();
		assertTrue(app.waitUntilStable(5000));
		// The blocking setting before Measure, which the app must have back after the error.
		boolean blocking = app.trk.getBlocking();
		assertTrue(press("Measure"));
		assertTrue(AppDriver.pressInDialog("Tracker error", "OK", 10000));
		assertTrue(waitFor(() -> app.trk.getBlocking() == blocking, 5000));
		assertTrue(waitFor(() -> pad.ctrlMeasure.isEnabled() && pad.ctrlSetup.isEnabled() && pad.ctrlClose.isEnabled(), 5000));
	}

	/** A measurement that can't start: the error, then the buttons are usable again. */
	@Test
	public void aFailedStartLeavesTheButtonsUsable() throws Exception {
		app = AppDriver.launch(MeasurePad.class, "", "sim.busy_event_delay_ms=0");
		pad = (MeasurePad) app.host.app();
		assertTrue(app.waitUntilStable(5000));
		// Armed after the app settled, so the Measure's start fails and the background start
		// before it does not.
		app.trk.failNext("startMeasurePoint", new TrackerException("down"));
		assertTrue(press("Measure"));
		assertTrue(AppDriver.pressInDialog("Tracker error", "OK", 10000));
		assertTrue(waitFor(() -> pad.ctrlMeasure.isEnabled() && pad.ctrlSetup.isEnabled() && pad.ctrlClose.isEnabled(), 5000));
	}

	/** An output file that can't be written shows File_open_error. */
	@Test
	public void anUnwritableOutputFileShowsAnError() throws Exception {
		start("");
		// A fresh temporary folder has no missing subfolder, so the output file can't be opened.
		File missing = new File(Files.createTempDirectory("measurepad").toFile(), "missing/points.txt");
		setup(d -> {
			d.ctrlToFile.setSelected(true);
			d.ctrlFile.setText(missing.getPath());
		});
		assertTrue(press("Measure"));
		assertTrue(AppDriver.pressInDialog("File open error", "OK", 5000));
	}
}
