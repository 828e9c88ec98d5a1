/*
 * Draws one straight segment between two points with its own colour, width, alpha and optional
 * antialiasing, apart from StyledDrawable. paint saves the stroke, composite and antialiasing
 * hint, changes them for the segment, and puts them back after; the colour stays set.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;

import garsatix.common.gui.draw.AbstractDrawable;

public class LineDrawable extends AbstractDrawable {

	/**
	 * lineWidth starts at 1.0, alpha at fully opaque and colour at black; the four-argument
	 * constructor keeps these defaults.
	 */
	private double x1,y1,x2,y2,lineWidth=1.0;
	private float alpha=1.0f;
	private Color color = Color.BLACK;
	private boolean antialias=false;
	
	public LineDrawable(double x1,double y1, double x2,double y2,Color color ){
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
		this.color=color;
	}
	
	public LineDrawable(double x1,double y1, double x2,double y2 ){
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
	}
	
	@Override
	protected void paint(Graphics2D g) {
		g.setColor(color);
		Stroke oldStroke = g.getStroke();
		Composite oldComposite = g.getComposite();
		Object oldAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setStroke(new BasicStroke((float)lineWidth));
//		renderingHint from DrawPanel, here override what from DrawPanel
		if(antialias)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Alpha at or above 1 is applied as exactly 1.0; a negative alpha makes
		// AlphaComposite.getInstance throw IllegalArgumentException.
		if(alpha<1.0f)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		else
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		// Each endpoint is rounded separately, so (0.5, 0.6) to (2.5, 2.6) draws from (0, 1) to
		// (2, 3).
		g.drawLine(toPixel(x1), toPixel(y1), toPixel(x2), toPixel(y2));
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
	}

	@Override
	public boolean contains(Point2D p) {
		// Always false, so findAt skips lines.
		return false;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public boolean isAntialias() {
		return antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
}
