// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A measurement: raw samples per point, their filter, and the triggers of the first and next points. */
public class MeasureCfg {

	final int samples;
	final Filter filter;
	final StartTrigger start;
	final ContinueTrigger next;

	public MeasureCfg(int samples, Filter filter, StartTrigger start, ContinueTrigger next) {
		this.samples = samples;
		this.filter = filter;
		this.start = start;
		this.next = next;
	}
}
