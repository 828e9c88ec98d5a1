/*
 * Checks VectorUtil.cross against the right-hand rule (x cross y gives z) and a worked pair,
 * (1,2,3) cross (4,5,6) = (-3,6,-3), and dot on the same pair, 4+10+18 = 32; xyz flattens a
 * Vector3D so the result can be compared as an array with zero tolerance.
 */
package garsatix.matplot_4j.d3d.base.speg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorUtilTest {
    static double[] xyz(Vector3D v) {
        return new double[] { v.x, v.y, v.z };
    }

    @Test
    public void crossIsRightHandedAndDotSums() {
        assertArrayEquals(new double[] { 0, 0, 1 },
                xyz(VectorUtil.cross(new Vector3D(1, 0, 0), new Vector3D(0, 1, 0))), 0);
        assertArrayEquals(new double[] { -3, 6, -3 },
                xyz(VectorUtil.cross(new Vector3D(1, 2, 3), new Vector3D(4, 5, 6))), 0);
        assertEquals(32, VectorUtil.dot(new Vector3D(1, 2, 3), new Vector3D(4, 5, 6)), 0);
    }
}
