/*
 * Shows the General page of the operational checks: the averaged SMR intensity, the weather
 * readings with their statuses, and one row per external temperature probe. The constructor takes
 * the shared tab pane and command thread from OperationalChecks before it builds the layout,
 * because the build already reads the tab pane. setupOneTimeExternalTemperatureSensorData fills
 * the probe rows once. displayTargetPosition copies the tab pane's latest values into the labels
 * each time it is called. A nonzero overall status turns the intensity red and hands over to the
 * beam-break handling of OpChecksPanel.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import smx.tracker.AirExtTemp;
import smx.tracker.ExtTempType;
import smx.tracker.MaterialExtTemp;

/**
 * The General page: the SMR return intensity and the weather with their statuses from the
 * background samples, and the external temperature probes as read at launch. A beam break leaves
 * Home as the only control, as on the other pages.
 */
public class OpChecksSMRPane extends OpChecksPanel {

	/**
	 * This is the number of rows in the probe grid; probe data beyond this count is ignored.
	 */
	private static final int NUM_PROBES = 8;

	private DecimalFormat oneDecimal = new DecimalFormat("0.0");

	/**
	 * This is a large read-only number display whose text colour marks the overall status.
	 */
	JTextField ctrlIntensity = new JTextField();
	JLabel[] weatherValues = new JLabel[3];
	JLabel[] weatherStatus = new JLabel[3];
	/**
	 * For each probe, [0] holds the type, [1] the temperature with its unit and [2] the status;
	 * only the middle column is right-aligned.
	 */
	JLabel[][] probeFields = new JLabel[NUM_PROBES][3];

	public OpChecksSMRPane(String title) {
		super(title);
		// This assignment must come before jbInit, which reads parentTabPane to choose the
		// intensity unit label.
		parentTabPane = OperationalChecks.parentApp;
		opChecksThread = OperationalChecks.parentAppCommandThread;
		jbInit();
	}

	private void jbInit() {
		ctrlIntensity.setBackground(Color.black);
		ctrlIntensity.setForeground(Color.white);
		ctrlIntensity.setFont(new Font("SansSerif", Font.BOLD, 30));
		ctrlIntensity.setEditable(false);
		ctrlIntensity.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel intensity = titled("Intensity", new BorderLayout());
		intensity.add(ctrlIntensity, BorderLayout.CENTER);
		// The "(%)" label is decided once, here; setting a baseline after the page is built does
		// not add it.
		intensity.add(new JLabel(parentTabPane.baselineIntensitySet ? "(%)" : ""), BorderLayout.EAST);

		String[] weatherKeys = { "Temperature", "Pressure", "Humidity" };
		JPanel weather = titled("Weather", new GridLayout(3, 3, 5, 2));
		for (int i = 0; i < 3; i++) {
			weather.add(new JLabel(res.getString(weatherKeys[i])));
			weather.add(weatherValues[i] = new JLabel("", SwingConstants.RIGHT));
			weather.add(weatherStatus[i] = new JLabel());
		}

		// The grid has four columns: the probe name followed by that probe's three probeFields.
		JPanel probes = titled("External_temperatures", new GridLayout(NUM_PROBES, 4, 5, 0));
		for (int i = 0; i < NUM_PROBES; i++) {
			probes.add(new JLabel(res.getString("Probe") + " " + (i + 1)));
			for (int k = 0; k < 3; k++)
				probes.add(probeFields[i][k] = new JLabel("", k == 1 ? SwingConstants.RIGHT : SwingConstants.LEFT));
		}

		ctrlHome.setMnemonic('H');
		ctrlHome.setText(res.getString("Home"));
		ctrlHome.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHome(e);
			}
		});

		JPanel top = new JPanel(new BorderLayout(8, 0));
		top.add(intensity, BorderLayout.CENTER);
		top.add(weather, BorderLayout.EAST);
		JPanel bottom = new JPanel(new BorderLayout(5, 0));
		bottom.add(probes, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(ctrlHome, BorderLayout.NORTH);
		bottom.add(buttons, BorderLayout.EAST);
		setLayout(new BorderLayout(0, 5));
		add(top, BorderLayout.NORTH);
		add(bottom, BorderLayout.CENTER);
	}

	/**
	 * Builds a panel whose titled border takes its text from the bundle entry for key.
	 */
	private JPanel titled(String key, java.awt.LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createTitledBorder(res.getString(key)));
		return panel;
	}

	/**
	 * @param data [0] the probes' {Double temp_input_k.output, Integer temp_input_k.status} for
	 * k = 1 to 8, one after the other; [1] the probes' ExtTempType
	 */
	void setupOneTimeExternalTemperatureSensorData(Object[] data) {
		Object[] values = (Object[]) data[0];
		ExtTempType[] types = (ExtTempType[]) data[1];
		// The loop stops at the shorter of NUM_PROBES and types, and values must hold two entries
		// per probe; e.g. probe 3 (i = 2) reads its temperature from values[4] and its status from
		// values[5].
		for (int i = 0; i < NUM_PROBES && i < types.length; i++) {
			// Any type other than air or material shows as None, and that includes a null entry,
			// because instanceof is false for null.
			probeFields[i][0].setText(res.getString(types[i] instanceof AirExtTemp ? "Air"
					: types[i] instanceof MaterialExtTemp ? "Material" : "None"));
			// The temperature is converted to the local display units and followed by their name.
			probeFields[i][1].setText(parentTabPane.localTemperatureUnits.convertToDisplayStr(
					((Double) values[2 * i]).doubleValue()) + " " + parentTabPane.localTemperatureUnits.displayName());
			probeFields[i][2].setText(parentTabPane.getStatusString(((Integer) values[2 * i + 1]).intValue()));
		}
	}

	void displayTargetPosition() {
		// The intensity is shown with one decimal place, e.g. 87.04 shows as 87.0.
		ctrlIntensity.setText(oneDecimal.format(parentTabPane.averageSMRIntensity));
		weatherValues[0].setText(parentTabPane.localTemperatureUnits.convertToDisplayStr(parentTabPane.temperature)
				+ " " + parentTabPane.localTemperatureUnits.displayName());
		weatherValues[1].setText(parentTabPane.localPressureUnits.convertToDisplayStr(parentTabPane.pressure)
				+ " " + parentTabPane.localPressureUnits.displayName());
		weatherValues[2].setText(oneDecimal.format(parentTabPane.humidity) + " %");
		weatherStatus[0].setText(parentTabPane.getStatusString(parentTabPane.temperatureStatus));
		weatherStatus[1].setText(parentTabPane.getStatusString(parentTabPane.pressureStatus));
		weatherStatus[2].setText(parentTabPane.getStatusString(parentTabPane.humidityStatus));
		// Zero means all is well; any other value is treated as a broken beam.
		if (parentTabPane.overallStatus == 0) {
			ctrlIntensity.setForeground(Color.white);
		} else {
			ctrlIntensity.setForeground(Color.red);
			handleBeamBreak();
		}
	}

	/**
	 * Home is the only control on this page, so enabling or disabling all controls means enabling
	 * or disabling just Home.
	 */
	protected void enableAllControls(boolean enable) {
		ctrlHome.setEnabled(enable);
	}
}
