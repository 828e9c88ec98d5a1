package garsatix.matplot_4j.comment;

import java.awt.Font;

public class SysConstents {

    /**
     * Style 0 is Font.PLAIN and 1 is Font.BOLD; sizes are in points.
     */
    public static final Font DEFAULT_FONT = new Font("微软雅黑", 0, 13);
    public static final Font BOLD_FONT = new Font("微软雅黑", 1, 13);
    public static final Font TEXT_FONT = new Font("微软雅黑", 0, 15);

}
