/*
 * Holds a list of world vertices plus line and fill styles. toPolygon and toDrawables both go
 * through outline, which projects the vertices and reorders them by angle around their mean so the
 * painted shape does not cross itself. toDrawables enables filling only when a fill colour was
 * set. The vertex list is the caller's own object, so later changes to it show in later paints.
 */
package garsatix.matplot_4j.d3d.base.element;

import java.awt.Color;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.drawable.PolygonDrawable;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;

// A flat 3D polygon, painted as a filled and outlined PolygonDrawable.
public class Polygon3D extends AbstractElement implements PrimitiveElement {
    // the vertices, in the order given
    protected List<Point3D> points;
    // line colour, line alpha and line width
    protected Color lineColor = Color.BLACK;
    protected float lineAlpha = 1.0f;
    protected float lineWidth = 1.0f;
    // no fill while null
    private Color fillColor;
    private float fillAlpha = 1.0f;

    public Polygon3D(List<Point3D> points) {
        this.points = points;
    }

    /**
     * Returns the stored list itself, so changes made through it alter the polygon.
     */
    public List<Point3D> getPoints() {
        return points;
    }

    /**
     * A fresh array on each call. GeometryUtil reads its first three entries to get the normal.
     */
    public Point3D[] getPointArray() {
        return points.toArray(new Point3D[points.size()]);
    }

    public void setLineColor(Color color) {
        lineColor = color;
    }

    public void setFillColor(Color color) {
        fillColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineAlpha(float alpha) {
        lineAlpha = alpha;
    }

    public void setFillAlpha(float alpha) {
        fillAlpha = alpha;
    }

    // the outline on screen
    public Polygon toPolygon(Projection view) {
        // Rounds each sorted vertex to the nearest pixel. An empty point list gives an empty
        // Polygon.
        double[][] outline = outline(view);
        Polygon polygon = new Polygon();
        for (int i = 0; i < outline[0].length; i++) {
            polygon.addPoint((int) Math.round(outline[0][i]), (int) Math.round(outline[1][i]));
        }
        return polygon;
    }

    public List<Drawable> toDrawables(Projection view) {
        double[][] outline = outline(view);
        PolygonDrawable face = new PolygonDrawable(outline[0], outline[1], lineColor, fillColor);
        // Filling follows fillColor: it is enabled only when a colour was set.
        face.setFillEnabled(fillColor != null);
        face.setFillAlpha(fillAlpha);
        face.setLineAlpha(lineAlpha);
        face.setStrokeWidth(lineWidth);
        List<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(face);
        return drawables;
    }

    /**
     * Screen x and y of the vertices, ordered by angle around their centre: faces are given with
     * their corners in "Z" order, which painted in list order would cross itself.
     */
    private double[][] outline(Projection view) {
        int n = points.size();
        double[] xs = new double[n], ys = new double[n];
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            Point3D q = view.toView(points.get(i));
            xs[i] = q.y;
            ys[i] = q.z;
            // cx and cy build up the mean of the projected vertices one share at a time. With no
            // points the loops never run and the outline is empty.
            cx += q.y / n;
            cy += q.z / n;
        }
        final double[] angles = new double[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            // Example: screen corners (0,0), (0,1), (1,0), (1,1), given in Z order, have mean
            // (0.5, 0.5) and angles -135°, 135°, -45°, 45°. The sort therefore gives (0,0), (1,0),
            // (1,1), (0,1), a square. A vertex exactly at the mean gets angle 0.
            angles[i] = Math.atan2(ys[i] - cy, xs[i] - cx);
            order[i] = i;
        }
        // Boxed Integer indices let Arrays.sort take a comparator. That sort is stable, so
        // vertices at equal angles keep their given order.
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(angles[a], angles[b]);
            }
        });
        // Row 0 holds screen x and row 1 holds screen y, in sorted order.
        double[][] outline = new double[2][n];
        for (int i = 0; i < n; i++) {
            outline[0][i] = xs[order[i]];
            outline[1][i] = ys[order[i]];
        }
        return outline;
    }
}
