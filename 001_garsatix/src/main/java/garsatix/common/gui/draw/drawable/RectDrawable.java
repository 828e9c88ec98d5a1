/*
 * Fills and outlines an axis-aligned rectangle from its top-left corner and size through
 * fillAndOutline.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class RectDrawable extends StyledDrawable {
	private double x,y,width,height;
	
	public RectDrawable(double x,double y,double width,double height,Color lineColor,Color fillColor)
	{
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
		this.lineColor=lineColor;
		this.fillColor=fillColor;
	}
	
	@Override
	protected void paint(Graphics2D g) {
		// Position and size round separately: x 0.6 with width 2.5 gives a rectangle starting at 1
		// and spanning 2 pixels.
		fillAndOutline(g, new Rectangle(toPixel(x),toPixel(y),toPixel(width),toPixel(height)));
	}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}
}
