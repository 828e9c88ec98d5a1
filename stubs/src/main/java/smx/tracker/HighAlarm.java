// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Alarm above a set point. */
public class HighAlarm extends AlarmType {

	final double setPoint;

	public HighAlarm(double setPoint) {
		this.setPoint = setPoint;
	}

	public String toString() {
		return super.toString() + " " + setPoint;
	}
}
