package garsatix.matplot_4j.d3d.base.element;

import java.util.List;

import garsatix.common.gui.draw.Drawable;
import garsatix.matplot_4j.d3d.base.speg.Projection;

// A primitive element: it paints itself as 2D drawables through a view.
public interface PrimitiveElement extends Element {
    /**
     * A new list, which callers may add to, in paint order.
     */
    List<Drawable> toDrawables(Projection view);
}
