/*
 * Two shared Color constants in RGB. Color objects cannot change, so they can be shared.
 */
package garsatix.matplot_4j.style;

import java.awt.Color;

// Colours of the plot box's grid faces.
public class ColorHelper {
    public static final Color LIGHT_BLUE = new Color(173, 216, 230);
    public static final Color SORLY_LIGHT_BLUE = new Color(220, 235, 250);
}
