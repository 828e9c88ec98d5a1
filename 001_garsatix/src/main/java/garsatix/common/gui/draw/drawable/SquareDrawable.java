/*
 * Paints a square given by its centre and side length through fillAndOutline; both constructors
 * set the same geometry, and one also sets the colours.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class SquareDrawable extends StyledDrawable {
	private double centerX, centerY,size;

	public SquareDrawable(double centerX,double centerY,double size) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.size = size;
	}

	public SquareDrawable(double centerX, double centerY, double size, Color lineColor, Color fillColor) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.size = size;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	@Override
	protected void paint(Graphics2D g) {
				
		// Centre 10 with size 7 gives 6.5, which toPixel rounds down to 6, so the 7-pixel square
		// spans 6 to 13.
		int x = toPixel(centerX - size / 2.0);
		int y = toPixel(centerY - size / 2.0);
		fillAndOutline(g, new Rectangle(x, y, toPixel(size), toPixel(size)));

	}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}
}
