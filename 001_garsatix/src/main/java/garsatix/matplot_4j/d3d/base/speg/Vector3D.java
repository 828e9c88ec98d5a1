/*
 * A plain mutable triple of doubles. Unlike Point3D, it keeps Object's identity equality.
 */
package garsatix.matplot_4j.d3d.base.speg;

// A direction in 3D, as VectorUtil's cross and dot take it.
public class Vector3D {
    public double x, y, z;

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
