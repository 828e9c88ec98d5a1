// Stand-in for the tracker's device library (smx.utility), written from the apps' calls only.
package smx.utility;

import java.util.Locale;

/**
 * Converts one quantity between the internal unit (m, rad, deg C, mmHg) and a display unit:
 * display = internal * scale + offset. Display strings are plain decimals that Double.parseDouble
 * reads back.
 */
public class UnitsConversion {

	private String name;
	private double scale, offset;
	private int decimals;

	public UnitsConversion(String name, double scale, double offset, int decimals) {
		this.name = name;
		this.scale = scale;
		this.offset = offset;
		this.decimals = decimals;
	}

	/** Becomes the other unit, so that every holder of this object sees the new unit. */
	public void set(UnitsConversion other) {
		name = other.name;
		scale = other.scale;
		offset = other.offset;
		decimals = other.decimals;
	}

	public String displayName() {
		return name;
	}

	public double convertTo(double internal) {
		return internal * scale + offset;
	}

	public double convertFrom(double display) {
		return (display - offset) / scale;
	}

	public String convertToDisplayStr(double internal) {
		return String.format(Locale.ROOT, "%." + decimals + "f", convertTo(internal));
	}
}
