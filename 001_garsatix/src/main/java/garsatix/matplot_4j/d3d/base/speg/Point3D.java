/*
 * A mutable triple of doubles with value equality, so points can serve as keys in hash-based
 * collections.
 */
package garsatix.matplot_4j.d3d.base.speg;

// A point in 3D, in world or view coordinates; equal when all three coordinates are equal.
public class Point3D {
    public double x, y, z;

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point3D))
            return false;
        Point3D p = (Point3D) o;
        // Exact comparison: a NaN coordinate makes a point unequal even to itself, and any
        // rounding difference makes two points unequal.
        return x == p.x && y == p.y && z == p.z;
    }

    /**
     * 961 is 31 squared, giving the usual base-31 hash over the three coordinates.
     */
    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals counts as the same value.
        return Double.hashCode(x + 0.0) * 961 + Double.hashCode(y + 0.0) * 31 + Double.hashCode(z + 0.0);
    }
}
