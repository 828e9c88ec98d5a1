// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Alarm below a set point. */
public class LowAlarm extends AlarmType {

	final double setPoint;

	public LowAlarm(double setPoint) {
		this.setPoint = setPoint;
	}

	public String toString() {
		return super.toString() + " " + setPoint;
	}
}
