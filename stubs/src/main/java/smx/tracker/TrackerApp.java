// Stand-in for the tracker's device library (smx.tracker): the base of the apps that the host loads,
// written from the apps' calls only.
package smx.tracker;

import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import smx.utility.UnitsConversion;

/**
 * An app's panel. The host builds it with the app's option string, the tracker and the frame, adds
 * it to the frame, waits until it is stable, and calls stop() when it closes it.
 * <p>
 * Units: the option "-u name[,name...]" chooses display units by name (length m, mm, in, ft;
 * angle deg, rad, gon; temperature C, F; pressure mmHg, kPa, inHg). Others stay at the defaults
 * m, deg, C, mmHg. modifyParameters changes the four unit objects in place when its options name
 * units, so that every holder of them sees the new units.
 */
public class TrackerApp extends JPanel {

	/** key, display name, scale from the internal unit (m, rad, deg C, mmHg), offset, decimals */
	private static final Object[][][] UNITS = {
		{ { "m", "m", 1.0, 0.0, 6 }, { "mm", "mm", 1000.0, 0.0, 3 }, { "in", "in", 1 / 0.0254, 0.0, 5 },
			{ "ft", "ft", 1 / 0.3048, 0.0, 6 } },
		{ { "deg", "\u00b0", 180 / Math.PI, 0.0, 4 }, { "rad", "rad", 1.0, 0.0, 6 },
			{ "gon", "gon", 200 / Math.PI, 0.0, 4 } },
		{ { "C", "\u00b0C", 1.0, 0.0, 1 }, { "F", "\u00b0F", 1.8, 32.0, 1 } },
		{ { "mmHg", "mmHg", 1.0, 0.0, 1 }, { "kPa", "kPa", 0.101325 / 0.76, 0.0, 2 },
			{ "inHg", "inHg", 1 / 25.4, 0.0, 2 } } };

	protected Tracker trk;
	protected JFrame frame;
	protected UnitsConversion lengthUnits, angularUnits, temperatureUnits, pressureUnits;

	public TrackerApp(String params, Tracker trk, JFrame frame) {
		this.trk = trk;
		this.frame = frame;
		lengthUnits = units(0, "m");
		angularUnits = units(1, "deg");
		temperatureUnits = units(2, "C");
		pressureUnits = units(3, "mmHg");
		chooseUnits(params);
	}

	/** The host calls this when it closes the app; the subclasses call it last. */
	public void stop() {
	}

	/** New options from the host: the unit option changes the unit objects. */
	public void modifyParameters(String params) {
		chooseUnits(params);
	}

	/** The host waits on this until the app is ready; the base is ready at once. */
	public void waitUntilStable() {
	}

	private void chooseUnits(String params) {
		if (params == null)
			return;
		StringTokenizer options = new StringTokenizer(params, "-");
		while (options.hasMoreTokens()) {
			String option = options.nextToken().trim();
			if (!option.startsWith("u"))
				continue;
			StringTokenizer names = new StringTokenizer(option.substring(1), ", ");
			while (names.hasMoreTokens()) {
				String name = names.nextToken();
				for (int q = 0; q < UNITS.length; q++) {
					UnitsConversion u = units(q, name);
					if (u == null)
						continue;
					if (q == 0)
						lengthUnits.set(u);
					else if (q == 1)
						angularUnits.set(u);
					else if (q == 2)
						temperatureUnits.set(u);
					else
						pressureUnits.set(u);
				}
			}
		}
	}

	private static UnitsConversion units(int quantity, String key) {
		for (Object[] u : UNITS[quantity])
			if (u[0].equals(key))
				return new UnitsConversion((String) u[1], (Double) u[2], (Double) u[3], (Integer) u[4]);
		return null;
	}
}
