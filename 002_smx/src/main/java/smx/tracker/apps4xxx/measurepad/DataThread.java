/*
 * Every public call except shutDown and enableDataTransmissionToSocket becomes an Object[] command
 * whose first slot is POINT, FILE, FLUSH or NOOP. put appends it to a shared queue, and run takes
 * the commands one at a time, so file changes, flushes and points keep the order they were made
 * in. The file writer is used only on this thread; the client list is shared with the acceptor
 * thread and locked. Stopping takes shutDown and then doNoOp.
 */
package smx.tracker.apps4xxx.measurepad;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.utility.UnitsConversion;

/**
 * Writes the points that MeasurePad hands it to the output file and to a socket, one text line a
 * point, in order, on its own thread. The constructor starts the thread.
 * <p>
 * A line is "M x y z time diameter" for a measured point and "B x y z time diameter" for a
 * background point (the live target position): x, y, z and the probe diameter in the length unit
 * given to the constructor (the diameter is -1 when the target is not an SMR), the time in seconds.
 * Measured points go to the file and the socket, background points to the socket only. The socket
 * is a server on the given port (none for port 0); every client that connects gets the lines from
 * then on.
 */
public class DataThread extends Thread
{
	/**
	 * Command kinds stored in slot 0: POINT carries the line and the background flag; FILE carries
	 * the path, the append flag and the callback; FLUSH and NOOP carry nothing.
	 */
	private static final int POINT = 0, FILE = 1, FLUSH = 2, NOOP = 3;

	/**
	 * Pending commands, oldest first; its own monitor guards it and is also used by put and run to
	 * notify and wait.
	 */
	private final LinkedList queue = new LinkedList();
	/**
	 * Writers of connected clients, added by the acceptor thread and removed here when a write
	 * fails; always locked on itself.
	 */
	private final ArrayList clients = new ArrayList();
	private final UnitsConversion lengthUnits;
	private ServerSocket server;
	private Writer file;
	/**
	 * Both volatile because they are set on the caller's thread and read on this one.
	 */
	private volatile boolean toSocket = true;
	private volatile boolean stopRequested = false;

	public DataThread(String threadName, String outputFile, FileOpenFailed fileOpenFailed,
			int port, UnitsConversion lengthUnits)
	{
		super(threadName);
		this.lengthUnits = lengthUnits;
		// Daemon, so a thread that was never stopped doesn't keep the JVM running.
		setDaemon(true);
		// A port of 0 or less opens no server, so clients stays empty.
		if (port > 0)
			openServer(port);
		// Queued like any other file change, so the first file is opened on this thread before the
		// first point is written.
		resetOutPutFileName(outputFile, false, fileOpenFailed);
		start();
	}

	public void enableDataTransmissionToSocket(boolean enable)
	{
		toSocket = enable;
	}

	/**
	 * Closes the current file, then opens path (none when null), appending to it or not. When it
	 * can't be opened, fileOpenFailed (may be null) is told on this thread.
	 */
	public void resetOutPutFileName(String path, boolean append, FileOpenFailed fileOpenFailed)
	{
		put(new Object[] {Integer.valueOf(FILE), path, Boolean.valueOf(append), fileOpenFailed});
	}

	/** The points handed on so far are written out before any later change of file. */
	public void flushDataBuffer()
	{
		put(new Object[] {Integer.valueOf(FLUSH)});
	}

	/** Queues one point (m, rad, s; diameter in m or -1). */
	public void displayData(double dist, double az, double ze, double time,
			boolean fromBackground, double probeDiameter)
	{
		double[] xyz = {dist, az, ze};
		// pointSphereToCart is relied on to overwrite the array in place with x, y, z, which are
		// then formatted.
		XMath.pointSphereToCart(xyz);
		String line = (fromBackground ? "B " : "M ") + lengthUnits.convertToDisplayStr(xyz[0]) + " "
			+ lengthUnits.convertToDisplayStr(xyz[1]) + " " + lengthUnits.convertToDisplayStr(xyz[2]) + " "
			+ String.format(Locale.ROOT, "%.3f", time) + " "
			+ (probeDiameter < 0 ? "-1" : lengthUnits.convertToDisplayStr(probeDiameter));
		put(new Object[] {Integer.valueOf(POINT), line, Boolean.valueOf(fromBackground)});
	}

	/** Marks the stop; the thread ends at the next no-op, after the items queued before it. */
	public void shutDown()
	{
		// Nothing is queued, so without a later doNoOp the thread keeps waiting.
		stopRequested = true;
	}

	public void doNoOp()
	{
		put(new Object[] {Integer.valueOf(NOOP)});
	}

	public void run()
	{
		while (true)
		{
			Object[] item;
			synchronized (queue)
			{
				// Loops rather than waiting once, so a wakeup with the queue still empty goes back
				// to waiting; an interrupt just loops too.
				while (queue.isEmpty())
				{
					try
					{
						queue.wait();
					} catch (InterruptedException ie)
					{}
				}
				// Removed under the lock but handled after it is released, so callers can keep
				// queuing while a slow write runs.
				item = (Object[]) queue.removeFirst();
			}
			switch (((Integer) item[0]).intValue())
			{
			case POINT:
				write((String) item[1], ((Boolean) item[2]).booleanValue());
				break;
			case FILE:
				openFile((String) item[1], ((Boolean) item[2]).booleanValue(),
						(FileOpenFailed) item[3]);
				break;
			case FLUSH:
				flushFile();
				break;
			case NOOP:
				// A no-op does nothing unless a stop was requested. Then the file is closed
				// through openFile(null), the server and clients are shut, and the thread returns;
				// commands queued after this no-op are never handled.
				if (stopRequested)
				{
					openFile(null, false, null);
					closeServer();
					return;
				}
			}
		}
	}

	private void put(Object[] item)
	{
		synchronized (queue)
		{
			queue.addLast(item);
			// A single notify is enough since only run waits on the queue.
			queue.notify();
		}
	}

	private void write(String line, boolean fromBackground)
	{
		// Background points skip the file. A failed file write is only reported, and the line
		// still goes to the clients.
		if (file != null && !fromBackground)
		{
			try
			{
				// The file gets the platform's line separator, the clients always a plain newline.
				file.write(line + System.getProperty("line.separator"));
			} catch (IOException e)
			{
				P.rintln("Output file: " + e.getMessage());
			}
		}
		if (!toSocket)
			return;
		synchronized (clients)
		{
			// Walked from the end, so removing the client at i doesn't shift the ones still to be
			// visited.
			for (int i = clients.size() - 1; i >= 0; i--)
			{
				Writer client = (Writer) clients.get(i);
				try
				{
					client.write(line + "\n");
					// Flushed per line so each client gets a point as soon as it is written.
					client.flush();
				} catch (IOException e)
				{
					// The client has gone.
					clients.remove(i);
					close(client);
				}
			}
		}
	}

	private void flushFile()
	{
		try
		{
			if (file != null)
				file.flush();
		} catch (IOException e)
		{
			P.rintln("Output file: " + e.getMessage());
		}
	}

	private void openFile(String path, boolean append, FileOpenFailed fileOpenFailed)
	{
		// Closing the old writer flushes its buffer before the new file opens. If the open fails,
		// file stays null and later points skip the file.
		close(file);
		file = null;
		if (path == null)
			return;
		try
		{
			file = new BufferedWriter(new FileWriter(path, append));
		} catch (IOException e)
		{
			P.rintln("Output file " + path + ": " + e.getMessage());
			if (fileOpenFailed != null)
				fileOpenFailed.failedToOpenFile();
		}
	}

	private void openServer(int port)
	{
		try
		{
			server = new ServerSocket(port);
		} catch (IOException e)
		{
			P.rintln("No socket on port " + port + ": " + e.getMessage());
			return;
		}
		// Accepts clients on a separate daemon thread for as long as the server socket is open;
		// each accepted socket is wrapped in an ASCII writer and only ever written to.
		Thread acceptor = new Thread(getName() + " accept")
		{
			public void run()
			{
				// closeServer closing the socket makes accept throw, which ends this loop.
				try
				{
					while (true)
					{
						Writer client = new OutputStreamWriter(server.accept().getOutputStream(),
								"US-ASCII");
						synchronized (clients)
						{
							clients.add(client);
						}
					}
				} catch (IOException e)
				{}	// the server was closed
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void closeServer()
	{
		try
		{
			if (server != null)
				server.close();
		} catch (IOException e)
		{}
		synchronized (clients)
		{
			for (int i = 0; i < clients.size(); i++)
				close((Writer) clients.get(i));
			clients.clear();
		}
	}

	/**
	 * Accepts null, so openFile can close a file that was never opened.
	 */
	private static void close(Writer w)
	{
		try
		{
			if (w != null)
				w.close();
		} catch (IOException e)
		{
			P.rintln("Close: " + e.getMessage());
		}
	}
}
