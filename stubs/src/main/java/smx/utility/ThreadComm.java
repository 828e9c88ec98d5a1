// Stand-in for the tracker's device library (smx.utility), written from the apps' calls only.
package smx.utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * A mailbox between threads: an unbounded first-in first-out queue of messages. send never blocks;
 * receive and browse wait for a message. Once closed, every call throws IOException and waiting
 * threads are woken with it.
 */
public class ThreadComm {

	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private boolean closed = false;

	public synchronized void send(Object[] msg) throws IOException {
		checkOpen();
		queue.addLast(msg);
		notifyAll();
	}

	/** Waits for a message, removes it and returns it. */
	public synchronized Object[] receive() throws IOException {
		waitForMessage();
		return queue.removeFirst();
	}

	/** Waits for a message and returns it, leaving it in the queue. */
	public synchronized Object[] browse() throws IOException {
		waitForMessage();
		return queue.getFirst();
	}

	/** Discards the pending messages. */
	public synchronized void flush() {
		queue.clear();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private void waitForMessage() throws IOException {
		checkOpen();
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("interrupted while waiting for a message");
			}
			checkOpen();
		}
	}

	private void checkOpen() throws IOException {
		if (closed)
			throw new IOException("ThreadComm closed");
	}
}
