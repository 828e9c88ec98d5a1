/*
 * Feeds MsgDetails two rows under the bundle keys Code and ID, each value shown through
 * String.valueOf.
 */
package smx.tracker.apps4xxx.asyncmsgdisplay;

import java.awt.Frame;

import smx.tracker.Diagnostic;

/** Details of a diagnostic: its text, code and the ID of the report. */
public class DiagDetails extends MsgDetails {

	public DiagDetails(Frame owner, String title, boolean modal, Diagnostic msg) {
		super(owner, title, modal, new String[] {"Code", "ID"},
			new Object[] {msg.getCode(), msg.getID()});
	}
}
