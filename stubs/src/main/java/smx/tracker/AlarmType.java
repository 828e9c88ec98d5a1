// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** The alarm set on an external temperature sensor. */
public abstract class AlarmType {

	/** As the tracker's log shows it: the kind, then its values. */
	public String toString() {
		return getClass().getSimpleName();
	}
}
