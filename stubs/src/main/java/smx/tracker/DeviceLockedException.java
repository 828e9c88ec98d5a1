// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class DeviceLockedException extends TrackerException {

	public DeviceLockedException() {
		super();
	}

	public DeviceLockedException(String message) {
		super(message);
	}
}
