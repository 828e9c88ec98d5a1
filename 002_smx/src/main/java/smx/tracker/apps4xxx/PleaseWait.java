/*
 * A busy dialog with an indeterminate progress bar, whose Abort button calls the tracker's abort.
 * The caller builds it, runs the tracker command, then calls dispose from whatever thread it is
 * on. The disposed flag is shared between dispose and the deferred show, so the two can run in
 * either order.
 */
package smx.tracker.apps4xxx;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import smx.tracker.Tracker;

/**
 * Tells the user that a tracker command is running, with an Abort button that aborts it. The
 * constructor never blocks, even for a modal dialog: the dialog is shown later on the Swing
 * thread, so the caller can send the command right after building it, and dispose() takes it
 * down, or keeps it from showing at all.
 */
public class PleaseWait extends JDialog {

	private static ResourceBundle res =
		ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes", Locale.getDefault());

	/**
	 * Volatile because dispose may set it off the Swing thread while the deferred show reads it on
	 * that thread; once true it never goes back.
	 */
	private volatile boolean disposed = false;

	public PleaseWait(Frame owner, String message, final Tracker trk, boolean modal) {
		super(owner, modal);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JButton abort = new JButton(res.getString("Abort"));
		abort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				trk.abort();
			}
		});
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(abort, BorderLayout.EAST);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(owner);
		// Deferred so that a modal setVisible, which blocks until the dialog closes, can't block
		// the constructor; if dispose ran first, the flag stops the show.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(!disposed)
					setVisible(true);
			}
		});
	}

	/** Takes the dialog down; callable from any thread. */
	public void dispose() {
		disposed = true;
		// super.dispose runs on the Swing thread; from another thread it is queued behind any show
		// already pending, so that show is followed by the dispose.
		if(SwingUtilities.isEventDispatchThread())
			super.dispose();
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PleaseWait.super.dispose();
				}
			});
	}
}
