package smx.tracker.apps4xxx.asyncmsgdisplay;

import java.awt.Frame;

import smx.tracker.Status;

/** Details of a status: its text, code and state. */
public class StatusDetails extends MsgDetails {

	public StatusDetails(Frame owner, String title, boolean modal, Status msg) {
		super(owner, title, modal, new String[] {"Code", "State"},
			new Object[] {msg.getCode(), state(msg.getState())});
	}
}
