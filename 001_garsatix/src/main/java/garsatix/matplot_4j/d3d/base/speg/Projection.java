/*
 * Stores the range centres, per-axis scales, screen origin and three view vectors. toView, depth
 * and compareDepth all start from scaled, which centres and scales a world point. setAngles
 * replaces only the vectors, so the same object can be turned while the centre and scales stay. A
 * point at the centre of the ranges lands at (originX, originY) with depth 0.
 */
package garsatix.matplot_4j.d3d.base.speg;

// The view: a parallel projection of world points onto the screen.
public class Projection {
    private double centerX, centerY, centerZ;
    private double xScale, yScale, zScale;
    private double originX, originY;
    // toward the viewer, screen right and screen up, in scaled coordinates
    private Vector3D toViewer, right, up;

    /**
     * A world point is moved to the centre of the ranges and scaled per axis into pixels, then
     * turned by azimuth (about z, from +x toward +y) and elevation (up from the x-y plane), in
     * radians, toward the viewer. In view coordinates x grows toward the viewer and (y, z) are
     * screen pixels from the screen origin, z growing downward.
     */
    public Projection(Range xRange, Range yRange, Range zRange,
            double xScale, double yScale, double zScale,
            double azimuth, double elevation, double originX, double originY) {
        centerX = xRange.getRangeCenter();
        centerY = yRange.getRangeCenter();
        centerZ = zRange.getRangeCenter();
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
        this.originX = originX;
        this.originY = originY;
        setAngles(azimuth, elevation);
    }

    /**
     * Turns the view. Layers flattened before keep their faces until SceneLayer.markDirty.
     */
    public void setAngles(double azimuth, double elevation) {
        double ca = Math.cos(azimuth), sa = Math.sin(azimuth);
        double ce = Math.cos(elevation), se = Math.sin(elevation);
        // Example: azimuth 0 and elevation 0 give toViewer (1,0,0), right (0,1,0) and up (0,0,1).
        // A point then maps to (x, originX + y, originY - z).
        toViewer = new Vector3D(ce * ca, ce * sa, se);
        right = new Vector3D(-sa, ca, 0);
        // For any angles, the three vectors are unit length and at right angles to each other.
        up = new Vector3D(-se * ca, -se * sa, ce);
    }

    private Vector3D scaled(Point3D p) {
        return new Vector3D(xScale * (p.x - centerX), yScale * (p.y - centerY), zScale * (p.z - centerZ));
    }

    // world to view coordinates
    public Point3D toView(Point3D p) {
        Vector3D s = scaled(p);
        // Screen z is originY minus the up component because screen pixels grow downward.
        return new Point3D(VectorUtil.dot(s, toViewer), originX + VectorUtil.dot(s, right),
                originY - VectorUtil.dot(s, up));
    }

    // depth, growing toward the viewer and 0 at the box centre
    public double depth(Point3D p) {
        // Equals the x of toView, without building the screen coordinates.
        return VectorUtil.dot(scaled(p), toViewer);
    }

    // -1 if a is farther than b, 1 if nearer, 0 at almost the same depth
    public int compareDepth(Point3D a, Point3D b) {
        double da = depth(a), db = depth(b);
        // Depths are in pixels here, so EPS amounts to a millionth of a pixel.
        if (GeometryUtil.almostEqual(da, db))
            return 0;
        return da < db ? -1 : 1;
    }

    // pixels per unit along x
    public double getXScale() {
        return xScale;
    }

    // pixels per unit along y
    public double getYScale() {
        return yScale;
    }

    // pixels per unit along z
    public double getZScale() {
        return zScale;
    }

    // the line of sight in world coordinates: moving along it changes only the view x
    public Vector3D getLineOfSight() {
        // Dividing by each scale undoes scaled. One step along this vector moves the scaled point
        // by toViewer, which is at right angles to right and up. Screen y and z therefore stay the
        // same and the depth grows by exactly 1.
        return new Vector3D(toViewer.x / xScale, toViewer.y / yScale, toViewer.z / zScale);
    }
}
