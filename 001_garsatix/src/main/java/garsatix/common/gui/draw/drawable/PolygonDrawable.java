/*
 * Paints a polygon from two parallel arrays of screen coordinates: paint rounds each vertex
 * through toPixel, builds an AWT Polygon in array order and hands it to fillAndOutline with the
 * inherited colours.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;

// A polygon through the given points in their order, filled and outlined as RectDrawable is.
public class PolygonDrawable extends StyledDrawable {
	/**
	 * Vertex i is (xs[i], ys[i]). The arrays are kept as given, not copied, and ys must be at
	 * least as long as xs.
	 */
	private double[] xs, ys;

	public PolygonDrawable(double[] xs, double[] ys, Color lineColor, Color fillColor) {
		this.xs = xs;
		this.ys = ys;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	@Override
	protected void paint(Graphics2D g) {
		Polygon polygon = new Polygon();
		for (int i = 0; i < xs.length; i++) {
			polygon.addPoint(toPixel(xs[i]), toPixel(ys[i]));
		}
		fillAndOutline(g, polygon);
	}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}
}
