package garsatix.common.gui.draw;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * Painting hooks run around the drawables list: prepare, background, drawables, finish,
 * foreground. Drawables paint in insertion order, so later ones land on top.
 */
public abstract class DrawPanel extends JPanel {
	protected String name;
	protected List<Drawable> drawables = new ArrayList<>();

	boolean painting = false;

	private boolean antialias = false;
	
	private boolean textAntialias = true;
	
	@Override
	public void paintComponent(Graphics graphics) {
		painting = true;
		prepare();
		super.paintComponent(graphics);

		// Runs after super.paintComponent, which fills the panel with its background colour when
		// opaque.
		drawBackground(graphics);

		Graphics2D g2 = (Graphics2D)graphics;
		// Stroke and hints are set once on the shared Graphics, so a drawable that changes colour
		// or font passes those on to the drawables after it.
		g2.setStroke(DrawConstants.STROKE_THIN);
		if(antialias) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		}
		else {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		
		if(textAntialias)
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else 
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		// any failure while walking the list stops drawing the remaining drawables
		Iterator<Drawable> iterator = drawables.iterator();
		while (iterator.hasNext()) {
			try {
				// Adding or removing drawables during this loop makes next() throw, which ends the
				// pass.
				Drawable d = iterator.next();
				if (d != null && d.isVisible()) {
					d.draw(g2);
				}
			}catch(Exception ex) {
				break;
			}
		}
		finish();
		drawForeground(graphics);
		painting = false;
	}

	/**
	 * 点是否包含在drawable内
	 */
	public Drawable findAt(Point2D p) {
		// The first match in insertion order wins, which is the bottom-most drawable where several
		// overlap.
		for (Drawable d : drawables) {
			if (d != null) {
				if (d.contains(p))
					return d;
			}
		}
		return null;
	}

	protected abstract void prepare();

	protected abstract void drawBackground(Graphics g);

	protected abstract void finish();

	protected abstract void drawForeground(Graphics g);

	public int count() {
		return drawables.size();
	}

	/**
	 * Null entries are accepted; painting and findAt skip them.
	 */
	public void add(Drawable d) {
		drawables.add(d);
	}

	public void clear() {
		drawables.clear();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public boolean isPainting() {
		return painting;
	}
	public boolean isAntialias() {
		return antialias;
	}
	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}
	
	public boolean isTextAntialias() {
		return textAntialias;
	}
	
	public void setTextAntialias(boolean textAntialias) {
		this.textAntialias = textAntialias;
	}

}
