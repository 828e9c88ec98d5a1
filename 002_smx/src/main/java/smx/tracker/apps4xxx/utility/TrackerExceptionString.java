/*
 * getError picks the text. displayErrorToUser joins it with an optional extra line and shows it in
 * a JOptionPane error dialog, titled from the bundle when no title is given.
 */
package smx.tracker.apps4xxx.utility;

import java.awt.Component;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import smx.tracker.TrackerException;

/**
 * Turns a TrackerException into the text shown to the user, and shows it.
 */
public class TrackerExceptionString {

	private static ResourceBundle res =
		ResourceBundle.getBundle("smx.tracker.apps4xxx.utility.TrackerAppRes", Locale.getDefault());

	/**
	 * @return the exception's message, or its class name when it has none
	 */
	public static String getError(TrackerException e) {
		String msg = e.getMessage();
		// A message of only spaces counts as none and gives the simple class name, such as
		// TrackerAppException.
		if(msg == null || msg.trim().length() == 0)
			return e.getClass().getSimpleName();
		return msg;
	}

	/**
	 * Shows the error in a modal error dialog.
	 * @param parent the dialog's parent, may be null
	 * @param title the title; null gives the bundle's "Error"
	 * @param extra a text shown on a line below the error; null or empty shows nothing
	 */
	public static void displayErrorToUser(Component parent, TrackerException e, String title, String extra) {
		String msg = getError(e);
		// The newline makes JOptionPane show the extra text on its own line.
		if(extra != null && extra.length() != 0)
			msg = msg + "\n" + extra;
		JOptionPane.showMessageDialog(parent, msg, title == null ? res.getString("Error") : title,
			JOptionPane.ERROR_MESSAGE);
	}
}
