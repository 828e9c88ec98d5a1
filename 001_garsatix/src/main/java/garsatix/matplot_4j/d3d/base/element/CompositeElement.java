/*
 * Declares how an element exposes the primitive parts it is built from.
 */
package garsatix.matplot_4j.d3d.base.element;

import java.util.List;

// An element made of primitive elements, which a SceneLayer flattens into its list.
public interface CompositeElement extends Element {
    List<PrimitiveElement> getSubElements();
}
