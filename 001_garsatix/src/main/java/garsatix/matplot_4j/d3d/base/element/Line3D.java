/*
 * Holds two world points and the line styling. Each toDrawables call projects both ends through
 * the view and returns a fresh one-item list holding the styled LineDrawable.
 */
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
    /**
     * Defaults: black, fully opaque, one pixel wide.
     */
    private Color color = Color.BLACK;
    private float alpha = 1.0f;
    private float width = 1.0f;

    public Line3D(Point3D start, Point3D end) {
        this.start = start;
        this.end = end;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLineWidth(float width) {
        this.width = width;
    }

    public List<Drawable> toDrawables(Projection view) {
        // View y and z are the screen pixels, while view x, the depth, is not used here.
        Point3D a = view.toView(start), b = view.toView(end);
        LineDrawable line = new LineDrawable(a.y, a.z, b.y, b.z, color);
        line.setLineWidth(width);
        line.setAlpha(alpha);
        // A new list on every call, so callers may add to it as PrimitiveElement allows.
        List<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(line);
        return drawables;
    }
}
