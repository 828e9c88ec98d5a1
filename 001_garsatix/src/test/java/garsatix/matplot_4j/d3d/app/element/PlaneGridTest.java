/*
 * Builds a PlaneGrid on each of the three kinds of face and asks it for drawables through a fixed
 * view. Each drawable is then painted alone, and the test checks that the axis, one tick mark and
 * its label land on screen where their world points project. Measuring the lit pixels keeps the
 * checks independent of how each drawable stores its coordinates.
 */
package garsatix.matplot_4j.d3d.app.element;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.drawable.TextDrawable;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;
import garsatix.matplot_4j.d3d.base.speg.Range;

public class PlaneGridTest {
    static final Range R = new Range(0, 12);
    static final Projection VIEW = new Projection(R, R, R, 20, 20, 20,
            Math.toRadians(30), Math.toRadians(20), 300, 300);

    static Point3D p(double x, double y, double z) {
        return new Point3D(x, y, z);
    }

    // the box of the pixels that d paints
    static Rectangle painted(Drawable d) {
        // An ARGB image starts fully transparent, with value 0, so any pixel that is not 0 was
        // painted.
        BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        d.draw(g);
        g.dispose();
        Rectangle box = null;
        // Scans every pixel and grows the box to take in each lit one. The box stays null if
        // nothing was painted.
        for (int x = 0; x < 600; x++)
            for (int y = 0; y < 600; y++)
                if (image.getRGB(x, y) != 0) {
                    if (box == null)
                        box = new Rectangle(x, y, 0, 0);
                    box.add(x, y);
                }
        return box;
    }

    static void assertLine(Drawable line, Point3D a, Point3D b) {
        Point3D qa = VIEW.toView(a), qb = VIEW.toView(b);
        Rectangle box = painted(line);
        // The one-pixel tolerance covers stroke width and rounding to whole pixels.
        assertEquals(Math.min(qa.y, qb.y), box.getMinX(), 1);
        assertEquals(Math.max(qa.y, qb.y), box.getMaxX(), 1);
        assertEquals(Math.min(qa.z, qb.z), box.getMinY(), 1);
        assertEquals(Math.max(qa.z, qb.z), box.getMaxY(), 1);
    }

    /**
     * Ticks over 1..11 at 20 pixels a unit are 1, 3.8, 6.6, 9.4, 11. With the default tick length 8
     * the axis lies 0.4 out from the edge, the marks are 0.46 long and the labels lie 1.84 beyond
     * the axis. Checked: the axis, the mark at 3.8 and its label, the first one drawn.
     */
    static void check(List<Point3D> face, int plane, Point3D edgeStart, Point3D edgeEnd,
            Point3D[] axis, Point3D[] mark, Point3D label) {
        // setEdge gives, by its two end corners, the face edge that the axis and ticks follow.
        PlaneGrid g = new PlaneGrid(face, plane, 20, 20);
        g.setEdge(edgeStart, edgeEnd);
        List<Drawable> ds = g.toDrawables(VIEW);
        int first = 0;
        // Among the drawables before the first label, the axis is three back and the tick mark one
        // back.
        while (!(ds.get(first) instanceof TextDrawable))
            first++;
        assertLine(ds.get(first - 3), axis[0], axis[1]);
        assertLine(ds.get(first - 1), mark[0], mark[1]);
        // The label text carries two decimals.
        assertEquals("3.80", ((TextDrawable) ds.get(first)).getText());
        Point3D q = VIEW.toView(label);
        Rectangle box = painted(ds.get(first));
        // centred on the label point, standing on it
        assertEquals(q.y, box.getCenterX(), 3);
        assertEquals(q.z, box.getMaxY(), 2);
    }

    /**
     * Worked numbers: for the XY face the axis sits at y = 1.4, the mark ends at 1.4 - 0.46 =
     * 0.94, and the label sits at 1.4 + 1.84 = 3.24. For the XZ face the label is at x = 11.4 +
     * 1.84 = 13.24, and for the YZ face it is at z = 13.24.
     */
    @Test
    public void edgeAxisTicksAndLabelsLieAtTheirCoordinates() {
        // XY face, edge along x at y = 1
        check(Arrays.asList(p(1, 1, 1), p(1, 11, 1), p(11, 1, 1), p(11, 11, 1)), PlaneGrid.PLANE_XY,
                p(1, 1, 1), p(11, 1, 1),
                new Point3D[] { p(1, 1.4, 1), p(11, 1.4, 1) },
                new Point3D[] { p(3.8, 1.4, 1), p(3.8, 0.94, 1) },
                p(3.8, 3.24, 1));
        // XZ face, edge along z at x = 11
        check(Arrays.asList(p(1, 1, 1), p(1, 1, 11), p(11, 1, 1), p(11, 1, 11)), PlaneGrid.PLANE_XZ,
                p(11, 1, 1), p(11, 1, 11),
                new Point3D[] { p(11.4, 1, 1), p(11.4, 1, 11) },
                new Point3D[] { p(11.4, 1, 3.8), p(11.86, 1, 3.8) },
                p(13.24, 1, 3.8));
        // YZ face, edge along y at z = 11
        check(Arrays.asList(p(1, 1, 1), p(1, 1, 11), p(1, 11, 1), p(1, 11, 11)), PlaneGrid.PLANE_YZ,
                p(1, 1, 11), p(1, 11, 11),
                new Point3D[] { p(1, 1, 11.4), p(1, 11, 11.4) },
                new Point3D[] { p(1, 3.8, 10.94), p(1, 3.8, 11.4) },
                p(1, 3.8, 13.24));
    }
}
