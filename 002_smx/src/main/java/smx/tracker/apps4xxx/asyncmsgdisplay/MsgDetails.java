/*
 * Subclasses pass parallel arrays, keys[i] naming the bundle label for values[i]. The labels and
 * the state text all come from AsyncMsgDisplay's shared bundle.
 */
package smx.tracker.apps4xxx.asyncmsgdisplay;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The body of AlarmDetails, StatusDetails and DiagDetails: the message's text (the list row it
 * was opened from, also the title), then one line for each value named by a bundle key, and an OK
 * button that closes the dialog. It is built hidden and packed; the caller shows it.
 */
class MsgDetails extends JDialog {

	MsgDetails(Frame owner, String text, boolean modal, String[] keys, Object[] values) {
		super(owner, text, modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Two columns and any number of rows, so one label/value row appears per key.
		JPanel lines = new JPanel(new GridLayout(0, 2, 10, 5));
		lines.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		JLabel heading = new JLabel(text);
		heading.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		// values must be at least as long as keys, or values[i] throws once i passes its end.
		for(int i = 0; i < keys.length; ++i) {
			lines.add(new JLabel(AsyncMsgDisplay.res.getString(keys[i])));
			// String.valueOf shows a null value as the text null instead of failing.
			lines.add(new JLabel(String.valueOf(values[i])));
		}
		JButton ok = new JButton(AsyncMsgDisplay.res.getString("OK"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().add(heading, BorderLayout.NORTH);
		getContentPane().add(lines, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK, which disposes the dialog.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The bundle's text for an alarm's or a status's state. */
	static String state(boolean active) {
		// true maps to the key Active, false to Cleared.
		return AsyncMsgDisplay.res.getString(active ? "Active" : "Cleared");
	}
}
