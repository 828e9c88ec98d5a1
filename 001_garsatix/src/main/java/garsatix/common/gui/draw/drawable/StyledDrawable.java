package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

import garsatix.common.gui.draw.AbstractDrawable;

/**
 * The shapes fill and outline only as fillEnabled and strokeEnabled allow, each with its alpha;
 * TextDrawable uses neither.
 */
public abstract class StyledDrawable extends AbstractDrawable {
	/** 边框颜色 **/
	protected Color lineColor;
	/** 填充颜色 **/
	protected Color fillColor;
	/** 是否显示边框 **/
	protected boolean strokeEnabled = true;
	/** 是否填充 **/
	protected boolean fillEnabled = true;

	/**
	 * 画笔线条宽度
	 **/
	protected double strokeWidth = 1.0;

	/**
	 * 边框透明度
	 **/
	protected float lineAlpha = 1.0f;

	/**
	 * 填充透明度
	 **/
	protected float fillAlpha = 1.0f;

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color color) {
		this.lineColor = color;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color color) {
		this.fillColor = color;
	}

	public double getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * Takes a float but stores a double; paint converts it back to float for BasicStroke.
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float getLineAlpha() {
		return lineAlpha;
	}

	/**
	 * Alphas must lie in 0..1, or AlphaComposite.getInstance throws when paint applies them.
	 */
	public void setLineAlpha(float lineAlpha) {
		this.lineAlpha = lineAlpha;
	}

	public float getFillAlpha() {
		return fillAlpha;
	}

	public void setFillAlpha(float fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	public boolean isStrokeEnabled() {
		return strokeEnabled;
	}

	public void setStrokeEnabled(boolean strokeEnabled) {
		this.strokeEnabled = strokeEnabled;
	}

	public boolean isFillEnabled() {
		return fillEnabled;
	}

	public void setFillEnabled(boolean fillEnabled) {
		this.fillEnabled = fillEnabled;
	}

	/**
	 * Fills the shape with fillColor at fillAlpha, then outlines it with lineColor at lineAlpha and
	 * strokeWidth, each only where enabled; the stroke and composite are given back after. The fill
	 * comes before strokeWidth is set: a wide stroke changes the pixels of an unsmoothed fill.
	 */
	protected void fillAndOutline(Graphics2D g, Shape shape) {
		Composite oldComposite = g.getComposite();
		if (fillEnabled) {
			g.setColor(fillColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
			g.fill(shape);
		}
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke((float) strokeWidth));
		if (strokeEnabled) {
			g.setColor(lineColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
			g.draw(shape);
		}
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
	}

}
