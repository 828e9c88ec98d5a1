/*
 * Gives every element subclass the visibility flag and its accessors, so none has to repeat them.
 */
package garsatix.matplot_4j.d3d.base.element;

// Base of the elements: holds whether the element is shown, which it is at first.
public abstract class AbstractElement implements Element {
    /**
     * Starts true, so a new element is shown until setVisible(false) is called.
     */
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
