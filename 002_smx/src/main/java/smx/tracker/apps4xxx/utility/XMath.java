/*
 * Converts single points between spherical and cartesian form and gives distances and the sample
 * spread of readings. Every method is static and nothing is kept between calls.
 */
package smx.tracker.apps4xxx.utility;

/**
 * Point arithmetic on double arrays. The conversions work in place on the array they are given.
 * Spherical points are {distance, azimuth, zenith} with the zenith measured from the vertical;
 * cartesian points are {x, y, z}.
 */
public class XMath {

	/**
	 * Converts {r, az, ze} into {x, y, z} in place. Entries past the third are left alone.
	 */
	public static void pointSphereToCart(double[] p) {
		double r = p[0], az = p[1], ze = p[2];
		p[0] = r * Math.sin(ze) * Math.cos(az);
		p[1] = r * Math.sin(ze) * Math.sin(az);
		// Example: {2, 0, π/2} gives {2, 0, about 0}.
		p[2] = r * Math.cos(ze);
	}

	/**
	 * Converts {x, y, z} into {r, az, ze} in place; the origin gives zeros.
	 */
	public static void pointCartToSphere(double[] p) {
		double x = p[0], y = p[1], z = p[2];
		double r = Math.sqrt(x * x + y * y + z * z);
		p[0] = r;
		// atan2 gives the azimuth in -π..π and acos gives the zenith in 0..π. The r == 0 test
		// avoids z / r being 0/0, whose NaN acos would return. Example: {0, 0, 3} gives {3, 0, 0}.
		p[1] = r == 0 ? 0 : Math.atan2(y, x);
		p[2] = r == 0 ? 0 : Math.acos(z / r);
	}

	/**
	 * Copies the first dst.length entries of src into dst.
	 */
	public static void pointCopyToFrom(double[] dst, double[] src) {
		// src must have at least dst.length entries, or arraycopy throws.
		System.arraycopy(src, 0, dst, 0, dst.length);
	}

	/**
	 * @return the distance of the cartesian point {x, y, z} from the origin
	 */
	public static double get3DPtDistance(double[] p) {
		return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
	}

	/**
	 * Standard deviation of v[0] to v[n-1]. This is the sample standard deviation (divided by
	 * n - 1): the callers judge the repeatability of a few readings (six) taken from the
	 * tracker, a sample of its behaviour, and the sample form is the one that does not
	 * understate the spread of so few values. Fewer than two values give 0.
	 */
	public static double getStandardDeviation(double[] v, int n) {
		if(n < 2)
			return 0;
		double mean = 0;
		for(int i = 0; i < n; i++)
			mean += v[i];
		mean /= n;
		double sum = 0;
		for(int i = 0; i < n; i++)
			sum += (v[i] - mean) * (v[i] - mean);
		// Example: {1, 2, 3} with n 3 has mean 2 and squared deviations summing to 2. Then 2 / (3
		// - 1) = 1, so the result is 1.
		return Math.sqrt(sum / (n - 1));
	}
}
