/*
 * Shows a start-up check failure with OK, Cancel and, optionally, Ignore, and records which button
 * closed the dialog. The constructor makes the dialog visible itself. With modal true, it returns
 * only after the dialog is disposed, so the caller can read keyClicked at once.
 */
package smx.tracker.apps4xxx.startupchecks;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The dialog that tells the user of a failed start-up check and asks what to do. It shows itself
 * when it is built; keyClicked() then gives the choice: 0 take the corrective action (OK), 1 quit
 * (Cancel, or the window closed), 2 ignore the failure (offered only when twoChoicesOnly is false).
 */
public class StartupChecksFailure extends JDialog {

    /**
     * The default of 1 makes a window closed without any button read as quit. Because the field is
     * volatile, a thread other than the event thread sees the value the button wrote.
     */
    private volatile int key = 1;

    public StartupChecksFailure(Frame owner, String message, boolean twoChoicesOnly, boolean modal) {
        super(owner, StartupChecks.res.getString("Error"), modal);
        // Closing the window disposes the dialog without touching key.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(choice("OK", 0));
        buttons.add(choice("Cancel", 1));
        if(!twoChoicesOnly) buttons.add(choice("Ignore", 2));

        JLabel text = new JLabel(message);
        text.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /** @return the choice the dialog was closed with */
    public int keyClicked() {
        return key;
    }

    /**
     * Each button stores its value before calling dispose, so the choice is already set by the
     * time a modal constructor returns.
     */
    private JButton choice(String name, final int value) {
        JButton button = new JButton(StartupChecks.res.getString(name));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                key = value;
                dispose();
            }
        });
        return button;
    }
}
