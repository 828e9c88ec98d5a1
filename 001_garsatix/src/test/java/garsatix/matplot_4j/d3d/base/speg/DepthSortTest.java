package garsatix.matplot_4j.d3d.base.speg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import garsatix.matplot_4j.d3d.base.element.IIIIIlIIIIIIlIlI;
import garsatix.matplot_4j.d3d.base.element.IIIlllIIIlllIIlI;
import garsatix.matplot_4j.d3d.base.element.llllllIlIlIlIlII;

public class DepthSortTest {
    // x toward the viewer, screen (y, -z), 1 pixel a unit
    static final Range O = new Range(0, 0);
    static final IIIllIIlIIIIlIlI VIEW = new IIIllIIlIIIIlIlI(O, O, O, 1, 1, 1, 0, 0, 0, 0);

    static IIIIIlIIIIIIlIlI triangle(double... c) {
        return new IIIIIlIIIIIIlIlI(Arrays.asList(new Point3D(c[0], c[1], c[2]),
                new Point3D(c[3], c[4], c[5]), new Point3D(c[6], c[7], c[8])));
    }

    // the order that SceneLayer.sort and ElementSorter give to elements added in the given order
    static void assertSorted(List<IIIlllIIIlllIIlI> expected, IIIlllIIIlllIIlI... added) {
        SceneLayer layer = new SceneLayer("s");
        ElementSorter sorter = new ElementSorter(VIEW);
        for (IIIlllIIIlllIIlI e : added) {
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
        IIIIIlIIIIIIlIlI p5 = triangle(5, 0, 0, 5, 1, 0, 5, 0, 1), p1 = triangle(1, 0, 0, 1, 1, 0, 1, 0, 1);
        llllllIlIlIlIlII l7 = new llllllIlIlIlIlII(7, 0, 0, "7"), l3 = new llllllIlIlIlIlII(3, 0, 0, "3");
        assertSorted(Arrays.<IIIlllIIIlllIIlI> asList(p1, l3, p5, l7), p5, l7, p1, l3);

        // a wall at x = 0 behind a slanted polygon, x = 5 + y/10, whose planes meet at y = -50
        IIIIIlIIIIIIlIlI wall = triangle(0, -10, 0, 0, 10, 0, 0, -10, 10);
        IIIIIlIIIIIIlIlI slanted = triangle(4, -10, 0, 6, 10, 0, 4, -10, 10);
        assertSorted(Arrays.<IIIlllIIIlllIIlI> asList(wall, slanted), slanted, wall);
    }
}
