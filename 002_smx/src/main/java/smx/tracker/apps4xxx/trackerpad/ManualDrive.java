package smx.tracker.apps4xxx.trackerpad;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.MeasureData;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.GlassComponent;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.utility.UnitsConversion;

/**
 * Shows live azimuth and zenith angles from a background measurement, and offers motor on/off and
 * target search. Button state, not the tracker, records whether the motors are on.
 */
public class ManualDrive extends JDialog
{
    /**
     * Constructor. Create the dialog, create the GUI.
     * @param frame The frame which this dialog belongs to.
     * @param title The title of this dialog.
     * @param lengthUnits The length units system.
     * @param angularUnits The angular units system.
     * @param padThread A TrackerPadThread to handle commands/responses.
     * @param trk An instance of Tracker.
     * @param modal To control whether this dialog is modal, true if this is a modal
     * dialog, false if this is a modeless dialog.
     */
    public ManualDrive(Frame frame, String title, UnitsConversion lengthUnits,
        UnitsConversion angularUnits, TrackerPadThread padThread, Tracker trk,
        boolean modal)
    {
        super(frame, title, modal);
        
        this.frame = frame;
        this.angularUnits = angularUnits;
        this.lengthUnits = lengthUnits;
        this.padThread = padThread;
        this.trk = trk;

        // setCursor and restoreCursor depend on this glass pane being installed.
        setGlassPane(new GlassComponent());
        
        try
        {
            jbInit();
            pack();
            setLocationRelativeTo(frame);
            // The background measurement starts before the dialog is shown, because a modal
            // setVisible blocks until the dialog is disposed. A failed start has disposed it already.
            startBkndMeasure(bkndListener);
            if (isDisplayable()) setVisible(true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public ManualDrive()
    {
        this(null, "", null, null, null, null, false);
    }

    /**
     * Build the GUI.
     */
    void jbInit() throws Exception
    {
        panel1.setLayout(gridBagLayout1);
        panel1.setPreferredSize(new Dimension(510, 320));
        jPanel2.setLayout(gridBagLayout3);
        // The initial state assumes the motors are off: only Turn Motors On is enabled, and Search
        // requires the motors to be on.
        motorsOff.setEnabled(false);
        motorsOff.setMaximumSize(new Dimension(119, 27));
        motorsOff.setMinimumSize(new Dimension(119, 27));
        motorsOff.setText(TrackerPad.res.getString("Turn_Motors_Off"));
        motorsOn.setText(TrackerPad.res.getString("Turn_Motors_On"));
        search.setText(TrackerPad.res.getString("Search"));
        close.setText(TrackerPad.res.getString("Close"));
        jLabel1.setText(TrackerPad.res.getString("Az"));
        jLabel2.setText(TrackerPad.res.getString("Ze"));
        azUnit.setText(TrackerPad.res.getString("Radians"));
        zeUnit.setText(TrackerPad.res.getString("Radians"));
        // Both motor buttons use the same mnemonic key.
        motorsOff.setMnemonic(TrackerPad.res.getString("Mnemonic_Key_M_For_Motors").charAt(0));
        motorsOff.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                motorsOff_actionPerformed(e);
            }
        });
        motorsOn.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                motorsOn_actionPerformed(e);
            }
        });
        motorsOn.setMnemonic(TrackerPad.res.getString("Mnemonic_Key_M_For_Motors").charAt(0));
        search.setEnabled(false);
        search.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                search_actionPerformed(e);
            }
        });
        search.setMnemonic(TrackerPad.res.getString("Mnemonic_Key_S_For_Search").charAt(0));
        close.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close_actionPerformed(e);
            }
        });
        jPanel1.setLayout(gridBagLayout2);
        // angularUnits is dereferenced below. With null units the exception is caught and printed
        // by the constructor.
        jLabel1.setFont(new Font("SansSerif", Font.BOLD, 36));
        jLabel2.setFont(new Font("SansSerif", Font.BOLD, 36));
        // Use a separate font for the degree symbol.
        if (angularUnits.displayName().equals(TrackerPad.res.getString("Angular_Degree_Symbol")))
        {
            azUnit.setFont(new Font("Dialog", Font.BOLD, 21));
            zeUnit.setFont(new Font("Dialog", Font.BOLD, 21));
        }
        azUnit.setText(angularUnits.displayName());
        zeUnit.setText(angularUnits.displayName());
        azReading.setEnabled(false);
        azReading.setFont(new Font("SansSerif", Font.BOLD, 46));
        azReading.setDisabledTextColor(Color.BLACK);
        azReading.setEditable(false);
        zeReading.setEnabled(false);
        zeReading.setFont(new Font("SansSerif", Font.BOLD, 46));
        zeReading.setDisabledTextColor(Color.BLACK);
        zeReading.setEditable(false);
        getContentPane().add(panel1);
        panel1.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        jPanel1.add(azReading, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(23, 6, 3, 2), 0, 10));
        jPanel1.add(zeUnit, new GridBagConstraints(2, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 6, 2), 0, 0));
        jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 2, 2), 9, 19));
        jPanel1.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 2, 2), 7, 19));
        jPanel1.add(azUnit, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 6, 2, 2), 0, 0));
        jPanel1.add(zeReading, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 6, 2), 0, 10));
        panel1.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        jPanel2.add(motorsOff, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 15), 0, 0));
        jPanel2.add(search, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 15), 0, 0));
        jPanel2.add(motorsOn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 0), 0, 0));
        jPanel2.add(close, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 0, 0), 0, 0));
        addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                this_componentResized(e);
            }
        });
        // Closing the window goes through Close so the background measurement is stopped; like
        // Close, not while the wait state of a motor command covers the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (!getGlassPane().isVisible()) close_actionPerformed(null);
            }
        });
    }

    void motorsOff_actionPerformed(ActionEvent e)
    {
        // Ignored unless the motors are on according to the buttons. The motor-on handler has the
        // mirror check.
        if (motorsOn.isEnabled())
            return;
        Object[] cmd = new Object[3];
        cmd[0] = new Integer(TrackerPadThread.MOTORS);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(false);
        try
        {
            // The listener is registered before the command is sent so the completion event cannot
            // be missed. If padThread already holds a listener, nothing is sent.
            padThread.addThreadListener(motorsOffListener);
        } catch (TooManyListenersException ex)
        {
            JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Too_Many_Listener"),
                TrackerPad.res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The completion listener returns the cursor to normal.
        setCursor();
        padThread.sendCommand(cmd);
    }

    void motorsOn_actionPerformed(ActionEvent e)
    {
        if (motorsOff.isEnabled())
            return;
        Object[] cmd = new Object[3];
        cmd[0] = new Integer(TrackerPadThread.MOTORS);
        cmd[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        cmd[2] = new Boolean(true);
        try
        {
            padThread.addThreadListener(motorsOnListener);
        } catch (TooManyListenersException ex)
        {
            JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Too_Many_Listener"),
                TrackerPad.res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        setCursor();
        padThread.sendCommand(cmd);
    }

    /**
     * The parent dialog must be set before the search starts.
     */
    void search_actionPerformed(ActionEvent e)
    {
        // Pass parent dialog reference to DriveOptUtil.
        DriveOptUtil.setParentDialog(this);
        // Search.
        DriveOptUtil.searchTarget(padThread, frame, trk, lengthUnits);
    }

    void close_actionPerformed(ActionEvent e)
    {
        // The measurement is stopped before dispose, as in every close path.
        stopBkndMeasure();
        dispose();
    }

    /**
     * Set the state of this dialog to wait.
     * <p>This calls {@link GlassComponent#setWaitState} to activate the
     * glass pane and set the cursor to the WAIT class. The glass pane is installed in the
     * constructor.
     */
    public void setCursor()
    {
        GlassComponent.setWaitState(true, this);
    }

    /**
     * Restore the state of this dialog to normal.
     * <p>This calls {@link GlassComponent#setWaitState} to deactivate
     * the glass pane and reset the cursor.
     */
    public void restoreCursor()
    {
        GlassComponent.setWaitState(false, this);
    }

    /**
     * Set search in progress flag.
     * <p>While the search is in progress, the screen is not updated with the angle
     * readings.
     * @param searchInProgress
     */
    public void setSearchInProgressFlag(boolean searchInProgress)
    {
        this.searchInProgress = searchInProgress;
    }

    /**
     * Start measuring the encoder angles in the background.
     */
    private void startBkndMeasure(FactoryBkndMeasureDataListener listener)
    {
        DataTag[] tags = new DataTag[4];
        tags[0] = new DataTagDouble("az_motor_in.output");
        tags[1] = new DataTagUnsigned16("az_motor_in.status");
        tags[2] = new DataTagDouble("el_motor_in.output");
        tags[3] = new DataTagUnsigned16("el_motor_in.status");
        // A non-null first element of the returned array signals failure. The tag order here fixes
        // the element indexes read in updateDisplay.
        if (DriveOptUtil.startBkndMeasure(padThread, tags, listener)[0] != null)
        {
            JOptionPane.showConfirmDialog(this, TrackerPad.res.getString("Start_Measure_Failure"),
                TrackerPad.res.getString("Error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            dispose();
        }
    }

    /**
     * Stop the background measurement.
     */
    final void stopBkndMeasure()
    {
        if (DriveOptUtil.stopBkndMeasure(padThread, bkndListener)[0] != null)
        {
            JOptionPane.showConfirmDialog(this, TrackerPad.res.getString("Stop_Measure_Failure"),
                TrackerPad.res.getString("Error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }

    protected void processKeyEvent(KeyEvent e)
    {
        super.processKeyEvent(e);
        // Escape closes like the Close button.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            stopBkndMeasure();
            dispose();
        }
    }

    final void this_componentResized(ComponentEvent e)
    {
        // Nothing is resized until a reading has been shown. Both strings are also empty after an
        // encoder error.
        if (azStr.equals("") && zeStr.equals(""))
            return;
        resizeFont();
    }

    private void resizeFont()
    {
        Font font = calculateFont();
        if (font == null)
            return;
        azReading.setFont(font);
        zeReading.setFont(font);
    }

    /**
     * Find the font size that fits the longer reading into the reading field.
     * @return The fitting font, or null if the field has no size yet.
     */
    private Font calculateFont()
    {
        Font font = azReading.getFont();
        int size = font.getSize();
        Dimension fieldSize = azReading.getSize();
        if (fieldSize.width <= 0 || fieldSize.height <= 0)
            return null;
        String longest = azStr.length() > zeStr.length() ? azStr : zeStr;
        FontMetrics metrics = azReading.getFontMetrics(font);
        // The extra "-" leaves room for a minus sign so a negative reading of the same length
        // still fits.
        int textWidth = metrics.stringWidth(longest + "-");
        int textHeight = metrics.getHeight();
        // Shrink until the text fits.
        while (textHeight > fieldSize.height || textWidth > fieldSize.width)
        {
            size--;
            metrics = getFontMetrics(new Font(font.getFontName(), font.getStyle(), size));
            textWidth = metrics.stringWidth(longest + "-");
            textHeight = metrics.getHeight();
        }
        // Grow while the text still fits.
        while (textHeight < fieldSize.height && textWidth < fieldSize.width)
        {
            size++;
            metrics = getFontMetrics(new Font(font.getFontName(), font.getStyle(), size));
            textWidth = metrics.stringWidth(longest + "-");
            textHeight = metrics.getHeight();
        }
        // The grow loop stops at the first size that no longer fits strictly. Example: text fits
        // up to 40 but not at 41, so the loop stops at 41 and 39 is returned, one point below the
        // largest fit.
        return new Font(font.getFontName(), font.getStyle(), size - 2);
    }

    /**
     * Receive data from the measure-in-background thread.
     * <p> The interface, <code>FactoryBkndMeasureDataListener</code> is implemented by
     * this class, an instance of this class is registered through
     * DriveOptUtil.startBkndMeasure.
     */
    private class BkndMeasureData implements FactoryBkndMeasureDataListener, Runnable
    {
        /**
         * Only the latest event is kept. run() shows whatever is stored when it executes, so a
         * newer event can replace one before it is displayed.
         */
        FactoryBkndMeasureDataEvent data;

        public void dataAvailable(FactoryBkndMeasureDataEvent e)
        {
            this.data = e;
            // Display updates are moved onto the Swing event thread.
            SwingUtilities.invokeLater(this);
        }

        public void run()
        {
            updateDisplay(data);
        }
    }

    /**
     * Respond to the event that motors are turned on completely.
     * <p>This responds the motor on command thread's event.
     */
    private class motorsOnCmdComplete implements ThreadListener, Runnable
    {
        public void commandComplete()
        {
            // Removes itself first so the next motor command can register its own listener.
            padThread.removeThreadListener(this);
            SwingUtilities.invokeLater(this);
        }

        public void run()
        {
            // On failure the buttons are left unchanged and an error is shown.
            Object[] result = padThread.receiveResponse();
            if (result[0] != null)
            {
                restoreCursor();
                showMotorErrorDialog(TrackerPad.res.getString("Motor_On_Failure"));
                return;
            }
            motorsOn.setEnabled(false);
            motorsOff.setEnabled(true);
            search.setEnabled(true);
            restoreCursor();
        }
    }

    /**
     * Respond to the event that motors are turned off completely.
     * <p>This responds the motor off command thread's event.
     */
    private class motorsOffCmdComplete implements ThreadListener, Runnable
    {
        public void commandComplete()
        {
            padThread.removeThreadListener(this);
            SwingUtilities.invokeLater(this);
        }

        public void run()
        {
            Object[] result = padThread.receiveResponse();
            if (result[0] != null)
            {
                restoreCursor();
                showMotorErrorDialog(TrackerPad.res.getString("Motor_Off_Failure"));
                return;
            }
            motorsOn.setEnabled(true);
            motorsOff.setEnabled(false);
            search.setEnabled(false);
            restoreCursor();
        }
    }

    /**
     * Update the data display fields.
     * <p>Reads the background measurement data and shows the angles. The fields are
     * not updated after an encoder error or while a search is in progress.
     */
    private void updateDisplay(FactoryBkndMeasureDataEvent e)
    {
        try
        {
            // The data is read before the error and search checks, so measurements are consumed
            // even when they are not shown.
            dataDisplayed = trk.readFactoryBkndMeasureData(e.getNumMeasurements());
            if (error)
                return;
            if (searchInProgress)
                return;
            // Get the angles.
            az = ((Double)dataDisplayed[0].getDataElement(0)).doubleValue();
            // The raw value is in arc seconds: 1.296E06 is 360 × 3600. IEEEremainder keeps the
            // result within ±648000, i.e. ±π after conversion. Example: 1000000 becomes -296000,
            // which is -82.22° or about -1.435 rad.
            az = Math.IEEEremainder(az, 1.296E06);
            az = Math.toRadians(az / 3600);
            // Element indexes follow the tag order given in startBkndMeasure. Only the first
            // measurement of each batch is shown.
            azStatus = ((Integer)dataDisplayed[0].getDataElement(1)).intValue();
            ze = ((Double)dataDisplayed[0].getDataElement(2)).doubleValue();
            ze = Math.IEEEremainder(ze, 1.296E06);
            ze = Math.toRadians(ze / 3600);
            zeStatus = ((Integer)dataDisplayed[0].getDataElement(3)).intValue();
            // Check the angular status
            if ((azStatus & 2) != 0 ||
                (zeStatus & 2) != 0)
            {
                azStr = "";
                zeStr = "";
                // Once set, error is never cleared, so no further events update the display of
                // this dialog.
                error = true;
                JOptionPane.showConfirmDialog(this, TrackerPad.res.getString("Encoder_Error"),
                    TrackerPad.res.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                stopBkndMeasure();
                dispose();
                return;
            }
            azStr = angularUnits.convertToDisplayStr(az);
            azReading.setText(azStr);
            zeStr = angularUnits.convertToDisplayStr(ze);
            zeReading.setText(zeStr);
        }
        catch (TrackerException ex)
        {
            ex.printStackTrace();
        }
    }

    private void showMotorErrorDialog(String message)
    {
        JOptionPane.showMessageDialog(this, message,
            TrackerPad.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    private TrackerPadThread padThread = null;

    private Frame frame = new Frame();

    private UnitsConversion angularUnits = null;

    private UnitsConversion lengthUnits = null;

    private BkndMeasureData bkndListener = new BkndMeasureData();

    private Tracker trk = null;

    private MeasureData[] dataDisplayed = null;

    private double az = 0.0;

    private double ze = 0.0;

    private String azStr = "";

    private String zeStr = "";

    private int azStatus = 0;

    private int zeStatus = 0;

    private boolean error = false;

    /**
     * Set from outside through setSearchInProgressFlag while a search runs. It suppresses display
     * updates.
     */
    private boolean searchInProgress = false;

    JPanel panel1 = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    JPanel jPanel1 = new JPanel();

    JPanel jPanel2 = new JPanel();

    JButton motorsOff = new JButton();

    JButton motorsOn = new JButton();

    JButton search = new JButton();

    JButton close = new JButton();

    JLabel jLabel1 = new JLabel();

    JLabel jLabel2 = new JLabel();

    JTextField azReading = new JTextField();

    JTextField zeReading = new JTextField();

    JLabel azUnit = new JLabel();

    JLabel zeUnit = new JLabel();

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    GridBagLayout gridBagLayout3 = new GridBagLayout();

    private motorsOnCmdComplete motorsOnListener =
        new motorsOnCmdComplete();

    private motorsOffCmdComplete motorsOffListener =
        new motorsOffCmdComplete();
}
