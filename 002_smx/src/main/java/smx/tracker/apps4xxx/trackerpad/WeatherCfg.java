/*
 * Edits the tracker's weather inputs. The constructor fills the fields from a five-entry reply
 * array, converting pressure and temperature into display units and humidity from a fraction into
 * percent. OK parses the three fields, converts them back and writes five tags in one
 * WRITE_ONE_TIME_DATA transaction through the pad thread. Cancel sends a NOP transaction instead.
 * Both paths carry CLEAR_EXCLUSIVE_ACCESS_AT_END, and the same UnitsConversion objects convert the
 * values on load and again on OK.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned8;
import smx.utility.UnitsConversion;

/**
 * Parameter dialog for the weather: the manual pressure, humidity and air temperature, and whether
 * the tracker takes pressure and temperature from its sensors or from the manual values. The
 * caller shows it.
 */

public class WeatherCfg extends PadDialog{

  /**
   * Input selector values: 0 takes the sensor, 1 the manual value.
   */
  static final short SENSOR = 0, MANUAL = 1;

  /**
   * Carries the transaction that ends the dialog, from OK or from Cancel.
   */
  TrackerPadThread padThread;
  /**
   * Pressure conversion: convertToDisplayStr fills the field and displayName the unit label, and
   * convertFrom turns the typed number back before it is written.
   */
  UnitsConversion pressureUnits;
  UnitsConversion temperatureUnits;

  JPanel weatherPanel = new JPanel();
  JLabel pressureLabel = new JLabel();
  JTextField pressureText = new JTextField();
  JLabel pressureUnit = new JLabel();
  JCheckBox pressureManual = new JCheckBox();
  JLabel humidityLabel = new JLabel();
  JTextField humidityText = new JTextField();
  JLabel humidityUnit = new JLabel();
  JLabel temperatureLabel = new JLabel();
  JTextField temperatureText = new JTextField();
  JLabel temperatureUnit = new JLabel();
  JCheckBox temperatureManual = new JCheckBox();

  //
  // Constructor: reply holds air_pressure.manual_input, air_pressure.input_selector,
  // humidity.manual_input (0..1), ambient_temp.manual_input and ambient_temp.input_selector.
  //

public WeatherCfg( Frame frame, String title, Object[] reply, TrackerPadThread padThread,
                   UnitsConversion pressureUnits, UnitsConversion temperatureUnits, boolean modal ) {

    super( frame, title, modal );
    this.padThread = padThread;
    this.pressureUnits = pressureUnits;
    this.temperatureUnits = temperatureUnits;
    try {

        // jbInit reads pressureUnits and temperatureUnits for the unit labels, so both must be
        // assigned before it runs.
        jbInit();
        // The reply must hold Double, Short, Double, Double, Short in this order. Another type
        // throws ClassCastException, which the catch below only prints, leaving the later fields
        // empty and the dialog unpacked.
        pressureText.setText( pressureUnits.convertToDisplayStr( ((Double) reply[0]).doubleValue() ) );
        pressureManual.setSelected( ((Short) reply[1]).shortValue() == MANUAL );
        // Humidity arrives as a fraction and is shown in percent: 0.45 becomes 45, formatted by
        // TrackerPad.form.
        humidityText.setText( TrackerPad.form.format( ((Double) reply[2]).doubleValue() * 100 ) );
        temperatureText.setText( temperatureUnits.convertToDisplayStr( ((Double) reply[3]).doubleValue() ) );
        temperatureManual.setSelected( ((Short) reply[4]).shortValue() == MANUAL );
        pack();
        setLocationRelativeTo( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    pressureLabel.setText(TrackerPad.res.getString("Pressure"));
    humidityLabel.setText(TrackerPad.res.getString("Humidity"));
    temperatureLabel.setText(TrackerPad.res.getString("Temperature"));
    pressureUnit.setText(pressureUnits.displayName());
    humidityUnit.setText("%");
    temperatureUnit.setText(temperatureUnits.displayName());
    pressureManual.setText(TrackerPad.res.getString("Use_Manual_Value"));
    temperatureManual.setText(TrackerPad.res.getString("Use_Manual_Value"));
    // Three rows of four cells, filled row by row in the order of the adds below.
    weatherPanel.setLayout(new GridLayout(3, 4, 6, 6));
    weatherPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    weatherPanel.add(pressureLabel, null);
    weatherPanel.add(pressureText, null);
    weatherPanel.add(pressureUnit, null);
    weatherPanel.add(pressureManual, null);
    weatherPanel.add(humidityLabel, null);
    weatherPanel.add(humidityText, null);
    weatherPanel.add(humidityUnit, null);
    // Humidity has no selector, so an empty label fills its fourth cell and keeps temperature on
    // the third row.
    weatherPanel.add(new JLabel(), null);
    weatherPanel.add(temperatureLabel, null);
    weatherPanel.add(temperatureText, null);
    weatherPanel.add(temperatureUnit, null);
    weatherPanel.add(temperatureManual, null);
    addFieldsAndButtons(weatherPanel, "OK");
    // Cancel ends with the no-op transaction, as the other pad dialogs do, so that the tracker
    // held since the read before the dialog is released.
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DriveOptUtil.transaction( padThread, new Object[] { new Integer( TrackerPadThread.NOP ),
                                                            new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ) } );
      }
    });
  }

void okButton_actionPerformed ( ActionEvent e ) {

  // Every field must hold a number before anything is written.
  Double pressure = DriveOptUtil.parseNumber( this, pressureText.getText() );
  // A null from parseNumber leaves the dialog open and writes nothing, so the tracker never
  // receives part of the set.
  if ( pressure == null ) return;
  Double humidity = DriveOptUtil.parseNumber( this, humidityText.getText() );
  if ( humidity == null ) return;
  Double temperature = DriveOptUtil.parseNumber( this, temperatureText.getText() );
  if ( temperature == null ) return;

  // Tags and values are parallel: value i is written to tag i. The selectors are unsigned 8-bit
  // tags, given as Short values.
  DataTag[] tags = new DataTag[] { new DataTagDouble( "air_pressure.manual_input" ),
                                   new DataTagUnsigned8( "air_pressure.input_selector" ),
                                   new DataTagDouble( "humidity.manual_input" ),
                                   new DataTagDouble( "ambient_temp.manual_input" ),
                                   new DataTagUnsigned8( "ambient_temp.input_selector" ) };
  Object[] values = new Object[] { new Double( pressureUnits.convertFrom( pressure.doubleValue() ) ),
                                   new Short( pressureManual.isSelected() ? MANUAL : SENSOR ),
                                   new Double( humidity.doubleValue() / 100 ),
                                   new Double( temperatureUnits.convertFrom( temperature.doubleValue() ) ),
                                   new Short( temperatureManual.isSelected() ? MANUAL : SENSOR ) };
  sendAndClose( padThread, new Object[] { new Integer( TrackerPadThread.WRITE_ONE_TIME_DATA ),
                                          new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ), tags, values } );
}
}
