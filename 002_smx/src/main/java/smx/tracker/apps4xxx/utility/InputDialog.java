/*
 * Asks for one value. OK accepts the text when it is empty or parses as a double and then hides
 * the dialog, while Cancel only hides it. The dialog is modal, so showing it blocks the caller
 * until it is hidden. setVisible(true) clears the input first, so getInput then tells OK (the
 * text, possibly empty) from Cancel or a window close (null).
 */
package smx.tracker.apps4xxx.utility;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A modal dialog that asks for a number, or for nothing (empty text). It is built hidden and
 * packed; the caller places and shows it, then reads getInput(). It may be shown again.
 */
public class InputDialog extends JDialog {

	private static ResourceBundle res =
		ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes", Locale.getDefault());

	private JTextField field = new JTextField(12);
	private String input = null;

	/**
	 * @param doc the document of the text field, for example one that validates the input
	 */
	public InputDialog(Frame owner, String title, String prompt, String initialText, Document doc) {
		super(owner, title, true);
		// setText goes through the document, so a document that refuses initialText leaves the
		// field without it.
		field.setDocument(doc);
		field.setText(initialText);
		JButton ok = new JButton(res.getString("OK"));
		JButton cancel = new JButton(res.getString("Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Double.parseDouble also accepts forms such as 1e3 or NaN. Text such as abc keeps
				// the dialog open with no message.
				String text = field.getText();
				try {
					// Empty text is taken; other text only when it is a number.
					if(text.length() != 0)
						Double.parseDouble(text);
				} catch(NumberFormatException x) {
					return;
				}
				input = text;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		center.add(new JLabel(prompt), BorderLayout.NORTH);
		center.add(field, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in the field presses OK.
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/** Each showing starts with no input, so a cancel gives null. */
	public void setVisible(boolean b) {
		// The reset must come before super.setVisible, which blocks on a modal dialog until it is
		// hidden again.
		if(b)
			input = null;
		super.setVisible(b);
	}

	/**
	 * @return the text entered when the dialog was closed with OK, else null
	 */
	public String getInput() {
		return input;
	}
}
