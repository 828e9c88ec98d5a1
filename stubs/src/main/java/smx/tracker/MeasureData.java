// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** One measured point of a tag measurement: the values in the order of the tags, and its time (s). */
public class MeasureData {

	private final Object[] data;
	private final double time;

	MeasureData(Object[] data, double time) {
		this.data = data;
		this.time = time;
	}

	public Object[] getData() {
		return data;
	}

	public Object getDataElement(int i) {
		return data[i];
	}

	public double time() {
		return time;
	}
}
