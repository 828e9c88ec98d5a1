// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A status code that became set (state true) or cleared. */
public class Status {

	private final int code;
	private final boolean state;

	Status(int code, boolean state) {
		this.code = code;
		this.state = state;
	}

	public int getCode() {
		return code;
	}

	public boolean getState() {
		return state;
	}
}
