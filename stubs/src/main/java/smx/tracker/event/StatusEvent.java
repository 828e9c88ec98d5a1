// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Status;

public class StatusEvent extends EventObject {

	private final Status value;

	public StatusEvent(Object source, Status value) {
		super(source);
		this.value = value;
	}

	public Status getStatus() {
		return value;
	}
}
