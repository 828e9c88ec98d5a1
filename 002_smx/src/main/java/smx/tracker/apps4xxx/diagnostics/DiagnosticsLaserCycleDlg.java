/*
 * Builds a message, a timer row (check box, minute spinner) and two buttons. Both buttons go
 * through answer, which hands the check box, the spinner and the choice to the pane, then closes.
 * The pane's laserCycleDelay seeds the spinner, so the delay chosen last time comes back.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks, after the laser was turned off, whether to turn it on again now or leave it off, and
 * whether the next turn-off should turn it on by itself after a delay (DiagnosticsLaserTimeDlg).
 * The dialog shows itself; the answer goes to the pane through setLaserOnOffFlag,
 * setLaserCycleDelay and setCycleDlgFlag before the constructor returns. Closing the window
 * leaves the laser off.
 */
public class DiagnosticsLaserCycleDlg extends JDialog {
	ResourceBundle res = Diagnostics.res;
	private DiagnosticsLaserPane pane;
	private JCheckBox ctrlUseTimer = new JCheckBox();
	private JSpinner ctrlDelay;

	public DiagnosticsLaserCycleDlg(Frame owner, String title, boolean modal, DiagnosticsLaserPane pane) {
		super(owner, title, modal);
		this.pane = pane;
		// Range 0 to 60 in steps of 1; a pane delay outside that range makes SpinnerNumberModel
		// throw here.
		ctrlDelay = new JSpinner(new SpinnerNumberModel(pane.laserCycleDelay, 0, 60, 1));
		ctrlUseTimer.setText(res.getString("Use_timer_next_time"));
		JButton ctrlOn = new JButton(res.getString("Turn_Laser_on"));
		ctrlOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(true);
			}
		});
		JButton ctrlOff = new JButton(res.getString("Leave_Laser_off"));
		ctrlOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(false);
			}
		});
		JPanel timer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		timer.add(ctrlUseTimer);
		timer.add(ctrlDelay);
		timer.add(new JLabel(res.getString("Minutes")));
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		center.add(new JLabel(res.getString("Laser_is_off")), BorderLayout.NORTH);
		center.add(timer, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ctrlOn);
		buttons.add(ctrlOff);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ctrlOn);
		// The window's close button skips answer, so the pane is told nothing and keeps its
		// earlier timer settings.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		// When modal, this call blocks until the dialog is disposed.
		setVisible(true);
	}

	private void answer(boolean turnOn) {
		// Timer flag and delay are handed over before the on/off choice, so the pane already has
		// them when it is told the choice.
		pane.setCycleDlgFlag(ctrlUseTimer.isSelected());
		// The model was built from int values, so it holds Integers and the cast holds.
		pane.setLaserCycleDelay(((Integer) ctrlDelay.getValue()).intValue());
		pane.setLaserOnOffFlag(turnOn);
		dispose();
	}
}
