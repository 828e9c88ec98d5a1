// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Its value is a Double. */
public class DataTagDouble extends DataTag {

	public DataTagDouble(String name) {
		super(name);
	}

	Object box(double value) {
		return Double.valueOf(value);
	}
}
