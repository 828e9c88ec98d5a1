/*
 * Works on the plane of a polygon, taken from its first three points. It finds that plane's
 * normal, tests whether two such planes are parallel, and finds a point on the line where two of
 * them meet. Every test against zero allows the EPS slack.
 */
package garsatix.matplot_4j.d3d.base.speg;

import garsatix.matplot_4j.d3d.base.element.Polygon3D;

// Geometry of planes and polygons for PolygonComparator.
public class GeometryUtil {
    /**
     * An absolute tolerance, not a relative one, so how much it allows depends on the size of the
     * numbers compared, such as pixel-scaled depths.
     */
    private static final double EPS = 1e-6;

    // whether a and b differ by less than EPS
    public static boolean almostEqual(double a, double b) {
        return Math.abs(a - b) < EPS;
    }

    // the plane through a, b and c as {A, B, C, D} with A·x + B·y + C·z + D = 0
    public static double[] planeThrough(Point3D a, Point3D b, Point3D c) {
        // Example: a=(0,0,0), b=(1,0,0) and c=(0,1,0) give normal (0,0,1) and D=0, which is the
        // plane z = 0.
        return planeThrough(a, VectorUtil.cross(minus(b, a), minus(c, a)));
    }

    // the normal of the plane through the polygon's first three points
    public static Vector3D normal(Polygon3D p) {
        // Needs at least three points. The result is not unit length: its length is twice the area
        // of the first triangle.
        Point3D[] t = p.getPointArray();
        return VectorUtil.cross(minus(t[1], t[0]), minus(t[2], t[0]));
    }

    // whether the two polygons' planes are parallel or the same
    public static boolean isParallel(Polygon3D p1, Polygon3D p2) {
        // Unit normals make the test independent of polygon size. Collinear first points give a
        // zero normal, which turns to NaN after dividing, so the test returns false.
        Vector3D c = VectorUtil.cross(unit(normal(p1)), unit(normal(p2)));
        return almostEqual(c.x, 0) && almostEqual(c.y, 0) && almostEqual(c.z, 0);
    }

    /**
     * The point nearest the origin on the line where the planes of two polygons that are not
     * parallel meet.
     */
    public static Point3D intersectionPoint(Polygon3D p1, Polygon3D p2) {
        Vector3D n1 = normal(p1), n2 = normal(p2), u = VectorUtil.cross(n1, n2);
        // Each plane is written as n·x = h, with h taken from its first point.
        double h1 = VectorUtil.dot(n1, vector(p1.getPointArray()[0]));
        double h2 = VectorUtil.dot(n2, vector(p2.getPointArray()[0]));
        Vector3D a = VectorUtil.cross(n2, u), b = VectorUtil.cross(u, n1);
        double uu = VectorUtil.dot(u, u);
        // Example from DepthSortTest: the wall's normal (200,0,0) with h1 = 0 and the slanted
        // face's normal (200,-20,0) with h2 = 1000 give u = (0,0,-4000) and the point (0,-50,0).
        return new Point3D((h1 * a.x + h2 * b.x) / uu, (h1 * a.y + h2 * b.y) / uu, (h1 * a.z + h2 * b.z) / uu);
    }

    // the plane through p with normal n as {A, B, C, D}
    public static double[] planeThrough(Point3D p, Vector3D n) {
        // D is chosen so that the plane passes through p.
        return new double[] { n.x, n.y, n.z, -VectorUtil.dot(n, vector(p)) };
    }

    private static Vector3D minus(Point3D a, Point3D b) {
        return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    private static Vector3D vector(Point3D p) {
        return new Vector3D(p.x, p.y, p.z);
    }

    private static Vector3D unit(Vector3D v) {
        double length = Math.sqrt(VectorUtil.dot(v, v));
        return new Vector3D(v.x / length, v.y / length, v.z / length);
    }
}
