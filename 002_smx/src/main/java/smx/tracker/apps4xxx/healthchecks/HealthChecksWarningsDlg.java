/*
 * One instance is reused per run: setLimitations loads the text and resets the answer, then
 * isLimitationAccepted shows the dialog and reads the answer once the show returns. The buttons
 * only hide the dialog, so it can be shown again.
 */
package smx.tracker.apps4xxx.healthchecks;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the limitations left by the non-critical failures of a run and lets the user accept or
 * refuse them. Built once and kept hidden; isLimitationAccepted shows it.
 */
public class HealthChecksWarningsDlg extends JDialog {

  private JTextArea limitationsText = new JTextArea(6, 40);
  private JButton ctrlAccept = new JButton(HealthChecks.res.getString("Accept"));
  private JButton ctrlRefuse = new JButton(HealthChecks.res.getString("Refuse"));
  /**
   * Set only by Accept and cleared by setLimitations, so a close by the window's button leaves it
   * false.
   */
  private boolean accepted;

  public HealthChecksWarningsDlg(Frame owner, String title, boolean modal)
  {
    super(owner, title, modal);
    limitationsText.setEditable(false);
    ctrlAccept.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        accepted = true;
        // Hidden, not disposed, so the same dialog and text area serve the next run.
        setVisible(false);
      }
    });
    ctrlRefuse.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ctrlAccept);
    buttons.add(ctrlRefuse);
    getContentPane().add(new JScrollPane(limitationsText), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Takes the text to show and clears the previous answer.
   */
  public void setLimitations(String text)
  {
    limitationsText.setText(text);
    accepted = false;
  }

  /**
   * Shows the dialog; true when the user accepted, false when refused or closed.
   */
  public boolean isLimitationAccepted()
  {
    // The answer is read right after setVisible, which relies on the dialog being modal:
    // setVisible then returns only after a button or the window's close hides it.
    setVisible(true);
    return accepted;
  }
}
