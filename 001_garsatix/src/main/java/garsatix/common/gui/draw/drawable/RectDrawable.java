package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;

public class RectDrawable extends StyledDrawable {
	private double x,y,width,height;
	
	/**
	 * x and y are the top-left corner, not the centre as in the other shapes.
	 */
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
		Composite oldComposite = g.getComposite();
		if(fillEnabled)
		{
			g.setColor(fillColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
			// Width and height are rounded apart from the corner, so the far edge can differ by a
			// pixel from the rounded exact sum.
			g.fillRect(toPixel(x),toPixel(y),toPixel(width),toPixel(height) );
		}	
		
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke((float)strokeWidth));
		if(strokeEnabled)
		{
			g.setColor(lineColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
			g.drawRect(toPixel(x),toPixel(y),toPixel(width),toPixel(height) );
		}
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
	}

	@Override
	public boolean contains(Point2D p) {
		// Always false, so findAt never returns this shape.
		return false;
	}
}
