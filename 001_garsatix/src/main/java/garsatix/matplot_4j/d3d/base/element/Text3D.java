/*
 * Stores a label and its world position. Each toDrawables call projects the position into a new
 * one-item list holding a black, opaque TextDrawable.
 */
package garsatix.matplot_4j.d3d.base.element;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.drawable.TextDrawable;
import garsatix.matplot_4j.comment.SysConstents;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;

// A 3D text label, painted as a TextDrawable centred on its projected point.
public class Text3D extends AbstractElement implements PointElement {
    private Point3D position;
    private String text;

    public Text3D(double x, double y, double z, String text) {
        // A new point is built from the coordinates. getPosition hands out that same object, so
        // changing it moves the label.
        position = new Point3D(x, y, z);
        this.text = text;
    }

    public Point3D getPosition() {
        return position;
    }

    public List<Drawable> toDrawables(Projection view) {
        Point3D q = view.toView(position);
        TextDrawable label = new TextDrawable(q.y, q.z, text, Color.BLACK, 1f);
        // Every label gets SysConstents.DEFAULT_FONT, whatever font TextDrawable starts with.
        label.setFont(SysConstents.DEFAULT_FONT);
        List<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(label);
        return drawables;
    }
}
