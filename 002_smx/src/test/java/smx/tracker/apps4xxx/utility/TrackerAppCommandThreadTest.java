/*
 * Drives a command thread's exception handling and its transaction gate without a real worker.
 * Errors other than an abort are stored as the response and leave the thread running. An abort
 * clears the response, shuts the thread down and calls the listener's commandComplete. A
 * transaction is refused while a second listener is attached.
 */
package smx.tracker.apps4xxx.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.swing.JFrame;

import org.junit.Test;

import smx.tracker.AbortedException;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;

public class TrackerAppCommandThreadTest {

	/**
	 * JUnit builds a fresh instance for each test method, so the tracker's log and exited start
	 * clean in every test.
	 */
	Tracker trk = new Tracker();
	boolean exited;

	TrackerAppCommandThread commandThread() {
		TrackerAppCommandThread t = new TrackerAppCommandThread("Test", trk, null, null, new ThreadListener() {
			public void commandComplete() {
				exited = true;
			}
		}, null) { };
		// The tracker's first not-busy event starts the thread; here it has nothing to do.
		t.thread = new Thread();
		// Prefilled so each test can see whether handling replaced, cleared or left the response.
		t.responseData = new Object[] {"old", "old", "old"};
		return t;
	}

	@Test
	public void errorsGoIntoTheResponseAndTheThreadGoesOn() {
		TrackerAppCommandThread t = commandThread();
		Exception[] errors = {new TrackerAppException("Measured data invalid"), new TrackerException("No target"),
			new IOException("queue")};
		for (Exception e : errors) {
			t.handleException(e);
			assertSame(e, t.responseData[0]);
		}
		assertFalse(t.shutdown);
		assertFalse(exited);
	}

	@Test
	public void anAbortEndsTheCommandWithoutAResultAndShutsTheThreadDown() {
		TrackerAppCommandThread t = commandThread();
		t.handleException(new AbortedException());
		// new Object[3] is three nulls: the old values are gone and no exception takes their
		// place.
		assertArrayEquals(new Object[3], t.responseData);
		assertTrue(t.shutdown && exited);
		assertFalse(trk.log().contains("stopApplication Test"));

		// The app closing itself closes the command queue: the IOException that follows is an abort.
		exited = false;
		TrackerAppCommandThread closing = commandThread();
		closing.abortCurrentCheck(true);
		closing.handleException(new IOException("queue closed"));
		assertArrayEquals(new Object[3], closing.responseData);
		assertTrue(closing.shutdown && exited);
		// Only after abortCurrentCheck(true) does the log hold stopApplication Test; the plain
		// abort above never writes it.
		assertTrue(trk.log().contains("stopApplication Test"));
	}

	/** A transaction refused because another listener is on the command thread does not block the next one. */
	@Test(timeout = 20000)
	public void aRefusedTransactionDoesNotBlockTheNext() throws Exception {
		TrackerAppCommandThread t = commandThread();
		ThreadListener other = () -> { };
		t.addThreadListener(other);
		// Launch and busy-state calls are no-ops here, so only the transaction logic runs.
		TrackerApp4xxx app = new TrackerApp4xxx("", trk, new JFrame()) {
			public void launchApp() { }
			public void setBusy(boolean value) { }
			public void setBusyStateToApp(boolean newState) { }
		};
		app.commandThread = t;
		Object[] cmd = {1};
		assertFalse(app.doThreadTransaction(cmd, "", null));
		t.removeThreadListener(other);
		// Once the other listener is removed, the same command goes through; the 20 s timeout
		// fails the test if this call blocks instead.
		assertTrue(app.doThreadTransaction(cmd, "", null));
	}
}
