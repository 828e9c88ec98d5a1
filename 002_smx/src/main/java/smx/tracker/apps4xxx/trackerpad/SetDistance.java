/*
 * Asks for the distance to give the interferometer at the current point, offering the current
 * distance first. OK parses the text, converts it to internal units and sends SET_DISTANCE through
 * the pad thread, which releases exclusive access at the end. The dialog closes only if the reply
 * carries no error.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.utility.UnitsConversion;

/**
 * Parameter dialog that sets the interferometer's distance at the current point.
 */

public class SetDistance extends PadDialog{

  TrackerPadThread padThread;
  UnitsConversion lengthUnits;

  JPanel distPanel = new JPanel();
  JLabel distLabel = new JLabel();
  JTextField distText = new JTextField();
  JLabel distUnit = new JLabel();

  //
  // Constructor: reply holds the current Dist.Output (micrometres), which is offered first.
  //

public SetDistance( Frame frame, String title, TrackerPadThread padThread, Object[] reply,
                    UnitsConversion lengthUnits, boolean modal ) {

    super( frame, title, modal );
    this.padThread = padThread;
    // Both fields are set before jbInit, which takes the unit label from lengthUnits.
    this.lengthUnits = lengthUnits;
    try {

        jbInit();
        // The value is converted from micrometres to m, e.g. 1234567 becomes 1.234567 m, and then
        // shown in display units.
        distText.setText( lengthUnits.convertToDisplayStr( ((Double) reply[0]).doubleValue() / 1000000 ) );
        showOver( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    distLabel.setText(TrackerPad.res.getString("Dist"));
    distUnit.setText(lengthUnits.displayName());
    distText.setColumns(12);
    distPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    distPanel.add(distLabel, null);
    distPanel.add(distText, null);
    distPanel.add(distUnit, null);
    addFieldsAndButtons(distPanel, "OK");
  }

void okButton_actionPerformed ( ActionEvent e ) {

  Double dist = DriveOptUtil.parseNumber( this, distText.getText() );
  // Bad text leaves the dialog open and sends nothing.
  if ( dist == null ) return;
  sendAndClose( padThread, new Object[] { new Integer( TrackerPadThread.SET_DISTANCE ),
                                          new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ),
                                          new Double( lengthUnits.convertFrom( dist.doubleValue() ) ) } );
}
}
