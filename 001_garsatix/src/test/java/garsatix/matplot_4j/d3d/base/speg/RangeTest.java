/*
 * Checks that Range widens on both sides: built as (10, 0), it becomes -5 to 15 (center 5, width
 * 20) under expendScale(1.5), and expendValue(-2) still moves 0..10 outward to -2..12.
 */
package garsatix.matplot_4j.d3d.base.speg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeTest {
    @Test
    public void rangesWidenBothEnds() {
        Range r = new Range(10, 0);
        r.expendScale(1.5);
        assertEquals(-5, r.getBegin(), 1e-9);
        assertEquals(15, r.getEnd(), 1e-9);
        assertEquals(5, r.getRangeCenter(), 1e-9);
        assertEquals(20, r.getRangeValue(), 1e-9);

        Range v = new Range(0, 10);
        v.expendValue(-2);
        assertEquals(-2, v.getBegin(), 1e-9);
        assertEquals(12, v.getEnd(), 1e-9);
    }
}
