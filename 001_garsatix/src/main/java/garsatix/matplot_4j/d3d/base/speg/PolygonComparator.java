package garsatix.matplot_4j.d3d.base.speg;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.Polygon3D;
import garsatix.matplot_4j.d3d.base.element.PointElement;
import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;

// Comparator that returns -1 if a should be drawn before b, 1 if after, and 0 if the order doesn't matter
class PolygonComparator implements Comparator<PrimitiveElement> {
    private Projection view;

    public PolygonComparator(Projection view) {
        this.view = view;
    }

    /**
     * Only the type pairs checked below are ordered. Any other pair compares as 0, and because
     * Collections.sort is stable such pairs keep their list order.
     */
    public int compare(PrimitiveElement a, PrimitiveElement b) {
        // Two elements of this type are ordered entirely by the view.
        if (a instanceof PointElement && b instanceof PointElement)
            return view.compareDepth(((PointElement) a).getPosition(), ((PointElement) b).getPosition());
        if (a instanceof Polygon3D && b instanceof PointElement ||
                b instanceof Polygon3D && a instanceof PointElement) {
            // Ordered by which side of p's first three points s.getPosition() lies on. The swapped
            // branch returns opposite signs so that compare(a, b) == -compare(b, a).
            if (a instanceof Polygon3D) {
                Polygon3D p = (Polygon3D) a;
                PointElement s = (PointElement) b;
                if (sideOfTriangle3D(s.getPosition(), p.getPoints().get(0),
                        p.getPoints().get(1),
                        p.getPoints().get(2)) > 0)
                    return -1;
                else
                if (sideOfTriangle3D(s.getPosition(), p.getPoints().get(0),
                        p.getPoints().get(1),
                        p.getPoints().get(2)) < 0)
                    return 1;
                return 0;
            }
            else {
                Polygon3D p = (Polygon3D) b;
                PointElement s = (PointElement) a;
                if (sideOfTriangle3D(s.getPosition(), p.getPoints().get(0),
                        p.getPoints().get(1),
                        p.getPoints().get(2)) > 0)
                    return 1;
                else
                if (sideOfTriangle3D(s.getPosition(), p.getPoints().get(0),
                        p.getPoints().get(1),
                        p.getPoints().get(2)) < 0)
                    return -1;
                return 0;
            }
        }
        if (a instanceof Polygon3D && b instanceof Polygon3D) {
            Polygon3D p1 = (Polygon3D) a;
            Polygon3D p2 = (Polygon3D) b;
            Point3D[] t1 = p1.getPointArray(), t2 = p2.getPointArray();
            if (GeometryUtil.isParallel(p1, p2)) {
                // When the planes are parallel, only p2's first point is tested against p1's plane.
                int side0 = sideOfTriangle3D(p2.getPoints().get(0), t1[0], t1[1], t1[2]);
                if (side0 > 0)
                    return -1;
                else
                if (side0 < 0)
                    return 1;
                else
                    return 0;
            }
            // c is perpendicular both to view.getLineOfSight() and to the cross product of the two
            // normals.
            Vector3D c = VectorUtil.cross(VectorUtil.cross(GeometryUtil.normal(p1), GeometryUtil.normal(p2)), view.getLineOfSight());
            double[] plane = GeometryUtil.planeThrough(GeometryUtil.intersectionPoint(p1, p2), c);
            // p1 lies wholly on one side and p2 on that side or on the plane. The first point of
            // p1 off p2's plane decides, and if every point lies on it the result is 0.
            if (sideOfPlane(p1.getPoints(), plane) > 0 && sideOfPlane(p2.getPoints(), plane) >= 0 ||
                    sideOfPlane(p1.getPoints(), plane) < 0 && sideOfPlane(p2.getPoints(), plane) <= 0) {
                for (Point3D q : p1.getPoints()) {
                    int side0 = sideOfTriangle3D(q, t2[0], t2[1], t2[2]);
                    if (side0 == 0)
                        continue;
                    if (side0 > 0)
                        return 1;
                    return -1;
                }
                return 0;
            }
            else
            if (sideOfPlane(p2.getPoints(), plane) > 0 && sideOfPlane(p1.getPoints(), plane) >= 0 ||
                    sideOfPlane(p2.getPoints(), plane) < 0 && sideOfPlane(p1.getPoints(), plane) <= 0) {
                for (Point3D q : p2.getPoints()) {
                    int side0 = sideOfTriangle3D(q, t1[0], t1[1], t1[2]);
                    if (side0 == 0)
                        continue;
                    if (side0 > 0)
                        return -1;
                    return 1;
                }
                return 0;
            }
            else
                return 0;
        }
        return 0;
    }

    // 1 or -1 if all points lie on one side of the plane (or on it), 0 if they straddle it or all lie on it
    private int sideOfPlane(List<Point3D> points, double[] plane) {
        double da = plane[0], db = plane[1], dc = plane[2], dd = plane[3];
        int side = 0;
        for (Point3D p : points) {
            double d = da * p.x + db * p.y + dc * p.z + dd;
            if (side == 0) {
                // A distance that almostEqual treats as zero counts as on the plane and never sets
                // or breaks the side. For example, distances 0, 2, -3 set the side to 1 at 2 and
                // then return 0 at -3. An empty list gives 0.
                if (GeometryUtil.almostEqual(d, 0))
                    continue;
                if (d > 0)
                    side = 1;
                else
                    side = -1;
            }
            else {
                if (GeometryUtil.almostEqual(d, 0))
                    continue;
                if (side > 0 && d >= 0 ||
                        side < 0 && d <= 0)
                    continue;
                else
                    return 0;
            }
        }
        return side;
    }

    // whether p is in a 2d triangle
    private boolean pointInTriangle(Point2D.Double p, Point2D.Double a, Point2D.Double b, Point2D.Double c) {
        // Vertices are rounded to whole pixels because Polygon stores int coordinates.
        Polygon t = new Polygon(new int[] { round(a.x), round(b.x), round(c.x) },
                new int[] { round(a.y), round(b.y), round(c.y) }, 3);
        return t.contains(p.x, p.y);
    }

    /**
     * Touching only at an edge or a corner leaves an empty Area, so this returns false.
     */
    private boolean overlapsInView(Polygon3D p1, Polygon3D p2) {
        Polygon t1 = p1.toPolygon(view);
        Polygon t2 = p2.toPolygon(view);
        Area a1 = new Area(t1);
        Area a2 = new Area(t2);
        a1.intersect(a2);
        return !a1.isEmpty();
    }

    /**
     * Returns -1 when the triangle's plane, at p's (y, z), lies at larger x than p, and 1 when it
     * lies at smaller x. Returns 0 when p projects outside the triangle or at equal x.
     */
    private int compareDepthAt2D(Point3D p, Point3D t0, Point3D t1, Point3D t2) {
        Point3D q = view.toView(p);
        t0 = view.toView(t0);
        t1 = view.toView(t1);
        t2 = view.toView(t2);

        double[] plane = GeometryUtil.planeThrough(t0, t1, t2);
        double da = plane[0], db = plane[1], dc = plane[2], dd = plane[3];

        double y = q.y; double z = q.z;
        double x = (-dd - db * y - dc * z) / da;
        Point3D r = new Point3D(x, y, z);

        Point2D.Double a = new Point2D.Double(t0.y, t0.z);
        Point2D.Double b = new Point2D.Double(t1.y, t1.z);
        Point2D.Double c = new Point2D.Double(t2.y, t2.z);
        Point2D.Double _q = new Point2D.Double(q.y, q.z);
        if (pointInTriangle(_q, a, b, c) && r.x > q.x)
            return -1;
        else
        if (pointInTriangle(_q, a, b, c) && r.x < q.x)
            return 1;
        return 0;
    }

    // which side, along the view's x axis, of the plane through a, b and c the point p lies on
    private int sideOfTriangle3D(Point3D p, Point3D a, Point3D b, Point3D c) {
        // All four points go through view.toView first, so x is compared in view coordinates.
        Point3D q = view.toView(p);
        a = view.toView(a);
        b = view.toView(b);
        c = view.toView(c);

        double[] plane = GeometryUtil.planeThrough(a, b, c);
        double da = plane[0];
        double db = plane[1];
        double dc = plane[2];
        double dd = plane[3];
        // The plane is parallel to the x axis, so no x solves it; this is treated as no order.
        if (da == 0)
            return 0;
        double y = q.y; double z = q.z;
        // Solves a·x + b·y + c·z + d = 0 for x at p's (y, z). For example, with the plane x - 5 =
        // 0 and p.x = 3, x = 5 > 3, which gives -1.
        double x = (-dd - db * y - dc * z) / da;

        // An x that almostEqual treats as equal counts as on the plane.
        if (GeometryUtil.almostEqual(x, q.x))
            return 0;

        if (x > q.x)
            return -1;
        else
        if (x < q.x)
            return 1;
        return 0;
    }

    /**
     * Halves round toward zero: 2.5 → 2, 2.6 → 3, -2.5 → -2, -2.6 → -3.
     */
    private int round(double d) {
        int i = (int) d;
        if (d >= 0) {
            if (d - i > 0.5)
                return i + 1;
            return i;
        }
        else {
            if (d - i < -0.5)
                return i - 1;
            return i;
        }
    }
}
