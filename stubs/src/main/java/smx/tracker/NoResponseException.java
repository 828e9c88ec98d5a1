// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class NoResponseException extends TrackerException {

	public NoResponseException() {
		super();
	}

	public NoResponseException(String message) {
		super(message);
	}
}
