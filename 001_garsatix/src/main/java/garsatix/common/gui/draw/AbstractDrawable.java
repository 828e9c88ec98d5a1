/*
 * Base for drawables: draw skips hidden items, sets the thin stroke, then calls the subclass
 * paint; toPixel turns double coordinates into pixels.
 */
package garsatix.common.gui.draw;

import java.awt.Graphics2D;

public abstract class AbstractDrawable implements Drawable{
	protected boolean visible = true;
	protected String name;

	public void draw(Graphics2D g) {
		if(! visible) {
			return;
		}
		g.setStroke(DrawConstants.STROKE_THIN);
		paint(g);
	}

	protected abstract void paint(Graphics2D g);

	/**
	 * Rounds half toward zero: 2.5 gives 2, 2.6 gives 3, -2.5 gives -2, -2.6 gives -3.
	 */
	protected int toPixel(double x){
		int i = (int)x;
		if (x >= 0) {
			if (x - i > 0.5)
				return i + 1;
			else
				return i;
		} else {
			if (x - i < -0.5)
				return i - 1;
			else
				return i;
		}

	}

	@Override
	public void setVisible(boolean b) {
		visible = b;
	}
	@Override
	public boolean isVisible() {
		return visible;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
