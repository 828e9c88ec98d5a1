/*
 * Builds a grid box in a layer and checks what collectDrawables makes of it. It checks which three
 * walls are kept, how many faces, lines, labels and watermarks there are and in what order, and
 * that the floor is filled. It also checks that turning the view changes the walls only after
 * markDirty.
 */
package garsatix.matplot_4j.d3d.base.speg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import garsatix.common.gui.draw.DrawPanel;
import garsatix.common.gui.draw.DrawPanelTest;
import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.drawable.LineDrawable;
import garsatix.common.gui.draw.drawable.PolygonDrawable;
import garsatix.common.gui.draw.drawable.TextDrawable;
import garsatix.common.gui.draw.drawable.WatermarkDrawable;
import garsatix.matplot_4j.d3d.app.element.GridBox;
import garsatix.matplot_4j.d3d.base.element.Polygon3D;
import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;

public class LayerManagerTest {
    static final Range TEN = new Range(0, 10);

    // a layer "g" holding a grid box over [0,10]³, seen at 40 pixels a unit from azimuth 45° and
    // elevation 30°
    static LayerManager gridBox() {
        // At azimuth 45° and elevation 30° the viewer direction is about (0.61, 0.61, 0.5), toward
        // +x, +y and +z, so the walls kept are those at 0.
        Projection view = new Projection(TEN, TEN, TEN, 40, 40, 40,
                Math.toRadians(45), Math.toRadians(30), 500, 400);
        LayerManager lm = new LayerManager(view);
        SceneLayer layer = new SceneLayer("g");
        layer.add(new GridBox(TEN, TEN, TEN, view));
        lm.putLayer("g", layer);
        return lm;
    }

    // the coordinate that all corners of each face of the layer share, as "x=0.0", "y=10.0", ...
    static Set<String> walls(SceneLayer layer) {
        Set<String> walls = new TreeSet<String>();
        // Every sorted element is cast to Polygon3D, so this helper works only while the layer
        // holds nothing but polygons.
        for (PrimitiveElement e : layer.getSortedElements()) {
            List<Point3D> c = ((Polygon3D) e).getPoints();
            Point3D p = c.get(0);
            boolean x = true, y = true, z = true;
            for (Point3D q : c) {
                x &= q.x == p.x;
                y &= q.y == p.y;
                z &= q.z == p.z;
            }
            // x is tested before y and z, so a face that is flat in x is named by x.
            walls.add(x ? "x=" + p.x : y ? "y=" + p.y : "z=" + p.z);
        }
        return walls;
    }

    @Test
    public void gridBoxBecomesBackWallsWithGridLinesAndLabels() {
        LayerManager lm = gridBox();
        SceneLayer layer = lm.getLayer("g");

        List<Drawable> ds = lm.collectDrawables("g");

        assertEquals("[x=0.0, y=0.0, z=0.0]", walls(layer).toString());
        // 3 faces, 93 lines and 24 labels make up the first 120 drawables, and 4 watermarks make
        // up the rest.
        assertEquals(124, ds.size());
        // each face comes first, before the lines and labels of its grid
        assertTrue(ds.get(0) instanceof PolygonDrawable);
        int faces = 0, lines = 0, labels = 0;
        for (Drawable d : ds.subList(0, 120)) {
            faces += d instanceof PolygonDrawable ? 1 : 0;
            lines += d instanceof LineDrawable ? 1 : 0;
            labels += d instanceof TextDrawable ? 1 : 0;
        }
        assertEquals(3, faces);
        assertEquals(93, lines);
        assertEquals(24, labels);
        for (int i = 120; i < 124; i++)
            assertTrue(ds.get(i) instanceof WatermarkDrawable);
        // An unknown layer name gives null, not an empty list.
        assertNull(lm.collectDrawables("none"));

        // the floor is filled inside, away from its grid lines: no bow-tie
        DrawPanel panel = DrawPanelTest.panel();
        panel.setBackground(Color.WHITE);
        for (Drawable d : ds)
            panel.add(d);
        BufferedImage image = DrawPanelTest.paint(panel, 1000, 800);
        // (5, 1, 0) lies on the floor z = 0. Its projected pixel must not show the white
        // background.
        Point3D floor = lm.getView().toView(new Point3D(5, 1, 0));
        assertNotEquals(Color.WHITE.getRGB(), image.getRGB((int) floor.y, (int) floor.z));
    }

    @Test
    public void facesFollowTheViewAfterMarkDirty() {
        LayerManager lm = gridBox();
        SceneLayer layer = lm.getLayer("g");
        // Flattens the layer once at the first angles, so its faces are fixed before the view
        // turns.
        lm.collectDrawables("g");

        // seen from below, on the far side of x and y
        lm.getView().setAngles(Math.toRadians(225), Math.toRadians(-30));
        // Without markDirty, the layer keeps the faces it chose at the first angles.
        lm.collectDrawables("g");
        assertEquals("[x=0.0, y=0.0, z=0.0]", walls(layer).toString());

        layer.markDirty();
        assertEquals(124, lm.collectDrawables("g").size());
        // At azimuth 225° and elevation -30° the viewer direction is about (-0.61, -0.61, -0.5),
        // so the walls at 10 are now the far ones.
        assertEquals("[x=10.0, y=10.0, z=10.0]", walls(layer).toString());
    }
}
