// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class CommunicationException extends TrackerException {

	public CommunicationException() {
		super();
	}

	public CommunicationException(String message) {
		super(message);
	}
}
