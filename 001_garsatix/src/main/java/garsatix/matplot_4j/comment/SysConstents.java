/*
 * Shared AWT fonts built once when the class loads: one family at plain 13, bold 13 and plain 15
 * points.
 */
package garsatix.matplot_4j.comment;

import java.awt.Font;

public class SysConstents {

    public static final Font DEFAULT_FONT = new Font("微软雅黑", Font.PLAIN, 13);
    public static final Font BOLD_FONT = new Font("微软雅黑", Font.BOLD, 13);
    public static final Font TEXT_FONT = new Font("微软雅黑", Font.PLAIN, 15);

}
