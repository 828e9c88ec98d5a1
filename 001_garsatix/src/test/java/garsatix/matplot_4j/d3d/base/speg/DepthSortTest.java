/*
 * Checks that SceneLayer.sort and ElementSorter give the same back-to-front order for the same
 * elements. The view used makes world x the depth, so the expected orders can be read straight off
 * the x coordinates.
 */
package garsatix.matplot_4j.d3d.base.speg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import garsatix.matplot_4j.d3d.base.element.Polygon3D;
import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;
import garsatix.matplot_4j.d3d.base.element.Text3D;

public class DepthSortTest {
    // x toward the viewer, screen (y, -z), 1 pixel a unit
    static final Range O = new Range(0, 0);
    /**
     * Range(0,0) on every axis, scale 1 and both angles 0 make the view coordinates (x, y, -z), as
     * in Projection's setAngles example.
     */
    static final Projection VIEW = new Projection(O, O, O, 1, 1, 1, 0, 0, 0, 0);

    /**
     * Takes exactly nine numbers: x, y and z of three corners.
     */
    static Polygon3D triangle(double... c) {
        return new Polygon3D(Arrays.asList(new Point3D(c[0], c[1], c[2]),
                new Point3D(c[3], c[4], c[5]), new Point3D(c[6], c[7], c[8])));
    }

    // the order that SceneLayer.sort and ElementSorter give to elements added in the given order
    static void assertSorted(List<PrimitiveElement> expected, PrimitiveElement... added) {
        // Both sorters get the same elements in the same order, so both results can be compared
        // with one expected list.
        SceneLayer layer = new SceneLayer("s");
        ElementSorter sorter = new ElementSorter(VIEW);
        for (PrimitiveElement e : added) {
            layer.add(e);
            sorter.add(e);
        }
        layer.sort(VIEW);
        assertEquals(expected, layer.getSortedElements());
        assertEquals(expected, sorter.sorted());
    }

    @Test
    public void fartherElementsComeFirst() {
        // parallel polygons at x = 5 and x = 1 and labels at x = 7 and x = 3
        Polygon3D p5 = triangle(5, 0, 0, 5, 1, 0, 5, 0, 1), p1 = triangle(1, 0, 0, 1, 1, 0, 1, 0, 1);
        Text3D l7 = new Text3D(7, 0, 0, "7"), l3 = new Text3D(3, 0, 0, "3");
        // Ordered by depth alone, x = 1, 3, 5, 7, whatever the adding order, with polygons and
        // labels mixed together.
        assertSorted(Arrays.<PrimitiveElement> asList(p1, l3, p5, l7), p5, l7, p1, l3);

        // a wall at x = 0 behind a slanted polygon, x = 5 + y/10, whose planes meet at y = -50
        Polygon3D wall = triangle(0, -10, 0, 0, 10, 0, 0, -10, 10);
        Polygon3D slanted = triangle(4, -10, 0, 6, 10, 0, 4, -10, 10);
        // The planes meet at y = -50, outside both triangles' y range of -10 to 10, so that line
        // does not change the order. The wall comes first even though it was added last.
        assertSorted(Arrays.<PrimitiveElement> asList(wall, slanted), slanted, wall);
    }
}
