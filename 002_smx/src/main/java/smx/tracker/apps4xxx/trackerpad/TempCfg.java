/*
 * Provides a modal-capable dialog for editing the sensor type and alarm of each of eight
 * temperature inputs, held as object pairs in a shared array. The constructor stores the caller's
 * array, builds the widgets in jbInit and selects the first list entry, which triggers
 * updateDisplay to mirror the stored types onto the radio buttons. Clicking a radio button or OK
 * runs updateData, which writes the current choice back into the array for every selected input.
 * The caller reads the result through getData, which returns null after Cancel.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import smx.tracker.AirExtTemp;
import smx.tracker.AlarmType;
import smx.tracker.DeviationAlarm;
import smx.tracker.ExtTempType;
import smx.tracker.HighAlarm;
import smx.tracker.LowAlarm;
import smx.tracker.MaterialExtTemp;
import smx.tracker.NullAlarm;
import smx.tracker.NullExtTemp;

/**
 * Parameter dialog for input configuration
 *
 */

public class TempCfg extends JDialog{

  /**
   * Holds the caller's array itself, so edits land directly in it: list index k uses slot 2k for
   * its ExtTempType and slot 2k+1 for its AlarmType, e.g. the third input (index 2) uses slots 4
   * and 5.
   */
  Object[] workingData;

  JPanel panel1 = new JPanel();
  JPanel hardwarePanel = new JPanel();
  JScrollPane jScrollPane1 = new JScrollPane();
  GridLayout gridLayout3 = new GridLayout();
  Border border1;
  TitledBorder titledBorder1;
  Border border2;
  TitledBorder titledBorder2;
  Border border3;
  TitledBorder titledBorder3;
  Border border4;
  TitledBorder titledBorder4;
  JPanel sensorPanel = new JPanel();
  Border border5;
  TitledBorder titledBorder5;
  JPanel buttonPanel = new JPanel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  GridLayout gridLayout2 = new GridLayout();
  JPanel alarmPanel = new JPanel();
  Border border6;
  TitledBorder titledBorder6;
  JLabel jLabel1 = new JLabel();
  JTextField deviationText = new JTextField();
  JTextField setPointText = new JTextField();
  JLabel jLabel2 = new JLabel();
  JPanel jPanel8 = new JPanel();
  JRadioButton alarmLow = new JRadioButton();
  JRadioButton alarmHigh = new JRadioButton();
  JRadioButton alarmDeviation = new JRadioButton();
  JRadioButton alarmDisable = new JRadioButton();
  GridLayout gridLayout4 = new GridLayout();
  FlowLayout flowLayout3 = new FlowLayout();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Hidden member of the alarm group; selecting it unchecks the visible alarm buttons, marking a
   * mixed or unknown alarm state that updateData leaves untouched.
   */
  JRadioButton noAlarmSelected = new JRadioButton();
  /**
   * Each group also holds its hidden "no selection" button, so exactly one button per group is
   * selected once any is chosen.
   */
  ButtonGroup alarmButtonGroup = new ButtonGroup();
  ButtonGroup sensorButtonGroup = new ButtonGroup();
  JList tempInputList = new JList();
  JRadioButton sensorNoneRadio = new JRadioButton();
  JRadioButton sensorAirRadio = new JRadioButton();
  JRadioButton sensorMaterialRadio = new JRadioButton();
  /**
   * Hidden member of the sensor group, playing the same mixed-state role as noAlarmSelected.
   */
  JRadioButton noSensorSelected = new JRadioButton();

  //
  // Constructor:
  //

public TempCfg(  Frame frame, String title, boolean modal, Object[] cfg ) {

    super( frame, title, modal );

    //
    // set the values for the analog input config list on the
    //  left-hand side of the dialog
    //

    TrackerPad.formatter.applyPattern( TrackerPad.res.getString( "Input_X_Template" ) );
    // Reused for each label; the shared formatter's pattern is replaced first, so labels come from
    // the "Input_X_Template" resource with numbers 1 to 8.
    Object[] objectArray = new Object[1];
    String[] labels = new String[8];
    for ( int i=0 ; i<8 ; i++ ) {
            objectArray[0] = new Integer( i+1 );
            labels[i] = TrackerPad.formatter.format( objectArray );
            }
    //
    // initialize the graphical components:
    //

    try {

        jbInit();
        pack();
        setLocationRelativeTo( frame );
        // Must be assigned before the selection below, because selecting an entry fires the list
        // listener, and updateDisplay then reads workingData.
        workingData = cfg;
        tempInputList.setListData(labels);
        tempInputList.updateUI();

        //
        // initializing the selection of the 1st analog input:
        //

        tempInputList.setSelectedIndex( 0 );
        tempInputList.ensureIndexIsVisible( 0 );
        // For a modal dialog this call blocks until dispose runs from OK or Cancel, after which
        // the caller can read getData.
        this.setVisible( true );
    }
    catch (Exception e) {
      // Any failure during setup is only printed, so the dialog may never become visible.
      e.printStackTrace();
    }
  }

  /**
   * Builds and wires all widgets; listeners for the radio buttons, list and buttons are registered
   * here and route to the handler methods below.
   */
  void jbInit() throws Exception {
    border1 = BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134));
    border2 = BorderFactory.createEmptyBorder();
    border3 = BorderFactory.createLineBorder(SystemColor.controlText,1);
    border4 = BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134));
    border5 = BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134));
    border6 = BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134));
    titledBorder1 = new TitledBorder(border1,TrackerPad.res.getString("Temperature_Input"));
    titledBorder2 = new TitledBorder(border2,TrackerPad.res.getString("Usage"));
    titledBorder3 = new TitledBorder(border3,TrackerPad.res.getString("Usage"));
    titledBorder4 = new TitledBorder(border4,TrackerPad.res.getString("Air_Config"));
    titledBorder5 = new TitledBorder(border5,TrackerPad.res.getString("Sensor_Config"));
    titledBorder6 = new TitledBorder(border6,TrackerPad.res.getString("Alarm_Config"));
    okButton.setText(TrackerPad.res.getString("OK"));
    cancelButton.setText(TrackerPad.res.getString("Cancel"));
    jLabel1.setText(TrackerPad.res.getString("Set_Point"));
    // Default text for the alarm fields; these are not refilled from stored alarms when the
    // selection changes.
    deviationText.setText(TrackerPad.form.format(5.0));
    setPointText.setText(TrackerPad.form.format(20.0));
    jLabel2.setText(TrackerPad.res.getString("Deviation"));
    alarmLow.setText(TrackerPad.res.getString("Low"));
    alarmHigh.setText(TrackerPad.res.getString("High"));
    alarmDeviation.setText(TrackerPad.res.getString("Deviation"));
    alarmDisable.setText(TrackerPad.res.getString("Disable"));
    noAlarmSelected.setText(TrackerPad.res.getString("No_Selection"));
    noSensorSelected.setText(TrackerPad.res.getString("No_Selection"));
    sensorNoneRadio.setText(TrackerPad.res.getString("None"));
    sensorAirRadio.setText(TrackerPad.res.getString("Air"));
    sensorMaterialRadio.setText(TrackerPad.res.getString("Material"));
    panel1.setLayout(gridBagLayout1);
    jScrollPane1.setBorder(titledBorder1);
    hardwarePanel.setLayout(gridLayout3);
    gridLayout3.setColumns(2);
    sensorPanel.setBorder(titledBorder5);
    sensorPanel.setLayout(gridLayout2);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { okButton_actionPerformed(e); }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { cancelButton_actionPerformed(e); }
    });
    gridLayout2.setColumns(1);
    gridLayout2.setRows(3);
    alarmPanel.setBorder(titledBorder6);
    alarmPanel.setLayout(flowLayout3);
    deviationText.setEnabled(false);
    deviationText.setMinimumSize(new Dimension(21, 21));
    deviationText.setPreferredSize(new Dimension(21, 21));
    setPointText.setEnabled(false);
    setPointText.setMinimumSize(new Dimension(28, 21));
    setPointText.setPreferredSize(new Dimension(28, 21));
    alarmLow.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { alarmLow_actionPerformed(e); }
    });
    alarmHigh.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { alarmHigh_actionPerformed(e); }
    });
    alarmDeviation.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { alarmDeviation_actionPerformed(e); }
    });
    alarmDisable.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { alarmDisable_actionPerformed(e); }
    });
    jPanel8.setLayout(gridLayout4);
    gridLayout4.setColumns(1);
    gridLayout4.setRows(4);
    flowLayout3.setAlignment(FlowLayout.LEFT);
    // The two placeholder buttons are disabled and invisible so the user can never pick them; only
    // code selects them.
    noAlarmSelected.setEnabled(false);
    noAlarmSelected.setVisible(false);
    noSensorSelected.setEnabled(false);
    noSensorSelected.setVisible(false);
    sensorNoneRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { sensorNoneRadio_actionPerformed(e); }
    });
    sensorAirRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { sensorAirRadio_actionPerformed(e); }
    });
    sensorMaterialRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { sensorMaterialRadio_actionPerformed(e); }
    });
    this.getContentPane().add(panel1);
    // The input list spans rows 0 to 13 of column 0, while the sensor, alarm and button panels
    // stack in column 1 at rows 0, 7 and 12.
    panel1.add(hardwarePanel,    new GridBagConstraints(0, 0, 1, 14, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    hardwarePanel.add(jScrollPane1, null);
    jScrollPane1.getViewport().add(tempInputList, null);
    panel1.add(sensorPanel, new GridBagConstraints(1, 0, 3, 3, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    sensorPanel.add(sensorNoneRadio, null);
    sensorPanel.add(sensorAirRadio, null);
    sensorPanel.add(sensorMaterialRadio, null);
    panel1.add(alarmPanel, new GridBagConstraints(1, 7, 3, 5, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    alarmPanel.add(jPanel8, null);
    jPanel8.add(alarmDisable, null);
    jPanel8.add(alarmDeviation, null);
    jPanel8.add(alarmHigh, null);
    jPanel8.add(alarmLow, null);
    alarmPanel.add(jLabel1, null);
    alarmPanel.add(setPointText, null);
    alarmPanel.add(jLabel2, null);
    alarmPanel.add(deviationText, null);
    panel1.add(buttonPanel, new GridBagConstraints(1, 12, 3, 2, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    tempInputList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) { tempInputList_valueChanged(e); }
    });
    alarmButtonGroup.add( alarmDisable );
    alarmButtonGroup.add( alarmDeviation );
    alarmButtonGroup.add( alarmHigh );
    alarmButtonGroup.add( alarmLow );
    alarmButtonGroup.add ( noAlarmSelected );
    sensorButtonGroup.add( sensorNoneRadio );
    sensorButtonGroup.add( sensorAirRadio );
    sensorButtonGroup.add( sensorMaterialRadio );
    sensorButtonGroup.add( noSensorSelected );

  }

/**
 * Derives field states from the alarm buttons: deviation is editable only for Deviation, the set
 * point for Deviation, High or Low, and neither for Disable or the mixed state.
 */
private void enableAlarmEntryFromButtons() {

    //
    // enable the input boxes according to the selected
    //  alarm
    //

  deviationText.setEnabled ( alarmDeviation.isSelected() );
  setPointText.setEnabled ( !noAlarmSelected.isSelected() && !alarmDisable.isSelected() );
}



/**
 * Requires a non-empty index array; with zero entries n would equal every count and all three
 * buttons would be selected in turn.
 */
private void updateSensorDisplay ( int[] tempIndices ) {

  int n = tempIndices.length, originalArrayIndex;
  int[] nSensorTypes = new int[] { 0, 0, 0 };
  boolean buttonSelected = false;

  // Counts, for the selected inputs, how many hold each sensor class; an entry matching none of
  // the three classes is counted nowhere.
  for ( int i=0, c=tempIndices.length ; i<c ; i++ ) {
        originalArrayIndex = tempIndices[i] * 2;
        ExtTempType extTemp = (ExtTempType) workingData[originalArrayIndex];

        if ( extTemp instanceof NullExtTemp ) { nSensorTypes[0]++; }

        if ( extTemp instanceof AirExtTemp ) { nSensorTypes[1]++; }

        if ( extTemp instanceof MaterialExtTemp ) { nSensorTypes[2]++; }
        }

  // A button is chosen only when every selected input has the same type, e.g. two Air inputs give
  // n=2 and count 2, while one Air and one Material give counts 0,1,1 and the hidden button.
  if ( n == nSensorTypes[0] ) {
        sensorNoneRadio.setSelected( true );
        buttonSelected = true;
        }

  if ( n == nSensorTypes[1] ) {
        sensorAirRadio.setSelected( true );
        buttonSelected = true;
        }

  if ( n == nSensorTypes[2] ) {
        sensorMaterialRadio.setSelected( true );
        buttonSelected = true;
        }

  if ( !buttonSelected ) noSensorSelected.setSelected( true );
  enableAlarmEntryFromButtons();
  }

/**
 * Mirrors only the alarm type; the set point and deviation texts keep whatever they last held.
 */
private void updateAlarmDisplay ( int[] tempIndices ) {

    //
    // update the display according to the stored alarm
    // configuration
    //

  int n = tempIndices.length;
  int originalArrayIndex;
  // Count slots: 0 NullAlarm, 1 DeviationAlarm, 2 HighAlarm, 3 LowAlarm; the else-if chain counts
  // each alarm at most once, by the first class it matches.
  int[] nAlarmTypes = new int[] { 0, 0, 0, 0 };
  boolean buttonSelected = false;

  for ( int i=0, c=tempIndices.length ; i<c ; i++) {
        originalArrayIndex = tempIndices[i] * 2 + 1;
        AlarmType alm = (AlarmType) workingData[originalArrayIndex];
        if ( alm instanceof DeviationAlarm ) { nAlarmTypes[1]++; }
        else if ( alm instanceof HighAlarm )  { nAlarmTypes[2]++; }
        else if ( alm instanceof LowAlarm ) { nAlarmTypes[3]++; }
        else if ( alm instanceof NullAlarm ) { nAlarmTypes[0]++; }
        }

  if ( n == nAlarmTypes[0] ) {
        alarmDisable.setSelected( true );
        buttonSelected = true;
        }

  if ( n == nAlarmTypes[1] ) {
        alarmDeviation.setSelected( true );
        buttonSelected = true;
        }

  if ( n == nAlarmTypes[2] ) {
        alarmHigh.setSelected( true );
        buttonSelected = true;
        }

  if ( n == nAlarmTypes[3] ) {
        alarmLow.setSelected( true );
        buttonSelected = true;
        }

  // A null slot or an unlisted alarm class leaves the counts short of n, which also ends here in
  // the mixed state.
  if ( !buttonSelected ) noAlarmSelected.setSelected( true );

  enableAlarmEntryFromButtons();
  }


/**
 * Called on every selection change; with nothing selected all editing controls are disabled.
 */
private void updateDisplay() {

    //
    // Update the button states on the right according to the stored
    // input configuration.
    //

  int[] selection = tempInputList.getSelectedIndices();
  if ( selection.length > 0 ) {
        sensorNoneRadio.setEnabled( true );
        sensorAirRadio.setEnabled( true );
        sensorMaterialRadio.setEnabled( true );
        alarmDisable.setEnabled( true );
        alarmDeviation.setEnabled( true );
        alarmHigh.setEnabled( true );
        alarmLow.setEnabled( true );
        // Both text fields are enabled provisionally; the update calls below end in
        // enableAlarmEntryFromButtons, which narrows them to the chosen alarm.
        setPointText.setEnabled( true );
        deviationText.setEnabled( true );
        // Alarm first, then sensor; both finish by recomputing the text field states, so the order
        // does not change the result.
        updateAlarmDisplay( selection );
        updateSensorDisplay( selection );
        }
  else {
        sensorNoneRadio.setEnabled( false );
        sensorAirRadio.setEnabled( false );
        sensorMaterialRadio.setEnabled( false );
        alarmDisable.setEnabled( false );
        alarmDeviation.setEnabled( false );
        alarmHigh.setEnabled( false );
        alarmLow.setEnabled( false );
        setPointText.setEnabled( false );
        deviationText.setEnabled( false );
        }
  }

final void tempInputList_valueChanged( ListSelectionEvent e ) {

    //
    // Change the editing controls according to the new selection
    //

  updateDisplay();
  }

/**
 * Returns false after showing an error when a needed number does not parse; inputs handled earlier
 * in the selection keep the values already written.
 */
private boolean updateData() {

    //
    // Get the data entered to the dialog and add it to the working data array.
    // Do not fetch any invalid information from the dialog, e.g. an alarm
    // set point without the correct alarm type being selected.
    //

  int[] selection = tempInputList.getSelectedIndices();
  int count = selection.length;

  if ( count > 0 ) {
    int tempIndex, alarmIndex;
    for ( int i=0 ; i<count ; i++ ) {

        // Maps a list index to its pair of slots in workingData, as described at the field.
        tempIndex = selection[i] * 2;
        alarmIndex = tempIndex + 1;

        // With mixed sensor types and no button chosen, each input keeps its own stored sensor.
        if ( !noSensorSelected.isSelected() ) {

          ExtTempType et;

          // A fresh sensor object is created for each selected input, so inputs never share one
          // instance.
          if ( sensorAirRadio.isSelected() )  et = new AirExtTemp();
          else if ( sensorMaterialRadio.isSelected() )  et =  new MaterialExtTemp();
          else et = new NullExtTemp();

          workingData[tempIndex] = et;
          }
        // Same rule for alarms: the hidden button means the existing alarms are kept as they are.
        if ( !noAlarmSelected.isSelected() ) {
          if ( alarmDisable.isSelected() ) workingData[alarmIndex] = new NullAlarm();
          if ( alarmDeviation.isSelected() ) {
            // Deviation needs both fields; a parse failure in either aborts before this input's
            // alarm is replaced.
            double setPoint = 0.0, deviation = 0.0;
            String[] alarmSettings = new String[] { setPointText.getText().trim(),
                                                deviationText.getText().trim() };
            try {
                setPoint = TrackerPad.form.parse( alarmSettings[0] ).doubleValue();
                deviation = TrackerPad.form.parse( alarmSettings[1] ).doubleValue();
                }
            catch ( ParseException pe ) {
                JOptionPane.showMessageDialog( this, TrackerPad.res.getString( "Enter_Number" ),
                                                TrackerPad.res.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
                return false;
                }
            workingData[alarmIndex] = new DeviationAlarm( setPoint, deviation );
          }
          // High and Low alarms read only the set point field; the deviation text is ignored.
          if ( alarmHigh.isSelected() ) {
            String data = "";
            double setPoint = 0.0;
            data = setPointText.getText().trim();
            try {
                setPoint = TrackerPad.form.parse(data).doubleValue();
                }
            catch ( ParseException pe ) {
                JOptionPane.showMessageDialog( this, TrackerPad.res.getString( "Enter_Number" ),
                                                TrackerPad.res.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
                return false;
                }
            workingData[alarmIndex] = new HighAlarm( setPoint );
          }

          if ( alarmLow.isSelected() ) {
            String data = "";
            double setPoint = 0.0;
            data = setPointText.getText().trim();
            try {
                setPoint = TrackerPad.form.parse(data).doubleValue();
                }
            catch ( ParseException pe ) {
                JOptionPane.showMessageDialog( this, TrackerPad.res.getString( "Enter_Number" ),
                                                TrackerPad.res.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
                return false;
                }
            workingData[alarmIndex] = new LowAlarm( setPoint );
          }
        }
       }
  }

  return true;
}

/**
 * Stores the new alarm choice for all selected inputs at once, then updates which text fields are
 * editable; the false result of updateData is not acted on here, so the radio stays selected after
 * an error.
 */
void alarmDisable_actionPerformed ( ActionEvent e ) {

  updateData();
  enableAlarmEntryFromButtons();
}

void alarmDeviation_actionPerformed ( ActionEvent e ) {

  updateData();
  enableAlarmEntryFromButtons();
}

void alarmHigh_actionPerformed ( ActionEvent e ) {

  updateData();
  enableAlarmEntryFromButtons();
}

void alarmLow_actionPerformed ( ActionEvent e ) {

  updateData();
  enableAlarmEntryFromButtons();
}

/**
 * A sensor click also rewrites the alarm of each selected input from the current alarm buttons and
 * fields, since updateData handles both slots.
 */
void sensorNoneRadio_actionPerformed ( ActionEvent e ) { updateData(); }

void sensorAirRadio_actionPerformed ( ActionEvent e ) { updateData(); }

void sensorMaterialRadio_actionPerformed ( ActionEvent e ) { updateData(); }

/**
 * Entries already written into the caller's array stay as they are; only this dialog's reference
 * is cleared, which getData reports as null.
 */
void cancelButton_actionPerformed ( ActionEvent e ) {

  workingData = null;
  this.dispose();
}

// The fields typed since the last click are read first; a bad number keeps the dialog open.
void okButton_actionPerformed ( ActionEvent e ) { if ( updateData() ) this.dispose(); }

/**
 * Returns the same array passed to the constructor after OK, or null after Cancel.
 */
public Object[] getData() { return workingData; }
}
