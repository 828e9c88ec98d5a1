// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A reported diagnostic: its code and the ID of this report. */
public class Diagnostic {

	private final int code, id;

	Diagnostic(int code, int id) {
		this.code = code;
		this.id = id;
	}

	public int getCode() {
		return code;
	}

	public int getID() {
		return id;
	}
}
