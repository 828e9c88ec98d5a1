package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import smx.tracker.apps4xxx.utility.tools.XTime;

/**
 * Shows the tracker's clock beside the PC's, and sets the tracker's clock to the PC's time.
 */

public class setTime extends JDialog{

  TrackerPadThread padThread;

  JPanel panel1 = new JPanel();
  JPanel timePanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JLabel trackerLabel = new JLabel();
  JLabel trackerTime = new JLabel();
  JLabel pcLabel = new JLabel();
  JLabel pcTime = new JLabel();
  JButton setButton = new JButton();
  JButton cancelButton = new JButton();

  //
  // Constructor: reply holds the tracker's time stamp (s since 1970 UTC), or is null when it could
  // not be read.
  //

public setTime( Frame frame, String title, Object[] reply, TrackerPadThread padThread, boolean modal ) {

    super( frame, title, modal );
    this.padThread = padThread;
    try {

        jbInit();
        if ( reply != null ) trackerTime.setText( format( ((Double) reply[0]).doubleValue() ) );
        pcTime.setText( format( System.currentTimeMillis() / 1000.0 ) );
        pack();
        setLocationRelativeTo( frame );
        // When modal, this blocks until Set or Cancel disposes the dialog.
        this.setVisible( true );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    trackerLabel.setText(TrackerPad.res.getString("Tracker_Time"));
    pcLabel.setText(TrackerPad.res.getString("PC_Time"));
    setButton.setText(TrackerPad.res.getString("Set_Time"));
    cancelButton.setText(TrackerPad.res.getString("Cancel"));
    timePanel.setLayout(new GridLayout(2, 2, 10, 6));
    timePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { setButton_actionPerformed(e); }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { dispose(); }
    });
    panel1.setLayout(new BorderLayout());
    this.getContentPane().add(panel1);
    panel1.add(timePanel, BorderLayout.CENTER);
    timePanel.add(trackerLabel, null);
    timePanel.add(trackerTime, null);
    timePanel.add(pcLabel, null);
    timePanel.add(pcTime, null);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(setButton, null);
    buttonPanel.add(cancelButton, null);
  }

private static String format( double time ) { return XTime.getDate( time ) + " " + XTime.getTime( time ); }

void setButton_actionPerformed ( ActionEvent e ) {

  // The controller's clock command takes whole seconds since 1970-01-01 00:00 UTC.
  Object[] reply = DriveOptUtil.transaction( padThread, new Object[] { new Integer( 20 ), new Integer( 1 ),
                                             "settime " + System.currentTimeMillis() / 1000 } );
  if ( reply[0] != null ) {
        DriveOptUtil.showError( this, reply[0] );
        return;
        }
  this.dispose();
}
}
