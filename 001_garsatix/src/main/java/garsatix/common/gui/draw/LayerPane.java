/*
 * An empty JLayeredPane subclass that adds no fields or behaviour.
 */
package garsatix.common.gui.draw;

import javax.swing.JLayeredPane;

public class LayerPane extends JLayeredPane{

}
