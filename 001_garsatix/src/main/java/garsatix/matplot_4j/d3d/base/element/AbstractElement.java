package garsatix.matplot_4j.d3d.base.element;

// Base of the elements: holds whether the element is shown, which it is at first.
public abstract class AbstractElement implements Element {
    private boolean visible = true;

    protected void _$1(boolean visible) {
        this.visible = visible;
    }

    protected boolean _$1() {
        return visible;
    }

    public void _$$1(boolean visible) {
        _$1(visible);
    }

    public boolean _$$1() {
        return _$1();
    }
}
