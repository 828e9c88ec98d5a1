// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

/** Whether a command, a measurement and a factory background measurement are running. */
public class BusyEvent extends EventObject {

	private final boolean command, measure, bkndMeasure;

	public BusyEvent(Object source, boolean command, boolean measure, boolean bkndMeasure) {
		super(source);
		this.command = command;
		this.measure = measure;
		this.bkndMeasure = bkndMeasure;
	}

	public boolean getCommandState() {
		return command;
	}

	public boolean getMeasureState() {
		return measure;
	}

	public boolean getBkndMeasureState() {
		return bkndMeasure;
	}
}
