// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** An alarm number that became active (state true) or inactive. */
public class Alarm {

	private final int number;
	private final boolean state;

	Alarm(int number, boolean state) {
		this.number = number;
		this.state = state;
	}

	public int getAlarmNumber() {
		return number;
	}

	public boolean getState() {
		return state;
	}
}
