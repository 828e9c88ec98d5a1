/*
 * Shared fonts, strokes and a size constant; the fonts are final, while the four strokes are
 * public static and can be reassigned, so replacing STROKE_THIN changes the stroke
 * AbstractDrawable.draw sets before every paint.
 */
package garsatix.common.gui.draw;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Stroke;

public class DrawConstants {

	public static final Font FONT_YAHEI_BOLD_12 = new Font("微软雅黑", Font.BOLD, 12);
	public static final Font FONT_YAHEI_BOLD_13 = new Font("微软雅黑", Font.BOLD, 13);
	public static final Font FONT_YAHEI_BOLD_15 = new Font("微软雅黑", Font.BOLD, 15);
	/**
	 * Same family, style and size as FONT_YAHEI_BOLD_13; the ALT fonts below likewise match
	 * FONT_YAHEI_PLAIN_13.
	 */
	public static final Font FONT_YAHEI_BOLD_13_ALT = new Font("微软雅黑", Font.BOLD, 13);
	
	public static final Font FONT_DEFAULT_13 = new Font("", Font.PLAIN, 13);
	public static final Font FONT_DEFAULT_15 = new Font("", Font.PLAIN, 15);

	public static final Font FONT_YAHEI_PLAIN_12 = new Font("微软雅黑", Font.PLAIN, 12);
	public static final Font FONT_YAHEI_PLAIN_13 = new Font("微软雅黑", Font.PLAIN, 13);
	public static final Font FONT_YAHEI_PLAIN_13_ALT = new Font("微软雅黑", Font.PLAIN, 13);
	public static final Font FONT_YAHEI_PLAIN_13_ALT2 = new Font("微软雅黑", Font.PLAIN, 13);
	public static final Font FONT_YAHEI_PLAIN_15 = new Font("微软雅黑", Font.PLAIN, 15);


	/**
	 * Widths run from 0.5 to 1.5 user-space units; STROKE_THIN is the base stroke for each
	 * drawable.
	 */
	public static Stroke STROKE_HAIR = new BasicStroke(0.5f);
	public static Stroke STROKE_THIN = new BasicStroke(1f);
	public static Stroke STROKE_MEDIUM = new BasicStroke(1.3f);
	public static Stroke STROKE_THICK = new BasicStroke(1.5f);

	public static final int DEFAULT_SIZE = 22;

}
