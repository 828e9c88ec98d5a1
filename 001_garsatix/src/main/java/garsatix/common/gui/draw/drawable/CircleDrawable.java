/*
 * Paints a circle given by centre and diameter, filling and then outlining it with the
 * StyledDrawable colours, alphas and stroke width, and restoring the stroke and composite it
 * changed.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;

public class CircleDrawable extends StyledDrawable{
	private double centerX,centerY,diameter;

	public CircleDrawable(double centerX,double centerY,double diameter)
	{
		this.centerX=centerX;
		this.centerY=centerY;
		this.diameter=diameter;
	}
	
	public CircleDrawable(double centerX,double centerY,double diameter,Color lineColor,Color fillColor)
	{
		this.centerX=centerX;
		this.centerY=centerY;
		this.diameter=diameter;
		this.lineColor=lineColor;
		this.fillColor=fillColor;
	}
	
	@Override
	protected void paint(Graphics2D g) {			
		
		// Top-left of the bounding box: centre 50 with diameter 20 gives x = 40, and the oval
		// spans toPixel(20) = 20 pixels.
		int x=toPixel(centerX-diameter/2.0);
		int y=toPixel(centerY-diameter/2.0);
		// The stroke is set before the fill, which it changes, so this does not use fillAndOutline.
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke((float)strokeWidth));
		
		// The three-argument constructor leaves both colours null.
		Composite oldComposite = g.getComposite();
		if(fillEnabled)
		{
			g.setColor(fillColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
			g.fillOval(x,y,toPixel(diameter),toPixel(diameter));
		}
		
		if(strokeEnabled)
		{
			g.setColor(lineColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
			g.drawOval(x,y,toPixel(diameter),toPixel(diameter));
		}
		// Only stroke and composite are restored; the colour last set stays on the Graphics for
		// later drawables.
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
	}

	@Override
	public boolean contains(Point2D p) {
		// Always false, so DrawPanel.findAt never returns a circle.
		return false;
	}
}
