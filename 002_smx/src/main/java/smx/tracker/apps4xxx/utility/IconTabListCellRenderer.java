package smx.tracker.apps4xxx.utility;

import javax.swing.DefaultListCellRenderer;

/**
 * A list cell renderer for entries shown as an icon and a text. The default renderer already
 * shows an Icon value as its icon and any other value as its text.
 */
public class IconTabListCellRenderer extends DefaultListCellRenderer {
}
