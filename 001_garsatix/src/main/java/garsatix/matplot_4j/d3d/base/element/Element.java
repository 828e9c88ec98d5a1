/*
 * Declares the visibility flag that every layer element carries.
 */
package garsatix.matplot_4j.d3d.base.element;

// Anything a SceneLayer holds: it can be shown or hidden.
public interface Element {
    boolean isVisible();

    void setVisible(boolean visible);
}
