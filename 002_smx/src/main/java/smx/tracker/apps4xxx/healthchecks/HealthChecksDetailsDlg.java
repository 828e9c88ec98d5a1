/*
 * The constructor fills a read-only scrolling text area and an editable file-name field, then
 * shows the dialog. Close disposes it. When modal, the caller gets control back only after that,
 * and then reads the chosen name through extractOutputFileName.
 */
package smx.tracker.apps4xxx.healthchecks;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Shows the details of the last run and the details file name, which the user may change for
 * the next automatic save. Modal; the constructor shows it.
 */
public class HealthChecksDetailsDlg extends JDialog {

  private JTextArea detailsText = new JTextArea(20, 60);
  private JTextField fileNameField = new JTextField(30);
  private JButton ctrlClose = new JButton(HealthChecks.res.getString("Close"));
  /**
   * The name passed in, kept as the fallback for an empty field.
   */
  private String outputFileName;

  public HealthChecksDetailsDlg(Frame owner, String details, String title, String outputFileName,
                                boolean modal)
  {
    super(owner, title, modal);
    this.outputFileName = outputFileName;
    detailsText.setText(details);
    // Caret at the start so the scroll pane opens at the first line of the details rather than at
    // the end of the text.
    detailsText.setCaretPosition(0);
    detailsText.setEditable(false);
    fileNameField.setText(outputFileName);
    ctrlClose.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    JPanel bottom = new JPanel(new FlowLayout());
    bottom.add(new JLabel(HealthChecks.res.getString("Details_file")));
    bottom.add(fileNameField);
    bottom.add(ctrlClose);
    getContentPane().add(new JScrollPane(detailsText), BorderLayout.CENTER);
    getContentPane().add(bottom, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
    // When modal, this blocks until Close or the window's close button ends the dialog.
    setVisible(true);
  }

  /**
   * The file name in the field, or the one given when the field is empty; never null.
   */
  public String extractOutputFileName()
  {
    // Trimmed, so a field of only spaces also falls back to the given name.
    String name = fileNameField.getText().trim();
    return name.length() == 0 ? outputFileName : name;
  }
}
