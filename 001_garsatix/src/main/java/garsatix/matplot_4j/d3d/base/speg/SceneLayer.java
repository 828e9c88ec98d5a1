/*
 * Keeps a layer's elements plus a flat list of visible primitives, which sort orders with
 * PolygonComparator for getSortedElements. add flattens a new element at once. After markDirty,
 * the next refresh rebuilds the flat list from all stored elements, picking up visibility changes.
 */
package garsatix.matplot_4j.d3d.base.speg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;
import garsatix.matplot_4j.d3d.base.element.CompositeElement;
import garsatix.matplot_4j.d3d.base.element.Element;

public class SceneLayer {
    private List<Element> elements;
    private List<PrimitiveElement> flatElements;
    private List<PrimitiveElement> sortedElements;
    private String name;
    /**
     * Set only by markDirty and cleared only by refresh.
     */
    private boolean dirty;

    public SceneLayer(String name) {
        elements = new ArrayList<Element>();
        flatElements = new ArrayList<PrimitiveElement>();
        dirty = false;
        this.name = name;
    }

    public void sort(Projection view) {
        PolygonComparator c = new PolygonComparator(view);
        // sortedElements is the same list as flatElements, so sorting reorders flatElements
        // itself. Before the first sort, getSortedElements returns null.
        sortedElements = flatElements;
        try {
            // Collections.sort can throw IllegalArgumentException when comparisons are
            // inconsistent. The trace is printed and the list keeps whatever order the sort
            // reached.
            Collections.sort(sortedElements, c);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        if (dirty) {
            flatElements.clear();
            for (int i = 0; i < elements.size(); ++i) {
                flatten(elements.get(i));
            }
            dirty = false;
        }
    }

    public void add(Element element) {
        // An element already present, by equals, is ignored.
        if (elements.contains(element))
            return;
        elements.add(element);
        flatten(element);
    }

    private void flatten(Element element) {
        // Hidden elements are left out.
        if (!element.isVisible())
            return;
        if (element instanceof PrimitiveElement) {
            // Primitives already flattened are skipped. Composite sub-elements below get neither
            // this check nor their own visibility check.
            if (flatElements.contains(element))
                return;
            flatElements.add((PrimitiveElement) element);
        }
        else
        if (element instanceof CompositeElement) {
            List<PrimitiveElement> subElements = ((CompositeElement) element).getSubElements();
            for (int j = 0; j < subElements.size(); ++j) {
                flatElements.add(subElements.get(j));
            }
        }
    }

    public List<PrimitiveElement> getSortedElements() {
        return sortedElements;
    }

    public String getName() {
        return name;
    }

    public void markDirty() {
        dirty = true;
    }
}
