/*
 * Paints an equilateral triangle with the apex up, placed by its centroid and side length, through
 * fillAndOutline.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;

public class TriangleDrawable extends StyledDrawable {
	private double centerX, centerY;

	/** 三角形边长 **/
	private double size;

	public TriangleDrawable(double centerX, double centerY, double size) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.size = size;
	}

	public TriangleDrawable(double centerX, double centerY, double size, Color lineColor, Color fillColor) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.size = size;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	@Override
	protected void paint(Graphics2D g) {
		/**
		 * 坐标定义:
		 * 标准等边三角形,横向为x轴,向右为正,纵向为y轴,向下为正
		 * 顶点1在上方,顶点2在左下,顶点3在右下
		 */
		double x1 = centerX;
		// The centroid sits two thirds down the height √3·size/2: for size 6 the apex is about
		// 3.46 above the centre and the base about 1.73 below, with base corners 3 to either side.
		double y1 = centerY - Math.sqrt(3) * this.size * 2 / 6;
		double x2 = centerX - this.size / 2;
		double y2 = centerY + Math.sqrt(3) * this.size / 6;
		double x3 = centerX + this.size / 2;
		double y3 = centerY + Math.sqrt(3) * this.size / 6;
		// Vertices are rounded to pixels one by one before the Polygon is built.
		Polygon triangle = new Polygon(new int[] { toPixel(x1), toPixel(x2), toPixel(x3) },
				new int[] { toPixel(y1), toPixel(y2), toPixel(y3) }, 3);
		fillAndOutline(g, triangle);
	}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}
}
