/*
 * Reads six range bounds from the command line and builds a projected grid box in a named layer.
 * It then puts that layer's drawables on one DrawPanel after a few fixed 2D shapes. The view, the
 * layer and the layer manager must all exist before collectDrawables is called. The panel is then
 * either painted offscreen into the PNG named by a seventh argument or shown in a window.
 */
package garsatix.matplot_4j.d3d.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import garsatix.common.gui.draw.Drawable;
import garsatix.common.gui.draw.DrawPanel;
import garsatix.common.gui.draw.drawable.CircleDrawable;
import garsatix.common.gui.draw.drawable.LineDrawable;
import garsatix.common.gui.draw.drawable.RectDrawable;
import garsatix.common.gui.draw.drawable.TextDrawable;
import garsatix.common.gui.draw.drawable.TriangleDrawable;
import garsatix.matplot_4j.d3d.app.element.GridBox;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.LayerManager;
import garsatix.matplot_4j.d3d.base.speg.Range;
import garsatix.matplot_4j.d3d.base.speg.SceneLayer;

// The library's start: 2D shapes beside a grid box over given ranges, in a window or a PNG.
public class Example {
    public static void main(String[] args) throws IOException {
        // Fewer than six arguments prints the usage and returns without painting. Arguments after
        // the seventh are ignored.
        if (args.length < 6) {
            System.out.println("usage: Example xmin xmax ymin ymax zmin zmax [file.png]");
            return;
        }
        // Double.parseDouble throws NumberFormatException on a non-numeric argument, which ends
        // main.
        Range x = new Range(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
        Range y = new Range(Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        Range z = new Range(Double.parseDouble(args[4]), Double.parseDouble(args[5]));
        int width = 1100, height = 800;
        // 300 pixels along each axis, seen from azimuth 45° and elevation 30°
        Projection view = new Projection(x, y, z,
                300 / x.getRangeValue(), 300 / y.getRangeValue(), 300 / z.getRangeValue(),
                Math.toRadians(45), Math.toRadians(30), 680, 400);
        // The origin (680, 400) is where the centre of the three ranges lands, because Projection
        // maps that centre to its screen origin. This keeps the box to the right of the 2D shapes,
        // which lie between x 60 and 160.
        SceneLayer layer = new SceneLayer("grid");
        layer.add(new GridBox(x, y, z, view));
        LayerManager layers = new LayerManager(view);
        // The name given to putLayer is the one collectDrawables is asked for below. Any other
        // name would collect nothing.
        layers.putLayer("grid", layer);

        // All four hooks do nothing, so only the background colour and the added drawables are
        // painted.
        DrawPanel panel = new DrawPanel() {
            protected void prepare() {}
            protected void drawBackground(Graphics g) {}
            protected void finish() {}
            protected void drawForeground(Graphics g) {}
        };
        panel.setBackground(Color.WHITE);
        panel.add(new TextDrawable("2D shapes", 60, 90, Color.BLACK, 1f));
        panel.add(new CircleDrawable(110, 170, 80, Color.BLACK, Color.RED));
        panel.add(new RectDrawable(70, 260, 80, 50, Color.BLUE, Color.CYAN));
        panel.add(new TriangleDrawable(110, 400, 80, Color.BLACK, Color.GREEN));
        LineDrawable line = new LineDrawable(60, 480, 160, 530, Color.MAGENTA);
        line.setLineWidth(3);
        panel.add(line);
        // The grid drawables are added after the 2D shapes, in the order collectDrawables returns
        // them.
        for (Drawable d : layers.collectDrawables("grid")) {
            panel.add(d);
        }

        if (args.length > 6) {
            // An offscreen panel has no layout to size it, so setSize must come before
            // paintComponent.
            panel.setSize(width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            panel.paintComponent(g);
            g.dispose();
            // A failed write throws IOException, which main declares and lets escape.
            ImageIO.write(image, "png", new File(args[6]));
            return;
        }
        JFrame frame = new JFrame("garsatix");
        // pack sizes the frame from the preferred size, so setSize would not be enough here.
        panel.setPreferredSize(new Dimension(width, height));
        frame.add(panel);
        // Closing the window ends the program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
