package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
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
				
		// Centre minus half the side gives the top-left corner; size 22 at centre 50 gives 39.
		int x = toPixel(centerX - size / 2.0);
		int y = toPixel(centerY - size / 2.0);
		Composite oldComposite = g.getComposite();
		if (fillEnabled) {
			g.setColor(fillColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
			g.fillRect(x, y, toPixel(size), toPixel(size));
		}
		
		Stroke oldStroke = g.getStroke();	
		g.setStroke(new BasicStroke((float) strokeWidth));
		if (strokeEnabled) {
			g.setColor(lineColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
			g.drawRect(x, y, toPixel(size), toPixel(size));
		}
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);

	}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}
}
