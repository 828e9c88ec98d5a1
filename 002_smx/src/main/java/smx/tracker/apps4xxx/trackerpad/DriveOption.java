package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.Tracker;
import smx.utility.UnitsConversion;

/**
 * Menu dialog that leads to visual, angular or manual drive. Each choice first changes tracker
 * state, closes this menu, opens the drive dialog and then sends commands to put the changed state
 * back.
 */
public class DriveOption extends JDialog
{
    /**
     * Constructor. Create a dialog for the drive options.
     * @param frame The frame which this dialog belongs to.
     * @param title The title of this dialog box.
     * @param padThread A TrackerPadThread to handle command/response.
     * @param trackingOn To note whether tracking is on.
     * @param backsightMode The back sight mode.
     * @param motorsOn To note whether motors are on.
     * @param lengthUnits The length units.
     * @param angularUnits The angular units.
     * @param trk An instance of Tracker.
     * @param modal To control whether this dialog is modal, true if this is a modal
     * dialog, false if this is a modeless dialog.
     */
    public DriveOption(Frame frame, String title, TrackerPadThread padThread,
        boolean trackingOn, boolean backsightMode, boolean motorsOn,
        UnitsConversion lengthUnits, UnitsConversion angularUnits, Tracker trk,
        boolean modal)
    {
        super(frame, title, modal);
        this.padThread = padThread;
        this.trackingOn = trackingOn;
        this.motorsOn = motorsOn;
        this.backsightMode = backsightMode;        
        this.frame = frame;
        this.angularUnits = angularUnits;
        this.lengthUnits = lengthUnits;
        this.trk = trk;

        // Exceptions from building the layout are only printed, so the dialog is still created,
        // possibly incomplete.
        try
        {
            jbInit();
            pack();
            setLocationRelativeTo(frame);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public DriveOption()
    {
        // Every reference argument is null. The drive actions dereference padThread, so an
        // instance built this way only shows its layout and can be cancelled.
        this(null, "", null, true, false, false, null, null, null, false);
    }

    /**
     * Build the GUI.
     */
    void jbInit() throws Exception
    {
        panel1.setLayout(gridBagLayout1);
        visualDrive.setText(TrackerPad.res.getString("Visual_Drive"));
        angularDrive.setText(TrackerPad.res.getString("Angular_Drive"));
        manualDrive.setText(TrackerPad.res.getString("Manual_Drive"));
        cancel.setText(TrackerPad.res.getString("Cancel"));
        visualDrive.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                visualDrive_actionPerformed(e);
            }
        });
        angularDrive.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                angularDrive_actionPerformed(e);
            }
        });
        manualDrive.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                manualDrive_actionPerformed(e);
            }
        });
        cancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel_actionPerformed(e);
            }
        });
        getContentPane().add(panel1);
        panel1.add(cancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(31, 44, 45, 61), 44, 0));
        panel1.add(visualDrive, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(42, 61, 0, 0), 8, 0));
        panel1.add(angularDrive, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(42, 44, 0, 61), 0, 0));
        panel1.add(manualDrive, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(31, 61, 45, 0), 2, 0));
    }

    /**
     * Open the visual drive dialog.
     */
    void visualDrive_actionPerformed(ActionEvent e)
    {
        openVisualDrive();
    }

    /**
     * Every command is followed by receiveResponse so the next command is not sent before the
     * previous one has completed.
     */
    public void openVisualDrive()
    {
        // Turn off tracking.
        Object cmd[] = new Object[3];
        cmd[0] = new Integer(TrackerPadThread.TRACKING);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(false);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();

        // The menu is disposed before the drive dialog is opened, so the two are never shown
        // together.
        dispose();
        new VisualDrive(frame, TrackerPad.res.getString("Visual_DriveT"), true,
            backsightMode, lengthUnits, angularUnits, trk, padThread);
        
        // restore tracking.
        cmd = new Object[3];
        // Restores the tracking state captured when this menu was built, not the current one.
        cmd[0] = new Integer(TrackerPadThread.TRACKING);
        cmd[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(trackingOn);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();
    }

    /**
     * Open the angular drive dialog.
     */
    void angularDrive_actionPerformed(ActionEvent e)
    {
        openAngularDrive();
    }

    /**
     * The response to the read command carries its values at response[2], in the same order as the
     * tags.
     */
    public void openAngularDrive()
    {
        // Read from tracker. Ask engine to send all encoder and
        // interferometer data.
        DataTag[] tags = new DataTag[6];
        tags[0] = new DataTagDouble("az_motor_in.output");
        tags[1] = new DataTagUnsigned16("az_motor_in.status");
        tags[2] = new DataTagDouble("el_motor_in.output");
        tags[3] = new DataTagUnsigned16("el_motor_in.status");
        tags[4] = new DataTagDouble("dist.output");
        tags[5] = new DataTagUnsigned16("dist.status");
        Object cmd[] = new Object[3];
        cmd[0] = new Integer(TrackerPadThread.READ_ONE_TIME_DATA);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = tags;        
        padThread.sendCommand(cmd);
        Object[] response = padThread.receiveResponse();
        // The indexes below are positional and depend on the tag order above: even indexes are
        // outputs, odd indexes are statuses.
        Object[] results = (Object[])response[2];
        
        // Check status codes.
        int azStatus = ((Integer)results[1]).intValue(); // status.
        int zeStatus = ((Integer)results[3]).intValue(); // status.
        // A distance status of 1 replaces the distance output with 5.0 before the results are
        // passed on.
        if (((Integer)results[5]).intValue() == 1)
        {
            results[4] = new Double(5);
        }
        
        // A status with bit value 2 set on either axis counts as an encoder error. In that case
        // only the message is shown.
        dispose();
        // Check for encoder errors.
        if (((azStatus & 2) == 0) && ((zeStatus & 2) == 0))
            new AngularDrive(frame, TrackerPad.res.getString("Angular_DriveT"),
                lengthUnits, angularUnits, padThread, results, trk, true);
        else // encoder error.
            JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Encoder_Error"),
                TrackerPad.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
        
        // restore interferometer.
        cmd = new Object[2];
        // This runs whether or not the angular drive dialog was opened.
        cmd[0] = new Integer(TrackerPadThread.NOP);
        cmd[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();
    }

    /**
     * Open the manual drive dialog.
     */
    void manualDrive_actionPerformed(ActionEvent e)
    {
        openManualDrive();
    }

    /**
     * The same three-slot array is reused for the next commands, and each slot is overwritten
     * before each send.
     */
    public void openManualDrive()
    {
        Object cmd[] = new Object[3];
        // Turn off motor response servo.
        cmd[0] = new Integer(TrackerPadThread.MOTORS);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(false);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();

        // Set tracking state.
        cmd[0] = new Integer(TrackerPadThread.TRACKING);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(true);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();
        
        // ManualDrive is built as modal and calls setVisible(true) in its constructor, so the
        // restore commands below run only after it closes.
        dispose();
        new ManualDrive(frame, TrackerPad.res.getString("Manual_DriveT"),
            lengthUnits, angularUnits, padThread, trk, true);

        // Puts the motors back to the state they had when this menu was built.
        cmd[0] = new Integer(TrackerPadThread.MOTORS);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(motorsOn);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();
        
        cmd[0] = new Integer(TrackerPadThread.TRACKING);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(trackingOn);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();

        // restore interferometer.
        cmd = new Object[2];
        // This command has two arguments, so it needs a new array instead of the three-slot one.
        cmd[0] = new Integer(TrackerPadThread.NOP);
        cmd[1] = new Integer(TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END);
        padThread.sendCommand(cmd);
        // Wait for command complete
        padThread.receiveResponse();
    }

    /**
     * Cancel this dialog.
     */
    void cancel_actionPerformed(ActionEvent e)
    {
        this.dispose();
    }

    private TrackerPadThread padThread = null;

    private boolean trackingOn = true;

    private boolean motorsOn = false;

    private boolean backsightMode = false;

    private Frame frame = null;

    private UnitsConversion angularUnits = null;

    private UnitsConversion lengthUnits = null;

    private Tracker trk = null;

    JPanel panel1 = new JPanel();

    JButton visualDrive = new JButton();

    JButton angularDrive = new JButton();

    JButton manualDrive = new JButton();

    JButton cancel = new JButton();

    GridBagLayout gridBagLayout1 = new GridBagLayout();
}
