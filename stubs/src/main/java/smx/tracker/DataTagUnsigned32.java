// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Its value is a Long. */
public class DataTagUnsigned32 extends DataTag {

	public DataTagUnsigned32(String name) {
		super(name);
	}

	Object box(double value) {
		return Long.valueOf((long) value);
	}
}
