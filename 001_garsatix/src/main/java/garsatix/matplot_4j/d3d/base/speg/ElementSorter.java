/*
 * Orders primitive elements for drawing by building a precedence graph. Each added element is
 * compared with every node added before it, and PolygonComparator's sign picks the direction of
 * the edge. sorted() then starts appendSorted from each node that is not yet visited, all writing
 * into one shared list.
 */
package garsatix.matplot_4j.d3d.base.speg;

import java.util.LinkedList;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;

class ElementSorter {
    private List<SortNode> nodes;
    private Projection view;
    private PolygonComparator comparator;

    public ElementSorter(Projection view) {
        nodes = new LinkedList<SortNode>();
        this.view = view;
        comparator = new PolygonComparator(view);
    }

    public void add(PrimitiveElement element) {
        SortNode newNode = new SortNode(element, view);
        for (SortNode node : nodes) {
            int ret = comparator.compare(element, node.getElement());
            // A negative result means the new element comes first, so it becomes the old node's
            // predecessor. A zero result adds no edge between the two.
            if (ret < 0)
                node.addPredecessor(newNode);
            if (ret > 0)
                newNode.addPredecessor(node);
        }
        nodes.add(newNode);
    }

    public List<PrimitiveElement> sorted() {
        List<PrimitiveElement> elements = new LinkedList<PrimitiveElement>();
        // Only nodes not yet visited start a pass that appends into elements.
        for (SortNode node : nodes) {
            if (!node.isVisited())
                node.appendSorted(elements);
        }
        return elements;
    }
}
