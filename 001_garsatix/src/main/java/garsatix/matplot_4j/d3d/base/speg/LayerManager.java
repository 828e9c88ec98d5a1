/*
 * Holds named scene layers that all share one Projection, and turns a layer into a list of
 * drawables. collectDrawables refreshes the layer, sorts it by that view, and expands each sorted
 * primitive into Drawables in order. It then appends four watermarks.
 */
package garsatix.matplot_4j.d3d.base.speg;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garsatix.common.gui.draw.drawable.WatermarkDrawable;
import garsatix.common.gui.draw.Drawable;
import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;

public class LayerManager {
    private Map<String, SceneLayer> layers;
    private Projection view;

    public LayerManager(Projection view) {
        layers = new HashMap<String, SceneLayer>();
        this.view = view;
    }

    public List<Drawable> collectDrawables(String layerName) {
        return collectDrawables(layers.get(layerName));
    }

    public List<Drawable> collectDrawables(SceneLayer layer) {
        // An unknown layer name arrives here as null and gets null back, not an empty list.
        if (layer == null)
            return null;
        List<Drawable> drawList = new LinkedList<Drawable>();
        // refresh runs before sort so that a dirty layer is flattened again before it is ordered.
        layer.refresh();
        layer.sort(view);
        for (PrimitiveElement element : layer.getSortedElements()) {
            List<Drawable> part = element.toDrawables(view);
            for (int i = 0; i < part.size(); ++i) {
                drawList.add(part.get(i));
            }
        }
        // The watermarks sit on a two by two grid at (120,120), (920,120), (120,670) and
        // (920,670), after all element drawables.
        int xStep = 800, yStep = 550;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                drawList.add(new WatermarkDrawable(120 + xStep * i, 120 + yStep * j));
            }
        }
        return drawList;
    }

    public Set<String> getLayerNames() {
        // HashMap.keySet is a live view, so later putLayer calls show through the returned set.
        return layers.keySet();
    }

    public SceneLayer getLayer(String name) {
        return layers.get(name);
    }

    public void putLayer(String name, SceneLayer value) {
        layers.put(name, value);
    }

    public Projection getView() {
        return view;
    }
}
