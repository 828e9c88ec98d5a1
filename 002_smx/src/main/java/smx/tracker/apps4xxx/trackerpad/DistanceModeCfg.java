/*
 * Lets the user choose between interferometer-only and interferometer-set-by-ADM and enter an ADM
 * measure time. The constructor builds the fields, preselects the tracker's current mode, fills in
 * the time text and shows the dialog. When modal, it returns only after OK or Cancel, so the
 * caller then reads getMode and getADMMeasTime. OK parses the time, builds a new mode object for
 * the selected radio button and disposes the dialog. Cancel leaves both results at their defaults.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import smx.tracker.DistanceMode;
import smx.tracker.InterferometerOnly;
import smx.tracker.InterferometerSetByADM;

/**
 * Parameter dialog for the distance measure mode and the ADM measurement time (s).
 */

public class DistanceModeCfg extends PadDialog{

  /**
   * This stays null until OK, and only okButton_actionPerformed writes it.
   */
  DistanceMode mode = null;
  /**
   * The time is in seconds, and it stays 0.0 when OK is pressed with an empty field.
   */
  double admMeasTime = 0.0;

  JPanel fieldsPanel = new JPanel();
  JPanel modePanel = new JPanel();
  JPanel timePanel = new JPanel();
  JRadioButton ifmOnlyRadio = new JRadioButton();
  JRadioButton ifmSetByADMRadio = new JRadioButton();
  ButtonGroup modeButtonGroup = new ButtonGroup();
  JLabel timeLabel = new JLabel();
  JTextField timeText = new JTextField();
  JLabel timeUnit = new JLabel();

  //
  // Constructor: current is the tracker's mode, admMeasTime its ADM time in whole seconds.
  //

public DistanceModeCfg( Frame frame, String title, boolean modal, DistanceMode current, String admMeasTime ) {

    super( frame, title, modal );
    try {

        jbInit();
        ifmOnlyRadio.setSelected( current instanceof InterferometerOnly );
        // A mode of any other class, or null, leaves both buttons unselected.
        ifmSetByADMRadio.setSelected( current instanceof InterferometerSetByADM );
        // The admMeasTime parameter shadows the field, so this fills the text box and leaves the
        // result at 0.0.
        timeText.setText( admMeasTime );
        // This must come after the fields are filled, because a modal dialog blocks here until it
        // is closed.
        showOver( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    modePanel.setBorder(BorderFactory.createTitledBorder(TrackerPad.res.getString("Distance_Measure_Mode")));
    ifmOnlyRadio.setText(TrackerPad.res.getString("Interferometer_Only"));
    ifmSetByADMRadio.setText(TrackerPad.res.getString("Interferometer_Set_By_ADM"));
    timeLabel.setText(TrackerPad.res.getString("ADM_Meas_Time"));
    timeUnit.setText(TrackerPad.res.getString("Seconds"));
    timeText.setColumns(6);
    fieldsPanel.setLayout(new BorderLayout());
    modePanel.setLayout(new GridLayout(2, 1));
    fieldsPanel.add(modePanel, BorderLayout.NORTH);
    modePanel.add(ifmOnlyRadio, null);
    modePanel.add(ifmSetByADMRadio, null);
    fieldsPanel.add(timePanel, BorderLayout.CENTER);
    timePanel.add(timeLabel, null);
    timePanel.add(timeText, null);
    timePanel.add(timeUnit, null);
    modeButtonGroup.add( ifmOnlyRadio );
    modeButtonGroup.add( ifmSetByADMRadio );
    addFieldsAndButtons(fieldsPanel, "OK");
  }

void okButton_actionPerformed ( ActionEvent e ) {

  // An empty time field means no new time; any other text must be a number.
  if ( timeText.getText().trim().length() > 0 ) {
        // parseNumber shows its own message on bad text; e.g. "15s" holds a letter and is
        // rejected. Returning here keeps the dialog open with nothing set.
        Double time = DriveOptUtil.parseNumber( this, timeText.getText() );
        if ( time == null ) return;
        admMeasTime = time.doubleValue();
        }
  if ( ifmOnlyRadio.isSelected() ) mode = new InterferometerOnly();
  if ( ifmSetByADMRadio.isSelected() ) mode = new InterferometerSetByADM();
  this.dispose();
}

/**
 * @return the chosen mode, or null after cancel or when none is chosen.
 */
public DistanceMode getMode() { return mode; }

/**
 * @return the ADM measurement time in seconds, or 0.0 after cancel or when none is entered.
 */
public double getADMMeasTime() { return admMeasTime; }
}
