// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

public class InterfaceBusyException extends TrackerException {

	public InterfaceBusyException() {
		super();
	}

	public InterfaceBusyException(String message) {
		super(message);
	}
}
