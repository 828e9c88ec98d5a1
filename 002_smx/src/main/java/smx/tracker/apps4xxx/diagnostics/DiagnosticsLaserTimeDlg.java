/*
 * A Swing Timer ticks once a second, lowering secondsLeft and redrawing it as m:ss. Every way out
 * goes through answer, which stops the timer, tells the pane and disposes: the tick reaching zero,
 * the two buttons, and the window's close.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Counts down the delay after the laser was turned off. At zero, or on "turn laser on", the
 * pane is told to turn the laser on (setLaserOnOffFlag(true)); Cancel or closing the window
 * leaves it off. The dialog shows itself and returns once it is closed.
 */
public class DiagnosticsLaserTimeDlg extends JDialog {
	ResourceBundle res = Diagnostics.res;
	private DiagnosticsLaserPane pane;
	private int secondsLeft;
	private JLabel ctrlTimeLeft = new JLabel();
	private Timer timer;

	public DiagnosticsLaserTimeDlg(Frame owner, String title, boolean modal, int delayMinutes,
			DiagnosticsLaserPane pane) {
		super(owner, title, modal);
		this.pane = pane;
		// Minutes to seconds: a delay of 2 starts at 120, shown as 2:00; a delay of 0 shows 0:00
		// and turns the laser on at the first tick, one second later.
		secondsLeft = delayMinutes * 60;
		ctrlTimeLeft.setHorizontalAlignment(SwingConstants.CENTER);
		ctrlTimeLeft.setFont(new Font("SansSerif", Font.BOLD, 30));
		showTimeLeft();
		JButton ctrlOn = new JButton(res.getString("Turn_Laser_on"));
		ctrlOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(true);
			}
		});
		JButton ctrlCancel = new JButton(res.getString("Cancel"));
		ctrlCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(false);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				answer(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ctrlOn);
		buttons.add(ctrlCancel);
		ctrlTimeLeft.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
		getContentPane().add(ctrlTimeLeft, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Closing is left to the window listener so that it also goes through answer and stops the
		// timer.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The Swing Timer fires on the Swing thread, the same as the buttons, so secondsLeft needs
		// no locking.
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				secondsLeft--;
				showTimeLeft();
				// At zero the countdown counts as a turn-on, the same as the button.
				if(secondsLeft <= 0)
					answer(true);
			}
		});
		timer.start();
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void showTimeLeft() {
		// Clamped at zero so a tick never shows a negative time. Example: 65 seconds gives 1:05,
		// the padding keeping two digits for seconds.
		int seconds = Math.max(secondsLeft, 0);
		ctrlTimeLeft.setText((seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60));
	}

	private void answer(boolean turnOn) {
		// Stopped first so no later tick can call answer again after the dialog is gone.
		timer.stop();
		pane.setLaserOnOffFlag(turnOn);
		dispose();
	}
}
