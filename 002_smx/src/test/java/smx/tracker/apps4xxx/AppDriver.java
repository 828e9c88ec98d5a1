/*
 * Launches an app through TrackerAppHost on a new simulated Tracker built from "key=value"
 * overrides, then lets tests wait on it, read its Swing components and press them, across the
 * app's frame and every other showing window. Every read of component state goes through onEdt.
 * Clicks are posted with invokeLater, so a modal dialog opened by a click cannot block the test
 * thread. findAll, find, dialog and pressInDialog all walk component trees with collect, and
 * commands filters the tracker's call log. One driver owns one host, which close shuts down.
 */
package smx.tracker.apps4xxx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import smx.tracker.Tracker;
import smx.tracker.TrackerAppHost;

/** Test support: an app launched as the host launches it, on a simulated tracker, and driven through its windows. */
public class AppDriver {

	public final Tracker trk;
	public final TrackerAppHost host;

	private AppDriver(TrackerAppHost host) {
		this.host = host;
		this.trk = host.trk;
	}

	/** Launches the app with params on a tracker in the state file's state with overrides "key=value". */
	public static AppDriver launch(Class<?> app, String params, String... overrides) throws Exception {
		return launchCmd(app, params, null, overrides);
	}

	/** The same for an app whose constructor also takes appCmd and the tracker's ip. */
	public static AppDriver launchCmd(Class<?> app, String params, String appCmd, String... overrides) throws Exception {
		// Each override must contain '='. The key and the value are split at the first '=' and
		// trimmed, so " sim.alarms = 7,3 " sets sim.alarms to 7,3. A later override of the same
		// key replaces an earlier one.
		Properties state = new Properties();
		for (String o : overrides)
			state.setProperty(o.substring(0, o.indexOf('=')).trim(), o.substring(o.indexOf('=') + 1).trim());
		return new AppDriver(TrackerAppHost.launch(app.getName(), params, appCmd, new Tracker(state)));
	}

	/** Waits for the app's waitUntilStable, at most ms. */
	public boolean waitUntilStable(long ms) throws InterruptedException {
		// The wait runs on its own thread so that join can bound it. On timeout that thread keeps
		// running, and being a daemon it does not keep the JVM alive.
		Thread t = new Thread(host.app()::waitUntilStable, "Test waitUntilStable");
		t.setDaemon(true);
		t.start();
		t.join(ms);
		return !t.isAlive();
	}

	/** Waits for the condition, at most ms; false when it did not come. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// The condition is tested before the deadline, so even ms of 0 checks it once. It is
		// polled every 50 ms, so the wait can run up to one poll past ms.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** Runs on the event thread and returns its result. */
	public static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		// invokeAndWait throws when it is called on the event thread itself, so this is for test
		// threads only. task.get rethrows whatever the callable threw, wrapped in an
		// ExecutionException.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** The text a component shows (button, label, text field), else null. */
	public static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText()
			: c instanceof JLabel ? ((JLabel) c).getText()
			: c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	/** Components of a type, showing the text (any text when null), in the app's frame and every showing window. */
	public <T extends Component> List<T> findAll(Class<T> type, String text) throws Exception {
		return onEdt(() -> {
			List<T> found = new ArrayList<T>();
			// The frame is searched before the other windows, so find prefers a match in the frame
			// over one in a dialog.
			collect(host.frame, type, text, found);
			for (Window w : Window.getWindows())
				if (w != host.frame && w.isShowing())
					collect(w, type, text, found);
			return found;
		});
	}

	/** The first such component, or null. */
	public <T extends Component> T find(Class<T> type, String text) throws Exception {
		List<T> all = findAll(type, text);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Clicks the showing, enabled button with this text, later on the event thread (a modal dialog may follow); false when there is none. */
	public boolean click(String text) throws Exception {
		for (AbstractButton b : findAll(AbstractButton.class, text))
			if (onEdt(() -> b.isShowing() && b.isEnabled())) {
				SwingUtilities.invokeLater(b::doClick);
				return true;
			}
		return false;
	}

	/** A showing dialog whose title is text or that holds a component showing text; waits at most ms. */
	public static Dialog dialog(String text, long ms) throws Exception {
		// A one-element array carries the match out of the lambda. waitFor's BooleanSupplier
		// cannot throw checked exceptions, so failures of onEdt are rethrown unchecked. The result
		// is null when no dialog matched in time.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			try {
				found[0] = onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing()
							&& (text.equals(((Dialog) w).getTitle()) || !collect(w, Component.class, text, new ArrayList<Component>()).isEmpty()))
							return (Dialog) w;
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		}, ms);
		return found[0];
	}

	/** Presses a button of the dialog found by text; false when there is no such dialog or button. */
	public static boolean pressInDialog(String text, String button, long ms) throws Exception {
		Dialog d = dialog(text, ms);
		if (d == null)
			return false;
		List<AbstractButton> buttons = onEdt(() -> collect(d, AbstractButton.class, button, new ArrayList<AbstractButton>()));
		if (buttons.isEmpty())
			return false;
		// Only the first matching button in tree order is pressed, and it is pressed later on the
		// event thread.
		SwingUtilities.invokeLater(buttons.get(0)::doClick);
		return true;
	}

	/** Closes the app as its window's close box does and waits for it, at most ms. */
	public boolean close(long ms) throws InterruptedException {
		host.close();
		return host.awaitClosed(ms);
	}

	/** The tracker's log of calls and commands. */
	public List<String> log() {
		return trk.log();
	}

	/** The raw commands the tracker received, in order. */
	public List<String> commands() {
		// Each "command X" entry yields X with the 8 characters of "command " cut off, so "command
		// laser on" gives "laser on".
		List<String> commands = new ArrayList<String>();
		for (String entry : trk.log())
			if (entry.startsWith("command "))
				commands.add(entry.substring(8));
		return commands;
	}

	private static <T extends Component> List<T> collect(Component c, Class<T> type, String text, List<T> found) {
		String shown = text(c);
		// A JLabel matches when its text merely contains text, while any other component needs an
		// exact match. The walk goes on into the children even after a match, depth-first in
		// component order.
		if (type.isInstance(c) && (text == null || text.equals(shown) || shown != null && c instanceof JLabel && shown.contains(text)))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, text, found);
		return found;
	}
}
