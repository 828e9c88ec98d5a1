// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Alarm when the value leaves set point plus or minus deviation. */
public class DeviationAlarm extends AlarmType {

	final double setPoint, deviation;

	public DeviationAlarm(double setPoint, double deviation) {
		this.setPoint = setPoint;
		this.deviation = deviation;
	}

	public String toString() {
		return super.toString() + " " + setPoint + " " + deviation;
	}
}
