/*
 * Holds one element, the nodes that must come before it and a visited flag. appendSorted walks
 * them depth-first and emits in post-order, so every predecessor reaches the output before the
 * node that needs it.
 */
package garsatix.matplot_4j.d3d.base.speg;

import java.util.ArrayList;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;

// A node of ElementSorter: one element and the nodes that must be painted before it.
class SortNode {
    private PrimitiveElement element;
    private List<SortNode> before = new ArrayList<SortNode>();
    /**
     * Never cleared, so a node emits its element at most once. Sorting again needs fresh nodes.
     */
    private boolean visited = false;

    SortNode(PrimitiveElement element, Projection view) {
        this.element = element;
    }

    PrimitiveElement getElement() {
        return element;
    }

    // other must be painted before this node
    void addPredecessor(SortNode other) {
        // Duplicates are allowed. The visited flag keeps a repeated predecessor from being emitted
        // twice.
        before.add(other);
    }

    boolean isVisited() {
        return visited;
    }

    /**
     * Appends the nodes before this one, then this element. It is marked visited first, so a cycle
     * ends at a node already on the way.
     */
    void appendSorted(List<PrimitiveElement> out) {
        if (visited)
            return;
        visited = true;
        // Predecessors are visited in the order they were added.
        for (SortNode node : before) {
            node.appendSorted(out);
        }
        out.add(element);
    }
}
