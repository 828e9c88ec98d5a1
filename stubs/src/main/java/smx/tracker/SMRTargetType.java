// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A spherically mounted retroreflector of the given diameter (m). */
public class SMRTargetType extends TargetType {

	private final double diameter;

	public SMRTargetType(double diameter) {
		this.diameter = diameter;
	}

	public double getDiameter() {
		return diameter;
	}
}
