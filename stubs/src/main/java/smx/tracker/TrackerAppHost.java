// Stand-in for the tracker maker's host program: one short launcher that builds a frame and a
// simulated Tracker, loads one app into the frame, and takes operator lines on standard input.
package smx.tracker;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Start: TrackerAppHost &lt;app class&gt; [params] [appCmd]. An app with the constructor
 * (String, Tracker, JFrame, String appCmd, String ip) gets appCmd and the ip of this machine, where
 * the simulated tracker runs. Operator lines: see operate.
 */
public class TrackerAppHost {

	/** The tracker's address: this machine. */
	public static final String TRACKER_IP = "127.0.0.1";

	public final Tracker trk;
	public final JFrame frame = new JFrame();
	private TrackerApp app;
	private final CountDownLatch shown = new CountDownLatch(1), closed = new CountDownLatch(1);
	private boolean closing;

	private TrackerAppHost(Tracker trk) {
		this.trk = trk;
	}

	/** Builds the frame and the app as the host does, shows them, and returns at once. */
	public static TrackerAppHost launch(String appClass, String params, String appCmd, Tracker trk) throws Exception {
		TrackerAppHost host = new TrackerAppHost(trk);
		trk.onStopApplication = host::close;
		Class<?> type = Class.forName(appClass);
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				host.frame.setTitle(type.getSimpleName());
				host.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				host.frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						host.close();
					}
				});
				if (appCmd != null) {
					Constructor<?> c = type.getConstructor(String.class, Tracker.class, JFrame.class, String.class, String.class);
					host.app = (TrackerApp) c.newInstance(params, trk, host.frame, appCmd, TRACKER_IP);
				} else {
					Constructor<?> c = type.getConstructor(String.class, Tracker.class, JFrame.class);
					host.app = (TrackerApp) c.newInstance(params, trk, host.frame);
				}
				host.frame.getContentPane().add(host.app);
				host.frame.pack();
				host.frame.setVisible(true);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		host.shown.countDown();
		return host;
	}

	public TrackerApp app() {
		return app;
	}

	/** Closes the app, as when it asks to stop or its window is closed: app.stop() off the event thread, then the frame goes. */
	public void close() {
		synchronized (this) {
			if (closing)
				return;
			closing = true;
		}
		new Thread(() -> {
			try {
				shown.await();
				app.stop();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				SwingUtilities.invokeLater(frame::dispose);
				closed.countDown();
			}
		}, "Host close").start();
	}

	public boolean awaitClosed(long ms) throws InterruptedException {
		return closed.await(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * One operator line: set &lt;tag or sim.key&gt; &lt;value&gt; | alarm &lt;n&gt; on|off |
	 * status &lt;code&gt; on|off | diag &lt;code&gt; | beam break|restore | trigger |
	 * fail &lt;exception class&gt; &lt;call prefix&gt; | params &lt;options&gt; | log
	 */
	public void operate(String line) throws Exception {
		StringTokenizer words = new StringTokenizer(line);
		if (!words.hasMoreTokens())
			return;
		String verb = words.nextToken(), rest = line.trim().substring(verb.length()).trim();
		String first = words.hasMoreTokens() ? words.nextToken() : "";
		String second = words.hasMoreTokens() ? words.nextToken() : "";
		if (verb.equals("set"))
			trk.set(first, second);
		else if (verb.equals("alarm"))
			trk.alarm(Integer.parseInt(first), second.equals("on"));
		else if (verb.equals("status"))
			trk.status(Integer.parseInt(first), second.equals("on"));
		else if (verb.equals("diag"))
			trk.diagnostic(Integer.parseInt(first));
		else if (verb.equals("beam") && first.equals("break"))
			trk.breakBeam();
		else if (verb.equals("beam") && first.equals("restore"))
			trk.restoreBeam();
		else if (verb.equals("trigger"))
			trk.trigger();
		else if (verb.equals("fail")) {
			Class<?> type = Class.forName("smx.tracker." + first);
			String prefix = rest.substring(first.length()).trim();
			trk.failNext(prefix, (TrackerException) type.getConstructor(String.class).newInstance("Operator failure: " + prefix));
		} else if (verb.equals("params"))
			SwingUtilities.invokeLater(() -> app.modifyParameters(rest));
		else if (verb.equals("log"))
			for (String entry : trk.log())
				System.out.println(entry);
		else
			throw new IllegalArgumentException("unknown operator line: " + line);
	}

	public static void main(String[] args) throws Exception {
		TrackerAppHost host = launch(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : null, new Tracker());
		daemon(() -> {
			host.app.waitUntilStable();
			System.out.println(args[0] + " is stable");
		});
		daemon(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					try {
						host.operate(line);
					} catch (Exception e) {
						System.out.println(e);
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		host.closed.await();
		System.exit(0);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "Host");
		t.setDaemon(true);
		t.start();
	}
}
