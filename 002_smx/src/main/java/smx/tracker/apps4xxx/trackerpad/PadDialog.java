/*
 * Gives the pad's parameter dialogs a shared layout: a fields component above OK and Cancel
 * buttons. A subclass builds its fields, calls addFieldsAndButtons once, fills in its values and
 * then calls showOver, which blocks for a modal dialog. OK runs the subclass's
 * okButton_actionPerformed, which decides whether to close. Cancel disposes the dialog at once.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * What the pad's parameter dialogs share: their fields above an OK and a Cancel button. Cancel
 * only closes the dialog; OK calls okButton_actionPerformed.
 */

abstract class PadDialog extends JDialog{

  JPanel panel1 = new JPanel();
  JPanel buttonPanel = new JPanel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();

PadDialog( Frame frame, String title, boolean modal ) { super( frame, title, modal ); }

  /**
   * Lays out the fields above the buttons; okKey is the bundle key of the OK button's text.
   */
  void addFieldsAndButtons( Component fields, String okKey ) {
    // Each call adds another pair of listeners, so this is called once per dialog.
    okButton.setText(TrackerPad.res.getString(okKey));
    cancelButton.setText(TrackerPad.res.getString("Cancel"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { okButton_actionPerformed(e); }
    });
    cancelButton.addActionListener(new ActionListener() {
      // Cancel leaves the subclass's result fields at their initial values.
      public void actionPerformed(ActionEvent e) { dispose(); }
    });
    panel1.setLayout(new BorderLayout());
    this.getContentPane().add(panel1);
    panel1.add(fields, BorderLayout.CENTER);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    // Pressing Enter in a text field presses OK.
    getRootPane().setDefaultButton(okButton);
  }

  /**
   * Sizes the dialog and shows it over the frame. When modal, this blocks until the dialog is
   * disposed, so the caller reads the result once the constructor returns.
   */
  void showOver( Frame frame ) {
    // pack sizes the dialog to the fields and buttons added so far, so it must run after the
    // layout is complete.
    pack();
    setLocationRelativeTo( frame );
    this.setVisible( true );
  }

  /**
   * Sends a command through the pad thread and waits for it. An error is shown and keeps the
   * dialog open; otherwise the dialog closes.
   */
  void sendAndClose( TrackerPadThread padThread, Object[] command ) {
    Object[] reply = DriveOptUtil.transaction( padThread, command );
    // The error is shown over this dialog, not over the frame.
    if ( reply[0] != null ) DriveOptUtil.showError( this, reply[0] );
    else this.dispose();
  }

  abstract void okButton_actionPerformed( ActionEvent e );
}
