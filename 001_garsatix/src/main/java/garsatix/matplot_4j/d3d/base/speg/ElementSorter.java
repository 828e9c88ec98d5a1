package garsatix.matplot_4j.d3d.base.speg;

import java.util.LinkedList;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.IIIlllIIIlllIIlI;

class ElementSorter {
    private List<IIIllllllIlllIll> nodes;
    private IIIllIIlIIIIlIlI view;
    private PolygonComparator comparator;

    public ElementSorter(IIIllIIlIIIIlIlI view) {
        nodes = new LinkedList<IIIllllllIlllIll>();
        this.view = view;
        comparator = new PolygonComparator(view);
    }

    /**
     * Each new node is compared with every existing node and one edge is recorded per nonzero
     * result. A result of 0 links nothing.
     */
    public void add(IIIlllIIIlllIIlI element) {
        IIIllllllIlllIll newNode = new IIIllllllIlllIll(element, view);
        for (IIIllllllIlllIll node : nodes) {
            int ret = comparator.compare(element, node._$2());
            if (ret < 0)
                node._$1(newNode);
            if (ret > 0)
                newNode._$1(node);
        }
        nodes.add(newNode);
    }

    public List<IIIlllIIIlllIIlI> sorted() {
        List<IIIlllIIIlllIIlI> elements = new LinkedList<IIIlllIIIlllIIlI>();
        // Only nodes whose _$1() is false start a pass that appends into elements.
        for (IIIllllllIlllIll node : nodes) {
            if (!node._$1())
                node._$1(elements);
        }
        return elements;
    }
}
