/*
 * Checks the in-place spherical (distance, azimuth, zenith) to Cartesian conversions, the distance
 * from the origin and a sample standard deviation over an array prefix.
 */
package smx.tracker.apps4xxx.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMathTest {

	@Test
	public void sphereToCartInPlaceAndBack() {
		// 2 m at azimuth 30 deg, zenith 60 deg from the vertical; a fourth entry is left alone.
		double[] p = {2, Math.toRadians(30), Math.toRadians(60), 7};
		XMath.pointSphereToCart(p);
		// x = 2 sin60 cos30 = 1.5, y = 2 sin60 sin30 = √3/2, z = 2 cos60 = 1.
		assertArrayEquals(new double[] {1.5, Math.sqrt(3) / 2, 1, 7}, p, 1e-12);
		assertEquals(2, XMath.get3DPtDistance(p), 1e-12);
		XMath.pointCartToSphere(p);
		assertArrayEquals(new double[] {2, Math.toRadians(30), Math.toRadians(60), 7}, p, 1e-12);
		// The origin has no direction.
		double[] origin = {0, 0, 0};
		XMath.pointCartToSphere(origin);
		assertArrayEquals(new double[] {0, 0, 0}, origin, 0);
	}

	@Test
	public void sampleStandardDeviationOfTheFirstNValues() {
		double[] v = {1, 2, 3, 4, 5, 6, 1000};
		// The mean of 1..6 is 3.5 and the squared deviations sum to 17.5. Since 17.5 / (6 - 1) =
		// 3.5, the divisor is n - 1, and the 1000 past n is never read.
		assertEquals(Math.sqrt(3.5), XMath.getStandardDeviation(v, 6), 1e-12);
	}
}
