/*
 * Feeds MsgDetails two rows: the alarm number, and its state mapped to the bundle's Active or
 * Cleared text.
 */
package smx.tracker.apps4xxx.asyncmsgdisplay;

import java.awt.Frame;

import smx.tracker.Alarm;

/** Details of an alarm: its text, number and state. */
public class AlarmDetails extends MsgDetails {

	public AlarmDetails(Frame owner, String title, boolean modal, Alarm msg) {
		super(owner, title, modal, new String[] {"Number", "State"},
			new Object[] {msg.getAlarmNumber(), state(msg.getState())});
	}
}
