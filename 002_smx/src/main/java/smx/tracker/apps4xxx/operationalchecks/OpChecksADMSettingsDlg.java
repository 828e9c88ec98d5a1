/*
 * Edits the two ADM settings of the accuracy test in a small dialog with two spinners. Before
 * showing the dialog, the pane loads all four values through setUserSettings. OK commits any typed
 * text, hides the dialog and sends all four values back through the pane's setADMSettings. Cancel
 * only hides it. The two Boolean flags are never shown and pass through unchanged, so the pane
 * gets back the flags it put in.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The ADM settings of the ADM accuracy test: IF samples per point and the ADM measure time in
 * seconds. Built hidden; the pane fills it with setUserSettings and shows it. OK hands the values
 * back through the pane's setADMSettings, in the layout of setUserSettings.
 */
public class OpChecksADMSettingsDlg extends JDialog {

	ResourceBundle res = OperationalChecks.res;

	private OpChecksADMPane pane;
	private JSpinner ifSamples = new JSpinner(new SpinnerNumberModel(1000, 1, 100000, 100));
	// The time goes to the controller in microseconds as an unsigned 32-bit value.
	private JSpinner measTime = new JSpinner(new SpinnerNumberModel(15.0, 0.0, 4294.0, 1.0));
	/**
	 * These flags are carried from setUserSettings to setADMSettings untouched, and are FALSE
	 * until the pane sets them.
	 */
	private Boolean setBacksight = Boolean.FALSE;
	private Boolean setResetPt = Boolean.FALSE;

	public OpChecksADMSettingsDlg(OpChecksADMPane pane, String title, boolean modal) {
		// The owner is the application's shared parent frame, not the pane that opens the dialog.
		super(OperationalChecks.parentAppFrame, title, modal);
		this.pane = pane;
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		fields.add(new JLabel(res.getString("IF_samples")));
		fields.add(ifSamples);
		fields.add(new JLabel(res.getString("ADM_meas_time")));
		fields.add(measTime);
		JButton ok = new JButton(res.getString("OK"));
		JButton cancel = new JButton(res.getString("Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Text typed but not yet committed counts; text that is no number keeps the last value.
				try {
					ifSamples.commitEdit();
					measTime.commitEdit();
				} catch(ParseException ex) { }
				// The dialog is hidden rather than disposed, so the pane can fill and show the
				// same dialog again.
				setVisible(false);
				// getValue gives the models' Integer and Double, which are the types
				// setUserSettings casts from on the next round.
				OpChecksADMSettingsDlg.this.pane.setADMSettings(new Object[] {
						ifSamples.getValue(), measTime.getValue(), setBacksight, setResetPt });
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/**
	 * @param settings {Integer IF samples, Double measure time in seconds, Boolean set backsight,
	 * Boolean set reset point}
	 */
	void setUserSettings(Object[] settings) {
		// settings[0] and settings[1] must be Numbers or the spinner models reject them, and
		// settings[2] and settings[3] must be Booleans or the casts throw.
		ifSamples.setValue(settings[0]);
		measTime.setValue(settings[1]);
		setBacksight = (Boolean) settings[2];
		setResetPt = (Boolean) settings[3];
	}
}
