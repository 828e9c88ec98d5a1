// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Alarm;

public class AlarmEvent extends EventObject {

	private final Alarm value;

	public AlarmEvent(Object source, Alarm value) {
		super(source);
		this.value = value;
	}

	public Alarm getAlarm() {
		return value;
	}
}
