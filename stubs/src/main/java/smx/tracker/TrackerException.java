// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class TrackerException extends Exception {

	public TrackerException() {
		super();
	}

	public TrackerException(String message) {
		super(message);
	}
}
