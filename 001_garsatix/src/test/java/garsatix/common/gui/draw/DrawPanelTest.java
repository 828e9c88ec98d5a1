/*
 * Paints panels offscreen and reads back single pixels to check what each drawable puts where.
 * panel() and paint() are shared helpers, also used by LayerManagerTest. A test builds a panel,
 * adds drawables, then paint sizes the panel and calls paintComponent on an image's graphics. The
 * last test calls draw directly to check that each drawable hands the Graphics2D state back
 * unchanged.
 */
package garsatix.common.gui.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.Test;

import garsatix.common.gui.draw.drawable.CircleDrawable;
import garsatix.common.gui.draw.drawable.LineDrawable;
import garsatix.common.gui.draw.drawable.RectDrawable;
import garsatix.common.gui.draw.drawable.SquareDrawable;
import garsatix.common.gui.draw.drawable.StyledDrawable;
import garsatix.common.gui.draw.drawable.TextDrawable;
import garsatix.common.gui.draw.drawable.TriangleDrawable;

public class DrawPanelTest {

	/**
	 * All four hooks are empty, so only the background colour and the added drawables show.
	 */
	public static DrawPanel panel() {
		return new DrawPanel() {
			protected void prepare() {}
			protected void drawBackground(Graphics g) {}
			protected void finish() {}
			protected void drawForeground(Graphics g) {}
		};
	}

	public static BufferedImage paint(DrawPanel p, int w, int h) {
		// setSize gives the offscreen panel the size that layout would otherwise give it. Without
		// it the panel would be 0 by 0.
		p.setSize(w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		p.paintComponent(g);
		g.dispose();
		return image;
	}

	@Test
	public void paintsShapesAndSkipsInvisibleOnes() {
		DrawPanel p = panel();
		p.setBackground(Color.WHITE);
		p.add(new CircleDrawable(50, 50, 20, Color.BLACK, Color.RED));
		p.add(new RectDrawable(100, 10, 30, 20, Color.BLUE, Color.GREEN));
		LineDrawable line = new LineDrawable(10, 150, 190, 150, Color.MAGENTA);
		line.setLineWidth(3);
		p.add(line);
		RectDrawable hidden = new RectDrawable(100, 100, 40, 30, Color.BLACK, Color.ORANGE);
		hidden.setVisible(false);
		p.add(hidden);

		BufferedImage image = paint(p, 200, 200);

		// Pixels checked: the circle's centre, a point inside the rectangle (x 100 to 130, y 10 to
		// 30), the rectangle's left edge at x = 100 in its outline colour, and a point on the
		// 3-pixel line.
		assertEquals(Color.RED.getRGB(), image.getRGB(50, 50));
		assertEquals(Color.GREEN.getRGB(), image.getRGB(115, 20));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(100, 20));
		assertEquals(Color.MAGENTA.getRGB(), image.getRGB(100, 150));
		// This point lies inside the hidden rectangle and is still white, because invisible
		// drawables are not painted.
		assertEquals(Color.WHITE.getRGB(), image.getRGB(120, 115));
		// count includes the hidden drawable, so it counts what was added, not what was painted.
		assertEquals(4, p.count());
	}

	@Test
	public void shapesFillAndOutlineOnlyAsEnabledWithTheirAlphas() {
		StyledDrawable[] shapes = { new CircleDrawable(10, 10, 16, Color.BLUE, Color.RED),
				new SquareDrawable(10, 10, 16, Color.BLUE, Color.RED),
				new TriangleDrawable(10, 10, 16, Color.BLUE, Color.RED) };
		// One (x, y) pixel on each shape's outline, in the same order as shapes.
		int[][] edge = { { 2, 10 }, { 2, 10 }, { 10, 15 } };
		for (int i = 0; i < shapes.length; i++) {
			DrawPanel p = panel();
			p.setBackground(Color.WHITE);
			p.add(shapes[i]);
			// The drawable is changed after it was added. The panel paints that same object, so
			// the change shows in the next paint.
			shapes[i].setFillEnabled(false);
			BufferedImage image = paint(p, 20, 20);
			assertEquals(Color.WHITE.getRGB(), image.getRGB(10, 10));
			assertEquals(Color.BLUE.getRGB(), image.getRGB(edge[i][0], edge[i][1]));
			shapes[i].setFillEnabled(true);
			shapes[i].setStrokeEnabled(false);
			shapes[i].setFillAlpha(0.5f);
			image = paint(p, 20, 20);
			assertNotEquals(Color.BLUE.getRGB(), image.getRGB(edge[i][0], edge[i][1]));
			// Half-transparent red over white: green and blue become half of 255, stored as 127,
			// while red stays at 255.
			assertEquals(new Color(255, 127, 127).getRGB(), image.getRGB(10, 10));
		}
	}

	@Test
	public void drawBackgroundPaintsOverThePanelColour() {
		DrawPanel p = new DrawPanel() {
			protected void prepare() {}
			protected void drawBackground(Graphics g) {
				g.setColor(Color.YELLOW);
				g.fillRect(0, 0, 10, 10);
			}
			protected void finish() {}
			protected void drawForeground(Graphics g) {}
		};
		p.setBackground(Color.WHITE);
		// The yellow square shows at (5, 5), so drawBackground runs after the panel colour is
		// filled.
		assertEquals(Color.YELLOW.getRGB(), paint(p, 20, 20).getRGB(5, 5));
	}

	@Test
	public void translucentDrawablesRestoreTheCompositeAndHints() {
		Graphics2D g = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB).createGraphics();
		LineDrawable line = new LineDrawable(0, 0, 19, 19);
		line.setAlpha(0.5f);
		line.setAntialias(true);
		RectDrawable rect = new RectDrawable(2, 2, 16, 16, Color.BLUE, Color.RED);
		rect.setFillAlpha(0.5f);
		rect.setLineAlpha(0.5f);
		SquareDrawable square = new SquareDrawable(10, 10, 16, Color.BLUE, Color.RED);
		square.setFillAlpha(0.5f);
		square.setLineAlpha(0.5f);
		Composite composite = g.getComposite();
		Object antialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		// The text is also built with alpha 0.5, so every drawable here goes through a translucent
		// path.
		for (Drawable d : new Drawable[] { line, rect, square, new TextDrawable("x", 2, 10, Color.BLACK, 0.5f) }) {
			d.draw(g);
			// Each draw must hand back the composite and antialias hint it found. Otherwise the
			// next drawable would inherit them.
			assertEquals(composite, g.getComposite());
			assertEquals(antialias, g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
		}
	}
}
