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
    protected List<Point3D> _$11;
    // line colour, line alpha and line width
    protected Color _$7 = Color.BLACK;
    protected float _$6 = 1.0f;
    protected float _$5 = 1.0f;
    // no fill while null
    private Color fillColor;
    private float fillAlpha = 1.0f;

    public Polygon3D(List<Point3D> points) {
        _$11 = points;
    }

    public List<Point3D> _$10() {
        return _$11;
    }

    public Point3D[] _$12() {
        return _$11.toArray(new Point3D[_$11.size()]);
    }

    // line colour
    public void _$1(Color color) {
        _$7 = color;
    }

    // fill colour
    public void _$2(Color color) {
        fillColor = color;
    }

    // line width
    public void _$1(float width) {
        _$5 = width;
    }

    // line alpha
    public void _$2(float alpha) {
        _$6 = alpha;
    }

    // fill alpha
    public void _$3(float alpha) {
        fillAlpha = alpha;
    }

    // the outline on screen
    public Polygon _$1(Projection view) {
        double[][] outline = outline(view);
        Polygon polygon = new Polygon();
        for (int i = 0; i < outline[0].length; i++) {
            polygon.addPoint((int) Math.round(outline[0][i]), (int) Math.round(outline[1][i]));
        }
        return polygon;
    }

    public List<Drawable> _$$1(Projection view) {
        double[][] outline = outline(view);
        PolygonDrawable face = new PolygonDrawable(outline[0], outline[1], _$7, fillColor);
        face.setFillEnabled(fillColor != null);
        face.setFillAlpha(fillAlpha);
        face.setLineAlpha(_$6);
        face.setStrokeWidth(_$5);
        List<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(face);
        return drawables;
    }

    /**
     * Screen x and y of the vertices, ordered by angle around their centre: faces are given with
     * their corners in "Z" order, which painted in list order would cross itself.
     */
    private double[][] outline(Projection view) {
        int n = _$11.size();
        double[] xs = new double[n], ys = new double[n];
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            Point3D q = view._$2(_$11.get(i));
            xs[i] = q.y;
            ys[i] = q.z;
            cx += q.y / n;
            cy += q.z / n;
        }
        final double[] angles = new double[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            angles[i] = Math.atan2(ys[i] - cy, xs[i] - cx);
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(angles[a], angles[b]);
            }
        });
        double[][] outline = new double[2][n];
        for (int i = 0; i < n; i++) {
            outline[0][i] = xs[order[i]];
            outline[1][i] = ys[order[i]];
        }
        return outline;
    }
}
