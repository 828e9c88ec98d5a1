// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

/** New data: the number of measurements buffered. */
public class MeasureDataEvent extends EventObject {

	private final int count;

	public MeasureDataEvent(Object source, int count) {
		super(source);
		this.count = count;
	}

	public int getNumMeasurements() {
		return count;
	}
}
