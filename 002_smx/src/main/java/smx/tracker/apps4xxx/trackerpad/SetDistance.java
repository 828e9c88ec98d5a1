package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.utility.UnitsConversion;

/**
 * Parameter dialog that sets the interferometer's distance at the current point.
 */

public class SetDistance extends JDialog{

  TrackerPadThread padThread;
  UnitsConversion lengthUnits;

  JPanel panel1 = new JPanel();
  JPanel distPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JLabel distLabel = new JLabel();
  JTextField distText = new JTextField();
  JLabel distUnit = new JLabel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();

  //
  // Constructor: reply holds the current Dist.Output (micrometres), which is offered first.
  //

public SetDistance( Frame frame, String title, TrackerPadThread padThread, Object[] reply,
                    UnitsConversion lengthUnits, boolean modal ) {

    super( frame, title, modal );
    this.padThread = padThread;
    this.lengthUnits = lengthUnits;
    try {

        jbInit();
        distText.setText( lengthUnits.convertToDisplayStr( ((Double) reply[0]).doubleValue() / 1000000 ) );
        pack();
        setLocationRelativeTo( frame );
        // When modal, this blocks until OK or Cancel disposes the dialog.
        this.setVisible( true );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    distLabel.setText(TrackerPad.res.getString("Dist"));
    distUnit.setText(lengthUnits.displayName());
    okButton.setText(TrackerPad.res.getString("OK"));
    cancelButton.setText(TrackerPad.res.getString("Cancel"));
    distText.setColumns(12);
    distPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { okButton_actionPerformed(e); }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { dispose(); }
    });
    panel1.setLayout(new BorderLayout());
    this.getContentPane().add(panel1);
    panel1.add(distPanel, BorderLayout.CENTER);
    distPanel.add(distLabel, null);
    distPanel.add(distText, null);
    distPanel.add(distUnit, null);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    getRootPane().setDefaultButton(okButton);
  }

void okButton_actionPerformed ( ActionEvent e ) {

  Double dist = DriveOptUtil.parseNumber( this, distText.getText() );
  if ( dist == null ) return;
  Object[] reply = DriveOptUtil.transaction( padThread, new Object[] { new Integer( 27 ), new Integer( 1 ),
                                             new Double( lengthUnits.convertFrom( dist.doubleValue() ) ) } );
  if ( reply[0] != null ) {
        DriveOptUtil.showError( this, reply[0] );
        return;
        }
  this.dispose();
}
}
