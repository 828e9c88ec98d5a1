package garsatix.matplot_4j.d3d.base.speg;

import java.util.ArrayList;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.IIIlllIIIlllIIlI;

// A node of ElementSorter: one element and the nodes that must be painted before it.
class IIIllllllIlllIll {
    private IIIlllIIIlllIIlI element;
    private List<IIIllllllIlllIll> before = new ArrayList<IIIllllllIlllIll>();
    private boolean visited = false;

    IIIllllllIlllIll(IIIlllIIIlllIIlI element, IIIllIIlIIIIlIlI view) {
        this.element = element;
    }

    IIIlllIIIlllIIlI _$2() {
        return element;
    }

    // other must be painted before this node
    void _$1(IIIllllllIlllIll other) {
        before.add(other);
    }

    boolean _$1() {
        return visited;
    }

    /**
     * Appends the nodes before this one, then this element. It is marked visited first, so a cycle
     * ends at a node already on the way.
     */
    void _$1(List<IIIlllIIIlllIIlI> out) {
        if (visited)
            return;
        visited = true;
        for (IIIllllllIlllIll node : before) {
            node._$1(out);
        }
        out.add(element);
    }
}
