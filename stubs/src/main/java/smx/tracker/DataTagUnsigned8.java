// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Its value is a Short. */
public class DataTagUnsigned8 extends DataTag {

	public DataTagUnsigned8(String name) {
		super(name);
	}

	Object box(double value) {
		return Short.valueOf((short) value);
	}
}
