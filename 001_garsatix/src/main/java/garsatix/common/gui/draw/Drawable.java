/*
 * Contract for items a DrawPanel paints in list order, skips when hidden, and hit-tests through
 * contains.
 */
package garsatix.common.gui.draw;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public interface Drawable {
	void draw(Graphics2D g2d);

	boolean contains(Point2D p);
	/**
	 * 设置是否可见
	 */
	void setVisible(boolean b);
	
	boolean isVisible();
}
