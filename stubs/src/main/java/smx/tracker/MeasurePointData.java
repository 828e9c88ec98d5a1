// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** One measured target position (m, rad), its status (0 = valid) and its time (s). */
public class MeasurePointData {

	private final int status;
	private final double distance, azimuth, zenith, time;

	MeasurePointData(int status, double distance, double azimuth, double zenith, double time) {
		this.status = status;
		this.distance = distance;
		this.azimuth = azimuth;
		this.zenith = zenith;
		this.time = time;
	}

	public int status() {
		return status;
	}

	public double distance() {
		return distance;
	}

	public double azimuth() {
		return azimuth;
	}

	public double zenith() {
		return zenith;
	}

	public double time() {
		return time;
	}
}
