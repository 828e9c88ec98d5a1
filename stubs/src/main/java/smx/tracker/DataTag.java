// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A named tracker value; the subclass gives the wrapper type of its value. Names are case-insensitive. */
public abstract class DataTag {

	private final String name;

	protected DataTag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Converts a number to this tag's wrapper type. */
	abstract Object box(double value);
}
