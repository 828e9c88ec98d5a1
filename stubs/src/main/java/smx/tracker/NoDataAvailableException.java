// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class NoDataAvailableException extends TrackerException {

	public NoDataAvailableException() {
		super();
	}

	public NoDataAvailableException(String message) {
		super(message);
	}
}
