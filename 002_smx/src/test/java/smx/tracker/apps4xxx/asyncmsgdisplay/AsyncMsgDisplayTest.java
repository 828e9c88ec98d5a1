/*
 * Checks that AsyncMsgDisplay fills its alarm, status and error lists from the tracker's history
 * at start, then keeps them up to date from live messages sent through host.operate. Each test
 * launches through AppDriver with state overrides, waits for the app to settle, and compares the
 * rows of the lists, read on the event thread. The After method closes whatever driver a test
 * created.
 */
package smx.tracker.apps4xxx.asyncmsgdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import smx.tracker.Tracker;
import smx.tracker.TrackerAppHost;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

/** AsyncMsgDisplay as the launcher builds it, on the simulated tracker, driven by operator lines. */
public class AsyncMsgDisplayTest {

	private AppDriver driver;
	private AsyncMsgDisplay app;

	private void launch(String... overrides) throws Exception {
		driver = AppDriver.launch(AsyncMsgDisplay.class, "", overrides);
		app = (AsyncMsgDisplay) driver.host.app();
	}

	@After
	public void close() throws Exception {
		// Tests that build their own host leave driver null and close that host themselves.
		if (driver != null)
			driver.close(5000);
	}

	private void operate(String... lines) throws Exception {
		for (String line : lines)
			driver.host.operate(line);
	}

	private static List<String> rows(JList list) {
		// This is called from waitFor's BooleanSupplier, which cannot throw checked exceptions, so
		// failures of onEdt are rethrown unchecked.
		try {
			return AppDriver.onEdt(() -> {
				List<String> rows = new ArrayList<String>();
				for (int i = 0; i < list.getModel().getSize(); i++)
					rows.add(list.getModel().getElementAt(i).toString());
				return rows;
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The list comes to show these rows within 5 s. */
	private static void expect(JList list, String... want) throws Exception {
		List<String> expected = Arrays.asList(want);
		// The result of the wait is not checked. If the rows never matched, the assertion after it
		// fails and reports the rows actually shown.
		AppDriver.waitFor(() -> rows(list).equals(expected), 5000);
		assertEquals(expected, rows(list));
	}

	/** J1 */
	@Test
	public void showsTheHistoryOfTheStateFile() throws Exception {
		launch("sim.alarms=7,3", "sim.statuses=11", "sim.diagnostics=1");
		assertTrue(driver.waitUntilStable(5000));
		// The state gives 7 before 3, yet the rows read 3 then 7, so the list keeps its own order
		// and not the order of the history.
		expect(app.alarmList, "Alarm #3", "Alarm #7");
		expect(app.statusList, "No target");
		expect(app.errorList, "Motor failure");
	}

	@Test
	public void emptyHistoryLeavesTheListsEmptyAndTheAppStable() throws Exception {
		launch();
		assertTrue(driver.waitUntilStable(5000));
		assertTrue(driver.log().containsAll(Arrays.asList("alarmHistory", "diagnosticHistory", "statusHistory", "clearExclusiveAccess")));
		expect(app.alarmList);
		expect(app.statusList);
		expect(app.errorList);
	}

	@Test
	public void aFailedHistoryQueryStillClearsExclusiveAccess() throws Exception {
		// The app is launched without AppDriver so that failNext is armed on the tracker before
		// the app makes its first query.
		Tracker trk = new Tracker(new Properties());
		trk.failNext("alarmHistory", new TrackerException("Operator failure: alarmHistory"));
		TrackerAppHost host = TrackerAppHost.launch(AsyncMsgDisplay.class.getName(), "", null, trk);
		// clearExclusiveAccess is logged even though the alarmHistory query failed.
		assertTrue(AppDriver.waitFor(() -> trk.log().contains("clearExclusiveAccess"), 5000));
		host.close();
		assertTrue(host.awaitClosed(5000));
	}

	/** J2, and the sorted insert and remove */
	@Test
	public void followsAlarmsAndStatusesInOrderAsTheyAreRaisedAndCleared() throws Exception {
		launch("sim.alarms=3,7");
		assertTrue(driver.waitUntilStable(5000));
		operate("alarm 5 on");
		// Alarm 5 goes in between 3 and 7, and clearing alarm 7 removes only that row.
		expect(app.alarmList, "Alarm #3", "Alarm #5", "Alarm #7");
		operate("alarm 7 off");
		expect(app.alarmList, "Alarm #3", "Alarm #5");
		operate("status 15 on", "set shutter_state.int_output 0");
		expect(app.statusList, "Shutter closed", "Level enabled");
		operate("status 15 off");
		expect(app.statusList, "Shutter closed");
	}

	@Test
	public void aMessageBothLiveAndInTheHistoryIsListedOnce() throws Exception {
		// Another client holds the tracker for a while, so the history is read after the live messages.
		launch("sim.alarms=3", "sim.lock=1");
		operate("alarm 5 on", "diag 2");
		expect(app.alarmList, "Alarm #5");
		expect(app.errorList, "Device reset");
		// Releasing the lock lets the history be read. Alarm 5, already listed from the live
		// message, then appears once beside alarm 3 from the history, and the error list still
		// holds a single row.
		operate("set sim.lock 0");
		assertTrue(driver.waitUntilStable(5000));
		expect(app.alarmList, "Alarm #3", "Alarm #5");
		expect(app.errorList, "Device reset");
	}

	@Test
	public void keepsTheNewest25DiagnosticsNewestFirst() throws Exception {
		launch();
		assertTrue(driver.waitUntilStable(5000));
		operate("diag 2");
		// 26 diagnostics are sent in all: diag 2 first, then diag 1 twenty-four times, then diag
		// 3. Only 25 rows are kept, newest first, so diag 3's row leads, the 24 repeats follow,
		// and the first row sent is dropped.
		for (int i = 0; i < 24; i++)
			operate("diag 1");
		operate("diag 3");
		String[] want = new String[25];
		Arrays.fill(want, "Motor failure");
		want[0] = "Device failed";
		expect(app.errorList, want);
		// the last row can be scrolled into view
		SwingUtilities.invokeAndWait(() -> app.errorList.ensureIndexIsVisible(24));
		assertTrue(AppDriver.onEdt(() -> app.errorList.getVisibleRect().contains(app.errorList.getCellBounds(24, 24))));
	}

	/** J3 */
	@Test
	public void doubleClickOnARowShowsItsDetails() throws Exception {
		launch("sim.statuses=11");
		assertTrue(driver.waitUntilStable(5000));
		expect(app.statusList, "No target");
		// The alarm list is empty, so invokeAndWait returns and no dialog may appear within 200
		// ms. The status list's double click is posted with invokeLater instead, because the
		// details dialog it opens may block the event call that opens it.
		SwingUtilities.invokeAndWait(() -> doubleClick(app.alarmList));
		assertNull(AppDriver.dialog("Alarm", 200));
		SwingUtilities.invokeLater(() -> doubleClick(app.statusList));
		Dialog details = AppDriver.dialog("No target", 5000);
		assertEquals(Arrays.asList("No target", "Code", "11", "State", "Active"), AppDriver.onEdt(() -> labels(details)));
		assertTrue(AppDriver.pressInDialog("No target", "OK", 5000));
		assertTrue(AppDriver.waitFor(() -> !details.isShowing(), 5000));
	}

	private static void doubleClick(JList list) {
		// A click count of 2 at point 5,5 lands on the first row. Dispatching the event directly
		// needs no real mouse.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
	}

	private static List<String> labels(Container c) {
		List<String> texts = new ArrayList<String>();
		// JLabel is itself a Container, so it is tested first. Other containers are searched
		// depth-first, which yields the labels in layout order.
		for (Component child : c.getComponents())
			if (child instanceof JLabel)
				texts.add(((JLabel) child).getText());
			else if (child instanceof Container)
				texts.addAll(labels((Container) child));
		return texts;
	}
}
