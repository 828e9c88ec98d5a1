/*
 * Shows the tracker time from the reply beside the PC time, both read once at construction and
 * formatted by XTime as a date and a time. Set Time sends a settime command holding the PC clock
 * as read at the click. The command travels as a WRITE_TIME_STAMP transaction with
 * CLEAR_EXCLUSIVE_ACCESS_AT_END through the pad thread.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import smx.tracker.apps4xxx.utility.tools.XTime;

/**
 * Shows the tracker's clock beside the PC's, and sets the tracker's clock to the PC's time.
 */

public class setTime extends PadDialog{

  TrackerPadThread padThread;

  JPanel timePanel = new JPanel();
  JLabel trackerLabel = new JLabel();
  JLabel trackerTime = new JLabel();
  JLabel pcLabel = new JLabel();
  JLabel pcTime = new JLabel();

  //
  // Constructor: reply holds the tracker's time stamp (s since 1970 UTC), or is null when it could
  // not be read.
  //

public setTime( Frame frame, String title, Object[] reply, TrackerPadThread padThread, boolean modal ) {

    super( frame, title, modal );
    this.padThread = padThread;
    try {

        jbInit();
        // With a null reply the tracker time label stays blank.
        if ( reply != null ) trackerTime.setText( format( ((Double) reply[0]).doubleValue() ) );
        // Read once, so the PC label does not advance while the dialog is open and may lag the
        // value sent on OK.
        pcTime.setText( format( System.currentTimeMillis() / 1000.0 ) );
        showOver( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    trackerLabel.setText(TrackerPad.res.getString("Tracker_Time"));
    pcLabel.setText(TrackerPad.res.getString("PC_Time"));
    timePanel.setLayout(new GridLayout(2, 2, 10, 6));
    timePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    timePanel.add(trackerLabel, null);
    timePanel.add(trackerTime, null);
    timePanel.add(pcLabel, null);
    timePanel.add(pcTime, null);
    addFieldsAndButtons(timePanel, "Set_Time");
  }

private static String format( double time ) { return XTime.getDate( time ) + " " + XTime.getTime( time ); }

/**
 * Integer division drops the milliseconds: 12345678 ms gives settime 12345.
 */
void okButton_actionPerformed ( ActionEvent e ) {

  // The controller's clock command takes whole seconds since 1970-01-01 00:00 UTC.
  sendAndClose( padThread, new Object[] { new Integer( TrackerPadThread.WRITE_TIME_STAMP ),
                                          new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ),
                                          "settime " + System.currentTimeMillis() / 1000 } );
}
}
