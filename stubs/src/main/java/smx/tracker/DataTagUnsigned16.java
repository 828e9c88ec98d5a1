// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Its value is a Integer. */
public class DataTagUnsigned16 extends DataTag {

	public DataTagUnsigned16(String name) {
		super(name);
	}

	Object box(double value) {
		return Integer.valueOf((int) value);
	}
}
