package garsatix.matplot_4j.d3d.base.element;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.drawable.LineDrawable;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;

// A 3D line segment, painted as a LineDrawable between its projected ends.
public class Line3D extends AbstractElement implements PrimitiveElement {
    private Point3D start, end;
    private Color color = Color.BLACK;
    private float alpha = 1.0f;
    private float width = 1.0f;

    public Line3D(Point3D start, Point3D end) {
        this.start = start;
        this.end = end;
    }

    public void _$1(Color color) {
        this.color = color;
    }

    // alpha
    public void _$2(float alpha) {
        this.alpha = alpha;
    }

    // line width
    public void _$1(float width) {
        this.width = width;
    }

    public List<Drawable> _$$1(Projection view) {
        Point3D a = view._$2(start), b = view._$2(end);
        LineDrawable line = new LineDrawable(a.y, a.z, b.y, b.z, color);
        line.setLineWidth(width);
        line.setAlpha(alpha);
        List<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(line);
        return drawables;
    }
}
