// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A point each time the target has moved by the given distance (m). */
public class DistanceTrigger extends ContinueTrigger {

	final double meters;

	public DistanceTrigger(double meters) {
		this.meters = meters;
	}
}
