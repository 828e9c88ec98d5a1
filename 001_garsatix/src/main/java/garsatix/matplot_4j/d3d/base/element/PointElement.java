package garsatix.matplot_4j.d3d.base.element;

import garsatix.matplot_4j.d3d.base.speg.Point3D;

// A primitive element anchored at one point, by which it is depth-sorted.
public interface PointElement extends PrimitiveElement {
    Point3D getPosition();
}
