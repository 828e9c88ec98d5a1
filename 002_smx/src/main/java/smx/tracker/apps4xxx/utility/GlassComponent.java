/*
 * Blocks a window's input while it works. A GlassComponent installed as the glass pane consumes
 * mouse and key events. setWaitState shows or hides whatever glass pane the window has, switching
 * the cursor and pulling focus onto the pane.
 */
package smx.tracker.apps4xxx.utility;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 * A glass pane that, while shown, puts up the wait cursor and swallows the mouse and key input
 * meant for the window below it.
 */
public class GlassComponent extends JComponent {

	public GlassComponent() {
		// Listening is what makes the pane take the events away from the components below.
		MouseAdapter swallowMouse = new MouseAdapter() { };
		addMouseListener(swallowMouse);
		addMouseMotionListener(swallowMouse);
		addKeyListener(new KeyAdapter() { });
		setFocusable(true);
	}

	/**
	 * Shows (wait true) or hides the glass pane of the window, with the wait cursor while shown.
	 */
	public static void setWaitState(boolean wait, RootPaneContainer dlg) {
		java.awt.Component glass = dlg.getGlassPane();
		glass.setCursor(Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		glass.setVisible(wait);
		// The focusable pane takes the focus so that key events reach its own key listener.
		if(wait)
			glass.requestFocusInWindow();
	}
}
