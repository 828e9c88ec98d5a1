/*
 * The public fields are the dialog's state between showings: updateDlgData copies them into the
 * controls, and onOK copies the controls back and hides the dialog. The combo indexes are the
 * codes stored in initialTriggerSet and nextTriggerSet, so the order of the entries fixes those
 * codes. All labels and combo entries come from one resource bundle. addRow lays out the rows on a
 * three-column grid: label, control, optional unit.
 */
package smx.tracker.apps4xxx.measurepad;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.tracker.apps4xxx.utility.DoubleValidatingDocument;

/**
 * The measurement setup. MeasurePad calls updateDlgData, shows the dialog (modal) and then reads
 * the public fields: OK copies the controls into them, Cancel leaves them as they were. The
 * distance interval is in the display length unit named in the constructor.
 */
public class MeasureSetupDlg extends JDialog
{
	/**
	 * The field initialisers below read res, and Java runs them in textual order, so this must
	 * stay above them or res would still be null when they run.
	 */
	ResourceBundle res = ResourceBundle.getBundle
					("smx.tracker.apps4xxx.measurepad.MeaurePadRes", Locale.getDefault());

	/** 0 immediate, 1 external */
	public int initialTriggerSet = 0;
	/** 0 none (a single point), 1 time interval, 2 distance interval, 3 continuous, 4 external */
	public int nextTriggerSet = 0;
	/**
	 * The shown combo text, which onOK keeps in step with the two indexes.
	 */
	public String initialTriggerString = res.getString("Immediate");
	public String nextTriggerString = res.getString("None");
	/**
	 * samplesString mirrors nsamples: onOK rewrites it from the number, so an entry that doesn't
	 * parse leaves both at the old value.
	 */
	public String samplesString = "2000";
	public int nsamples = 2000;
	public double timeInterval = 1.0;
	public double distanceInterval = 1.0;
	public boolean sendDataToFile = false;
	public boolean appendToFile = false;
	/**
	 * Both are empty when there is no path; onOK fills them from the same path, one absolute and
	 * one the bare file name.
	 */
	public String outputFileName = "";
	public String outputFileNamePath = "";
	public boolean sendDataToSocket = true;

	/**
	 * The entry order must match the codes documented on initialTriggerSet and nextTriggerSet,
	 * since the selected index is stored as the code.
	 */
	JComboBox ctrlInitialTrigger = new JComboBox(new String[] {res.getString("Immediate"),
			res.getString("External")});
	JComboBox ctrlNextTrigger = new JComboBox(new String[] {res.getString("None"),
			res.getString("Time_interval"), res.getString("Distance_interval"),
			res.getString("Continuous"), res.getString("External")});
	/**
	 * parse still guards against any text that Double.parseDouble rejects.
	 */
	JTextField ctrlTime = new JTextField(new DoubleValidatingDocument(), "", 8);
	JTextField ctrlDistance = new JTextField(new DoubleValidatingDocument(), "", 8);
	/**
	 * A plain field: any text can be typed, and onOK keeps the old count when the text isn't an
	 * integer.
	 */
	JTextField ctrlSamples = new JTextField(8);
	JCheckBox ctrlToFile = new JCheckBox(res.getString("Output_file_name"));
	JTextField ctrlFile = new JTextField(16);
	JCheckBox ctrlAppend = new JCheckBox(res.getString("Append_to_file"));
	JCheckBox ctrlToSocket = new JCheckBox(res.getString("To_Holos"));
	JButton ctrlOK = new JButton(res.getString("OK"));
	JButton ctrlCancel = new JButton(res.getString("Cancel"));

	/**
	 * linearUnitsName is only shown as the unit label of the distance row; no value is converted
	 * here.
	 */
	public MeasureSetupDlg(String linearUnitsName, Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		addRow(panel, 0, new JLabel(res.getString("Initial_trigger")), ctrlInitialTrigger, null);
		addRow(panel, 1, new JLabel(res.getString("Subsequent_trigger")), ctrlNextTrigger, null);
		addRow(panel, 2, new JLabel(res.getString("Time_interval")), ctrlTime,
				new JLabel(res.getString("Seconds")));
		addRow(panel, 3, new JLabel(res.getString("Distance_interval")), ctrlDistance,
				new JLabel(linearUnitsName));
		addRow(panel, 4, new JLabel(res.getString("Samples_per_point")), ctrlSamples, null);
		addRow(panel, 5, ctrlToFile, ctrlFile, null);
		addRow(panel, 6, new JLabel(), ctrlAppend, null);
		addRow(panel, 7, new JLabel(), ctrlToSocket, null);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ctrlOK);
		buttons.add(ctrlCancel);
		addRow(panel, 8, new JLabel(), buttons, null);
		ctrlOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		});
		ctrlCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		getContentPane().add(panel);
		// Enter runs onOK.
		getRootPane().setDefaultButton(ctrlOK);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Puts the fields into the controls. */
	public void updateDlgData()
	{
		// setSelectedIndex throws for an index outside the entries, so the two codes must stay
		// within the combo sizes, 0-1 and 0-4.
		ctrlInitialTrigger.setSelectedIndex(initialTriggerSet);
		ctrlNextTrigger.setSelectedIndex(nextTriggerSet);
		ctrlTime.setText(Double.toString(timeInterval));
		ctrlDistance.setText(Double.toString(distanceInterval));
		ctrlSamples.setText(Integer.toString(nsamples));
		ctrlToFile.setSelected(sendDataToFile);
		// The field shows the full path, not the bare name.
		ctrlFile.setText(outputFileNamePath);
		ctrlAppend.setSelected(appendToFile);
		ctrlToSocket.setSelected(sendDataToSocket);
	}

	/** Takes the controls into the fields; a number that doesn't parse keeps its old value. */
	void onOK()
	{
		initialTriggerSet = ctrlInitialTrigger.getSelectedIndex();
		initialTriggerString = (String) ctrlInitialTrigger.getSelectedItem();
		nextTriggerSet = ctrlNextTrigger.getSelectedIndex();
		// Any number parseDouble accepts is stored, including 0 or a negative interval.
		timeInterval = parse(ctrlTime, timeInterval);
		distanceInterval = parse(ctrlDistance, distanceInterval);
		nextTriggerString = (String) ctrlNextTrigger.getSelectedItem();
		try
		{
			// The trim is needed because parseInt rejects blanks. "2.5", an empty field or a value
			// too big for an int all keep the old count.
			nsamples = Integer.parseInt(ctrlSamples.getText().trim());
		} catch (NumberFormatException nfe)
		{}
		samplesString = Integer.toString(nsamples);
		String path = ctrlFile.getText().trim();
		// File output is on only with the box ticked and a non-blank path, so a ticked box with an
		// empty field turns it off.
		sendDataToFile = ctrlToFile.isSelected() && path.length() > 0;
		// Made absolute against the working directory. For example, typing data.txt stores that
		// directory plus data.txt in outputFileNamePath, and data.txt in outputFileName.
		outputFileNamePath = path.length() > 0 ? new File(path).getAbsolutePath() : "";
		outputFileName = path.length() > 0 ? new File(path).getName() : "";
		appendToFile = ctrlAppend.isSelected();
		sendDataToSocket = ctrlToSocket.isSelected();
		setVisible(false);
	}

	/**
	 * Returns the old value instead of throwing, so one bad field never stops onOK from saving the
	 * rest and hiding the dialog.
	 */
	private static double parse(JTextField field, double old)
	{
		try
		{
			return Double.parseDouble(field.getText());
		} catch (NumberFormatException nfe)
		{
			return old;
		}
	}

	/**
	 * Column 0 holds the label, column 1 the control, column 2 the optional unit, all left-aligned
	 * with 2-pixel insets.
	 */
	private static void addRow(JPanel panel, int row, Component label, Component control,
			Component unit)
	{
		Insets insets = new Insets(2, 2, 2, 2);
		panel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		// Only the control column has weight 1 and fills horizontally, so it takes all extra width
		// when the dialog grows.
		panel.add(control, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		if (unit != null)
			panel.add(unit, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
	}
}
