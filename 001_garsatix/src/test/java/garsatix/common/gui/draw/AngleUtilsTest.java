/*
 * Checks normalizeAngle: -1 becomes 2π - 1, 7 becomes 7 - 2π and 1 stays exactly 1. The direction
 * from (0,0) to (0,-1) gives 3π/2.
 */
package garsatix.common.gui.draw;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class AngleUtilsTest {
	@Test
	public void anglesComeIntoOneTurn() {
		assertEquals(5.2832, AngleUtils.normalizeAngle(-1.0), 1e-4);
		assertEquals(0.7168, AngleUtils.normalizeAngle(7.0), 1e-4);
		assertEquals(1.0, AngleUtils.normalizeAngle(1.0), 0);
		assertEquals(4.7124, AngleUtils.normalizeAngle(new Point2D.Double(0, 0), new Point2D.Double(0, -1)), 1e-4);
	}
}
