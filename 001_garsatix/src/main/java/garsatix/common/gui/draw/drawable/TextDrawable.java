/*
 * Draws a string at a baseline point, either centred on an x or starting at it, with its own
 * colour, alpha and optional font in place of the inherited line and fill settings. The argument
 * order picks the mode: (x, y, text) centres, (text, x, y) starts at x.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class TextDrawable extends StyledDrawable {

	private double centerX,x,y;
	private float alpha;
	private String text;
	private Color color = Color.BLACK;
	private Font font;
	private int textWidth;
	private boolean centered = false;
	public TextDrawable(double x, double y,String text) {
		this.centerX = x;
		this.y = y;
		this.text = text;
		this.centered = true;
	}
	
	public TextDrawable(double x, double y,String text,Color color,float alpha) {
		this.centerX = x;
		this.y = y;
		this.alpha=alpha;
		this.color=color;
		this.text = text;
		this.centered=true;
	}
	
	public TextDrawable(String text,double x, double y) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.centered = false;
	}
	
	public TextDrawable(String text,double x, double y,Color color,float alpha) {
		this.x = x;
		this.y = y;
		this.alpha=alpha;
		this.color=color;
		this.text = text;
		this.centered = false;
	}

	@Override
	protected void paint(Graphics2D g) {
		g.setColor(getColor());
		if (font != null)
			g.setFont(font);
		// Measured after any font is set, so it reflects the font actually used; getTextWidth
		// returns 0 until the first paint.
		textWidth = g.getFontMetrics().stringWidth(text);
		Composite oldComposite = g.getComposite();
		if(alpha<1.0f)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		else
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		// Integer halving: centerX 100 with a 41-pixel string starts at 100 - 20 = 80.
		if(centered)
			g.drawString(text, toPixel(centerX-textWidth/2), toPixel(y));
		
		else g.drawString(text, toPixel(x), toPixel(y));
		g.setComposite(oldComposite);
	}

	@Override
	public boolean contains(Point2D p) {
			return false;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getTextWidth() {
		return textWidth;
	}

	public String getText() {
		return text;
	}
}
