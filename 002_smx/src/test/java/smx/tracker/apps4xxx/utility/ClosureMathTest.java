/*
 * Checks the closure a tracker's stored TMR distances give: the reading less the TMR distance
 * chosen by TMR type, target segment and sight, scaled by 1e-6, and, against a point, the given
 * distance less the scaled reading.
 */
package smx.tracker.apps4xxx.utility;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import smx.tracker.Tracker;

public class ClosureMathTest {

	/** A closure math on a tracker of this TMR type, whose four TMR distances differ. */
	static ClosureMath math(int tmrType) throws Exception {
		Properties state = new Properties();
		state.setProperty("tmr_type.int_output", "" + tmrType);
		// Scaled, the four distances are 1.0, 1.1, 1.2 and 1.3, so a reading of 1500000 gives 0.5,
		// 0.4, 0.3 or 0.2, and each result shows which distance was used.
		state.setProperty("tmr_dist.output", "1000000");
		state.setProperty("tmr_dist_back.output", "1100000");
		state.setProperty("tmr_1_2_dist.output", "1200000");
		state.setProperty("tmr_1_2_dist_back.output", "1300000");
		return new ClosureMath(new Tracker(state));
	}

	@Test
	public void tmrClosureAgainstTheDistanceOfTheSightAndTrack() throws Exception {
		ClosureMath one = math(0);
		assertEquals(0, one.getTMRType());
		assertEquals(0.5, one.getClosureAgainstTMR(0, 0, 1500000), 1e-12);
		assertEquals(0.4, one.getClosureAgainstTMR(0, 1, 1500000), 1e-12);
		// One track only: the target's segment makes no difference.
		assertEquals(0.4, one.getClosureAgainstTMR(2, 1, 1500000), 1e-12);
		ClosureMath two = math(1);
		assertEquals(0.5, two.getClosureAgainstTMR(0, 0, 1500000), 1e-12);
		// Segment 2 on type 1 uses the tmr_1_2 pair: 1.5 - 1.2 = 0.3 on sight 0, and 1.5 - 1.3 =
		// 0.2 on sight 1.
		assertEquals(0.3, two.getClosureAgainstTMR(2, 0, 1500000), 1e-12);
		assertEquals(0.2, two.getClosureAgainstTMR(2, 1, 1500000), 1e-12);
		// An unknown sight, or an unknown TMR type, gives no closure.
		assertEquals(0, two.getClosureAgainstTMR(2, 5, 1500000), 0);
		assertEquals(0, math(7).getClosureAgainstTMR(0, 0, 1500000), 0);
	}

	@Test
	public void pointClosureIsTheGivenDistanceLessTheReading() throws Exception {
		// 1.5 - 1499900 / 1e6 = 0.0001, so the reading is scaled by 1e-6 before it is subtracted.
		assertEquals(0.0001, math(0).getClosureAgainstPoint(1.5, 1499900), 1e-12);
	}
}
