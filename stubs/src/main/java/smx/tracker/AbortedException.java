// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class AbortedException extends TrackerException {

	public AbortedException() {
		super();
	}

	public AbortedException(String message) {
		super(message);
	}
}
