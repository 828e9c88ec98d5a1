// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A point every given number of seconds. */
public class IntervalTrigger extends ContinueTrigger {

	final double seconds;

	public IntervalTrigger(double seconds) {
		this.seconds = seconds;
	}
}
