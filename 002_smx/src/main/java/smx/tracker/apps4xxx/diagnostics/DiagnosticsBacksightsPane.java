/*
 * Runs the backsight diagnostic: a live readout of the target's azimuth, zenith and distance, plus
 * a test that compares an initial sight with a backsight and lists how far apart they are. The
 * constructor registers six measurement tags, and updateDisplay reads them back in that same order
 * to refresh the readout. The Start Test button sends START_BACKSIGHT_TEST with the chosen IFM or
 * ADM mode to the diagnostics thread. When the command finishes, StartStopTestCompleteListener
 * moves the response onto the Swing event thread, and SetDeviationResults adds one table row.
 * Controls are disabled while a test runs, or after a broken beam, and enabled again when the test
 * completes.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.MeasureData;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.apps4xxx.utility.tools.P;

/**
* This class handles the display of the backsights test gui.
*/
public class DiagnosticsBacksightsPane extends DiagnosticsPanel
{
    /**
     * Table layout for the results. The order must match the ten fields that SetDeviationResults
     * joins with dataTokenizer: position, date, time, dX, dY, dZ, 3D, then the radial and two
     * angular deviations.
     */
    public final DiagnosticsTableColumnData[] columns = new DiagnosticsTableColumnData[]
        { referencePositionColumn, dateColumn, timeColumn,
          dXColumn, dYColumn, dZColumn,
          new DiagnosticsTableColumnData(res.getString("3D"), 75, SwingConstants.RIGHT),
          dRColumn, dTColumn, dPColumn };

    //-----------------------------------------
    // instance variables
    //-----------------------------------------

    String resultHeading;

    /**
     * Set by updateDisplay and shown by displayTargetPosition. The angles are in radians after
     * wrapping, and the distance is the raw reading divided by 1e6.
     */
    double azimuthAngle, zenithAngle, // current values
           radialDistance, averageSMRIntensity;

    double temperature, pressure, humidity;
    int temperatureStatus, pressureStatus, humidityStatus;
    /**
     * Taken from MeasureData.time() on each update.
     */
    double measurementTime; // same time as the sight measurements

    /**
     * overallStatus is 0, 1 or 2, derived in updateDisplay from the combined status bits. Any
     * value other than 0 turns the readout red.
     */
    int overallStatus, distanceStatus;

    double[] initialSightSpherData = new double[3],
             backSightSpherData = new double[3];

    private DecimalFormat posForm,  resultsFormat;

    //-----------------------------------------
    // constants
    //-----------------------------------------

    public static final int IFM_MODE = 0;
    /**
     * One of these two values is stored in testMode and sent to the diagnostics thread as the
     * second command argument.
     */
    public static final int ADM_MODE = 1;

    //-----------------------------------------
    // instance variables
    //-----------------------------------------

    // buttons
    private int testMode = IFM_MODE; // adm/ifm button selected

    // constants
    private int MAX_UNIT_NAME_LENGTH = 4;

    // listeners for synchronization
    StartStopTestCompleteListener startStopTestListener;

    /**
     * Sets up the shared thread references and the tag list before building the GUI, because
     * jbInit and later updates rely on them.
     */
    public DiagnosticsBacksightsPane(String name)
    {
        super(name);

        // Every transaction from this pane, including the backsight test, goes through
        // parentTabPane.doThreadTransaction.
        parentTabPane = Diagnostics.parentApp; // our reference in the base class to the "doThreadTransaction" method
        diagnosticsThread = Diagnostics.parentAppCommandThread; // save locally in base class
        // The order is value then status, for azimuth, then elevation, then distance.
        // updateDisplay reads the data array with a running index in exactly this order, so
        // reordering the tags here would corrupt the readout.
        tagsToMeasure = new DataTag[6]; // NB done here to ensure tags are present when this tab is selected.
        int index = 0;
        tagsToMeasure[index++] = new DataTagDouble("az_corrected.output");
        tagsToMeasure[index++] = new DataTagUnsigned16("az_corrected.status");
        tagsToMeasure[index++] = new DataTagDouble("el_corrected.output");
        tagsToMeasure[index++] = new DataTagUnsigned16("el_corrected.status");
        tagsToMeasure[index++] = new DataTagDouble("dist_corrected.output");
        tagsToMeasure[index++] = new DataTagUnsigned16("dist_corrected.status");

        try
        {
            // If building the GUI throws, the trace is printed and construction continues, so the
            // panel may be only partly built.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    } // end constructor

    // markup beans
    GridLayout gridLayout2 = new GridLayout();
    /**
     * These stay null if their image fails to load. The radio buttons then get a null icon and
     * show only their text.
     */
    ImageIcon ifmImage, admImage;
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    Border border1;
    TitledBorder titledBorder2;
    Border border2;
    Border border3;
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel4 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JTextField ctrlAz = new JTextField();
    JTextField ctrlZe = new JTextField();
    JLabel jLabel1 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel1Units = new JLabel();
    JLabel jLabel2Units = new JLabel();
    JLabel jLabel3Units = new JLabel();
    JLabel jLabel4Units = new JLabel();
    JTextField ctrlInter = new JTextField();
    JTextField ctrlTotal = new JTextField();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    Border border4;
    TitledBorder titledBorder1;
    Border border5;
    JPanel jPanel6 = new JPanel();
    JPanel jPanel5 = new JPanel();
    GridLayout gridLayout3 = new GridLayout();
    JButton ctrlStartStop = new JButton();
    JRadioButton ctrlIFMMode = new JRadioButton();
    JRadioButton ctrlADMMode = new JRadioButton();
    ButtonGroup testButtonGroup = new ButtonGroup();

    /**
     * Builds the borders, fonts, unit labels and nested layouts, then sets the initial test mode
     * from the ADM state. Mode selection must come after both radio buttons exist and their
     * listeners are attached.
     */
    private void jbInit() throws Exception
    {
        super.initialize();

        // load images
        Image image = parentTabPane.loadImage("diagnosticsifm.gif",
                                               Diagnostics.parentApp.packagePath);
        // A missing image is only reported on stderr; the GUI is still built without it.
        if (image == null)
            System.err.println("Couldn't load image diagnosticsifm");
        else
            ifmImage = new ImageIcon(image);
        image = parentTabPane.loadImage("diagnosticsadm.gif",
                                               Diagnostics.parentApp.packagePath);
        if (image == null)
            System.err.println("Couldn't load image diagnosticsadm");
        else
            admImage = new ImageIcon(image);

        // results panel
        resultsPanel = new DiagnosticsTableDisplay(null, // no parent (pop-up)
                                                   columns,
                                                   null); // no print header

        // markup
        border3 = BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),res.getString("Position_Monitor")),BorderFactory.createEmptyBorder(2,2,2,2));
        // border3 frames the upper position monitor, border2 frames the detailed test area, and
        // border5 frames the mode-button group.
        border1 = BorderFactory.createLineBorder(Color.white,1);
        titledBorder2 = new TitledBorder(border1,res.getString("Tests_Detailed"));
        border2 = BorderFactory.createCompoundBorder(titledBorder2,BorderFactory.createEmptyBorder(2,2,2,2));
        border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134));
        titledBorder1 = new TitledBorder(border4,res.getString("Tests"));
        border5 = BorderFactory.createCompoundBorder(titledBorder1,BorderFactory.createEmptyBorder(2,2,2,2));
        // The pane is a two-row grid (rows are set later on gridLayout2). The top row holds the
        // position monitor jPanel1 and the bottom row holds the test area jPanel2.
        this.setLayout(gridLayout2);
        jPanel1.setLayout(gridLayout1);
        jPanel1.setBorder(border3);
        jPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        jPanel1.setMinimumSize(new Dimension(200, 125));
        jPanel1.setPreferredSize(new Dimension(50, 50));
        jPanel2.setBorder(border2);
        jPanel2.setMinimumSize(new Dimension(200, 125));
        jPanel2.setPreferredSize(new Dimension(50, 50));
        jPanel2.setLayout(gridBagLayout3);
        // The monitor splits into two columns: angles (jPanel3) on the left and distances
        // (jPanel4) on the right.
        gridLayout1.setColumns(2);
        gridLayout1.setHgap(25);
        jPanel3.setLayout(gridBagLayout1);
        jPanel4.setLayout(gridBagLayout2);
        ctrlAz.setBackground(Color.black);
        ctrlAz.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
        ctrlAz.setForeground(Color.white);
        ctrlAz.setEditable(false);
        ctrlAz.setHorizontalAlignment(SwingConstants.RIGHT);
        ctrlZe.setBackground(Color.black);
        ctrlZe.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
        ctrlZe.setForeground(Color.white);
        ctrlZe.setEditable(false);
        ctrlZe.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setFont(new java.awt.Font("Dialog", Font.BOLD, 25));
        jLabel1.setText(res.getString("Az"));
        jLabel2.setFont(new java.awt.Font("Dialog", Font.BOLD, 25));
        jLabel2.setText(res.getString("Ze"));
        jLabel3.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
        jLabel3.setText(res.getString("Ra"));
        ctrlInter.setBackground(Color.black);
        ctrlInter.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
        ctrlInter.setForeground(Color.white);
        ctrlInter.setEditable(false);
        ctrlInter.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
        jLabel4.setText(res.getString("3D"));

        // The unit names come from the parent's current local units, so the labels reflect the
        // units in force when the pane is built.
        StringBuffer angularName = new StringBuffer(100);
        angularName.append(parentTabPane.localAngularUnits.displayName());
        StringBuffer linearName = new StringBuffer(100);
        linearName.append(parentTabPane.localLinearUnits.displayName());

        // unit names longer than MAX_UNIT_NAME_LENGTH are truncated
        StringBuffer angularLabel = new StringBuffer(100);
        // Names longer than four characters are cut to their first four characters. For example, a
        // seven-character name such as "radians" becomes "(radi)", while "mm" stays "(mm)".
        if (angularName.length() > MAX_UNIT_NAME_LENGTH)
            angularLabel.append("(").append(angularName.substring(0, MAX_UNIT_NAME_LENGTH)).append(")");
        else
            angularLabel.append("(").append(angularName).append(")");

        StringBuffer linearLabel = new StringBuffer(100);
        if (linearName.length() > MAX_UNIT_NAME_LENGTH)
            linearLabel.append("(").append(linearName.substring(0, MAX_UNIT_NAME_LENGTH)).append(")");
        else
            linearLabel.append("(").append(linearName).append(")");

        jLabel1Units.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1Units.setVerticalTextPosition(SwingConstants.TOP);
        jLabel2Units.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel2Units.setVerticalTextPosition(SwingConstants.TOP);
        jLabel3Units.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel3Units.setVerticalTextPosition(SwingConstants.TOP);
        jLabel4Units.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel4Units.setVerticalTextPosition(SwingConstants.TOP);
        // Azimuth and zenith share the angular label; radial distance and the 3D value share the
        // linear label.
        jLabel1Units.setText(angularLabel.toString());
        jLabel2Units.setText(angularLabel.toString());
        jLabel3Units.setText(linearLabel.toString());
        jLabel4Units.setText(linearLabel.toString());
        ctrlTotal.setBackground(Color.black);
        ctrlTotal.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
        ctrlTotal.setForeground(Color.white);
        ctrlTotal.setEditable(false);
        ctrlTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        this.setMaximumSize(new Dimension(5000, 4000));
        this.setMinimumSize(new Dimension(550, 425));
        this.setPreferredSize(new Dimension(550, 425));
        // Each resize recomputes one common font size for the readout fields, so the largest value
        // still fits.
        this.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                onComponentResized(e);
            }
        });
        jPanel5.setBorder(border5);
        jPanel5.setMaximumSize(new Dimension(85, 47));
        jPanel5.setMinimumSize(new Dimension(95, 47));
        jPanel5.setPreferredSize(new Dimension(95, 47));
        jPanel5.setLayout(gridLayout2);
        // Each mode button has its own handler. The handler records testMode and highlights the
        // chosen button with a white background, greying the other.
        ctrlIFMMode.setIcon(ifmImage);
        ctrlIFMMode.setText(res.getString("IFM"));
        ctrlIFMMode.setPreferredSize(new Dimension(100, 47));
        ctrlIFMMode.setMaximumSize(new Dimension(1000, 470));
        ctrlIFMMode.setMinimumSize(new Dimension(100, 47));
        ctrlIFMMode.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onIFMModeSelected(e);
            }
        });
        ctrlADMMode.setIcon(admImage);
        ctrlADMMode.setText(res.getString("ADM_set_ifm"));
        ctrlADMMode.setPreferredSize(new Dimension(100, 47));
        ctrlADMMode.setMaximumSize(new Dimension(1000, 470));
        ctrlADMMode.setMinimumSize(new Dimension(100, 47));
        ctrlADMMode.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onADMModeSelected(e);
            }
        });

        // Putting both radio buttons in one ButtonGroup makes sure only one mode is selected at a
        // time.
        testButtonGroup.add(ctrlIFMMode);
        testButtonGroup.add(ctrlADMMode);

        // check for adm capabilities & set-up accordingly
        if (parentTabPane.admEnabled)
        {
            // setSelected does not fire an ActionEvent, so the mode handler is called directly to
            // set testMode and the button colours. ADM is preselected whenever the parent reports
            // ADM enabled.
            ctrlADMMode.setSelected(true);
            onADMModeSelected(null);
        }
        else
        {
            ctrlIFMMode.setSelected(true);
            onIFMModeSelected(null);
        }
        // This enables the mode buttons only when the parent is ADM-capable; otherwise both stay
        // disabled.
        enableTestModeButtons(true);

        jPanel6.setLayout(gridLayout3);
        gridLayout3.setColumns(1);
        // Five rows hold the five action buttons stacked in one column: start, home, clear, save
        // and save as.
        gridLayout3.setRows(5);
        gridLayout3.setVgap(1);
        ctrlStartStop.setMnemonic('T');
        ctrlStartStop.setText(res.getString("Start_Test"));
        ctrlStartStop.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ctrlStartStop_actionPerformed(e);
            }
        });
        ctrlHome.setMnemonic('H');
        ctrlHome.setText(res.getString("Home"));
                ctrlHome.addActionListener(new java.awt.event.ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                onHome(e);
                            }
                        });
        // Two rows make the monitor and the test area share the pane's height equally.
        gridLayout2.setRows(2);
        this.add(jPanel1, null);
        jPanel1.add(jPanel3, null);
        // In both monitor panels, a value field spans rows 0–1 or 2–3 in column 1 and takes all
        // extra space. Its name label sits in column 0 of the first row and its unit label just
        // below, in the second.
        jPanel3.add(ctrlAz, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 15, 15));
        jPanel3.add(ctrlZe, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 15, 15));
        jPanel3.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 3), 5, 5));
        jPanel3.add(jLabel1Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 2, 3), 0, 0));
        jPanel3.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 3), 5, 5));
        jPanel3.add(jLabel2Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 2, 3), 0, 0));
        jPanel1.add(jPanel4, null);
        jPanel4.add(ctrlInter, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 15, 15));
        jPanel4.add(ctrlTotal, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 15, 15));
        jPanel4.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 3), 5, 5));
        jPanel4.add(jLabel3Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 2, 3), 0, 0));
        jPanel4.add(jLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 3), 5, 5));
        jPanel4.add(jLabel4Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 2, 3), 0, 0));
        this.add(jPanel2, null);
        // The test area runs left to right: mode buttons, the results table (the only part that
        // stretches horizontally), then the action buttons.
        jPanel2.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 5), 0, 0));
        jPanel5.add(ctrlIFMMode, null);
        jPanel5.add(ctrlADMMode, null);
        jPanel2.add(resultsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 200, 100));
        jPanel2.add(jPanel6, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 5, 2, 2), 0, 25));
        jPanel6.add(ctrlStartStop, null);
        jPanel6.add(ctrlHome, null);
        jPanel6.add(ctrlClear, null);
        jPanel6.add(ctrlSave, null);
        jPanel6.add(ctrlSaveAs, null);
    }

    /**
    * Handles completion of the backsight test: shows the results and re-enables the controls.
    */
    private class StartStopTestCompleteListener implements ThreadListener, Runnable
    {
        /**
         * The response captured on the worker side. It is read later by run() on the event thread.
         */
        private Object[] data;

        /**
         * Called when the diagnostics thread finishes the backsight command. It takes the response
         * without removing it and queues this object to run on the Swing event thread.
         */
        public void commandComplete()
        {
            data = diagnosticsThread.peekResponse();
            SwingUtilities.invokeLater(StartStopTestCompleteListener.this);
        }

        // runnables are required to run on the Swing-Event Thread
        public void run()
        {
            // Index 0 holds a failure reason and index 2 the raw result array. A row is added only
            // when there is no failure reason and the result array exists.
            if (data[0] == null && data[2] != null) // make sure no reason for failure & data available
                SetDeviationResults((double[])(data[2]));
            // Start and the mode buttons are re-enabled whether or not the test succeeded. The
            // save controls are re-enabled only once the table holds data.
            ctrlStartStop.setEnabled(true);
            enableTestModeButtons(true);
            if (resultsPanel.isDataAvailable())
            {
                ctrlClear.setEnabled(true);
                ctrlSave.setEnabled(true);
                ctrlSaveAs.setEnabled(true);
            }
        }
    }

    /**
     * Finds the widest current text among the azimuth, zenith and distance fields. It asks XTool
     * for the largest font that lets that field fit oldDimension, and applies the result to all
     * four readouts so they stay uniform.
     */
    final void onComponentResized(ComponentEvent e)
    {
        String azText = ctrlAz.getText();
        String zeText = ctrlZe.getText();
        String interText = ctrlInter.getText();

        Font fontToUse = ctrlInter.getFont();
        FontMetrics fontMetrics = ctrlInter.getFontMetrics( fontToUse );
        int widthAz = fontMetrics.stringWidth(azText);
        int widthZe = fontMetrics.stringWidth(zeText);
        int widthInter = fontMetrics.stringWidth(interText);
        int maxWidth = Math.max(Math.max(widthAz, widthZe), widthInter);
        // All three fields are still empty before the first measurement, so there is nothing to
        // size against.
        if (maxWidth == 0) return; // nothing displayed yet
        JTextField c = null;
        // On equal widths, azimuth wins over zenith and zenith over distance.
        if (maxWidth == widthAz)
            c = ctrlAz;
        else if (maxWidth == widthZe)
            c = ctrlZe;
        else
            c = ctrlInter;
        fontToUse = XTool.calculateMaxFontThatFits(c, oldDimension);
        // If no font could be computed, the current fonts are kept.
        if (fontToUse == null) return;
        ctrlAz.setFont(fontToUse); // apply the same font to all fields
        ctrlZe.setFont(fontToUse);
        ctrlInter.setFont(fontToUse);
        ctrlTotal.setFont(fontToUse);
    }


    /**
     * Turns the raw test result into one table row. Indexes 0–2 hold the initial sight and 3–5 the
     * backsight, each as (distance, azimuth, zenith) in internal units, and index 6 holds the
     * time. The array is modified in place.
     */
    void SetDeviationResults(double[] mData)
    {
        // adjust for direction of zenith link (also range not opposite of backsight)
        mData[4] = (mData[4] >= 0) ? (mData[4] - (Math.PI)) : (mData[4] + (Math.PI));
        // The backsight azimuth is moved by π toward the other side: 0.5 becomes about -2.64 and
        // -0.5 becomes about 2.64. The backsight zenith is negated, so both sights can be compared
        // in the same direction.
        mData[5] = -mData[5];

        double[] initialSightCartData = new double[3],
                backSightCartData = new double[3],
                initialSightSpher = new double[3],
                backSightSpher = new double[3],
                radAngleDeviations = new double[3];

        initialSightCartData[0] = mData[0];
        initialSightCartData[1] = mData[1];
        initialSightCartData[2] = mData[2];
        backSightCartData[0] = mData[3];
        backSightCartData[1] = mData[4];
        backSightCartData[2] = mData[5];
        // The spherical values are copied before conversion because pointSphereToCart overwrites
        // its array with cartesian values. The copies are needed for the radial and angular
        // deviations.
        initialSightSpher[0] = initialSightCartData[0];
        initialSightSpher[1] = initialSightCartData[1];
        initialSightSpher[2] = initialSightCartData[2];
        backSightSpher[0] = backSightCartData[0];
        backSightSpher[1] = backSightCartData[1];
        backSightSpher[2] = backSightCartData[2];

        // convert spherical positions to cartesian
        XMath.pointSphereToCart(initialSightCartData);
        XMath.pointSphereToCart(backSightCartData);

        // format cartesian values (& convert to correct units for display )
        String dispX = parentTabPane.localLinearUnits.convertToDisplayStr(initialSightCartData[0]);
        String dispY = parentTabPane.localLinearUnits.convertToDisplayStr(initialSightCartData[1]);
        String dispZ = parentTabPane.localLinearUnits.convertToDisplayStr(initialSightCartData[2]);

        // convert the positions to display units in order to allow for subtraction
        initialSightCartData[0] = parentTabPane.localLinearUnits.convertTo(initialSightCartData[0]);
        initialSightCartData[1] = parentTabPane.localLinearUnits.convertTo(initialSightCartData[1]);
        initialSightCartData[2] = parentTabPane.localLinearUnits.convertTo(initialSightCartData[2]);

        backSightCartData[0] = parentTabPane.localLinearUnits.convertTo(backSightCartData[0]);
        backSightCartData[1] = parentTabPane.localLinearUnits.convertTo(backSightCartData[1]);
        backSightCartData[2] = parentTabPane.localLinearUnits.convertTo(backSightCartData[2]);

        initialSightSpher[0] = parentTabPane.localLinearUnits.convertTo(initialSightSpher[0]);
        initialSightSpher[1] = parentTabPane.localAngularUnits.convertTo(initialSightSpher[1]);
        initialSightSpher[2] = parentTabPane.localAngularUnits.convertTo(initialSightSpher[2]);

        backSightSpher[0] = parentTabPane.localLinearUnits.convertTo(backSightSpher[0]);
        backSightSpher[1] = parentTabPane.localAngularUnits.convertTo(backSightSpher[1]);
        backSightSpher[2] = parentTabPane.localAngularUnits.convertTo(backSightSpher[2]);

        // calculate deviation distances in cartesian
        double deviationX = initialSightCartData[0] - backSightCartData[0];
        double deviationY = initialSightCartData[1] - backSightCartData[1];
        double deviationZ = initialSightCartData[2] - backSightCartData[2];

        // convert deviations back and format them for display
        deviationX = parentTabPane.localLinearUnits.convertFrom(deviationX);
        String devX = parentTabPane.localLinearUnits.convertToDisplayStr(deviationX);
        deviationY = parentTabPane.localLinearUnits.convertFrom(deviationY);
        String devY = parentTabPane.localLinearUnits.convertToDisplayStr(deviationY);
        deviationZ = parentTabPane.localLinearUnits.convertFrom(deviationZ);
        String devZ = parentTabPane.localLinearUnits.convertToDisplayStr(deviationZ);

        // calculate 3D deviation distance
        double distance3D = Math.sqrt(deviationX * deviationX + deviationY * deviationY +
            deviationZ * deviationZ);
        String dev3d = parentTabPane.localLinearUnits.convertToDisplayStr(distance3D);
        ctrlTotal.setText(dev3d);

        // calculate deviation distances/angles
        radAngleDeviations[0] = initialSightSpher[0] - backSightSpher[0];
        radAngleDeviations[1] = initialSightSpher[1] - backSightSpher[1];
        radAngleDeviations[2] = initialSightSpher[2] - backSightSpher[2];

        // convert deviations back and format them for display
        radAngleDeviations[0] = parentTabPane.localLinearUnits.convertFrom(radAngleDeviations[0]);
        String devR = parentTabPane.localLinearUnits.convertToDisplayStr(radAngleDeviations[0]);
        radAngleDeviations[1] = parentTabPane.localAngularUnits.convertFrom(radAngleDeviations[1]);
        String devA = parentTabPane.localAngularUnits.convertToDisplayStr(radAngleDeviations[1]);
        radAngleDeviations[2] = parentTabPane.localAngularUnits.convertFrom(radAngleDeviations[2]);
        String devE = parentTabPane.localAngularUnits.convertToDisplayStr(radAngleDeviations[2]);

        StringBuffer buffer = new StringBuffer(512);

        // fill string with data
        buffer.append(dispX).append(" ").append(dispY).append(" ").append(dispZ).append(dataTokenizer);
        buffer.append(XTime.getDate(mData[6])).append(dataTokenizer);
        buffer.append(XTime.getTime(mData[6])).append(dataTokenizer);
        buffer.append(devX).append(dataTokenizer);
        buffer.append(devY).append(dataTokenizer);
        buffer.append(devZ).append(dataTokenizer);
        buffer.append(dev3d).append(dataTokenizer);
        buffer.append(devR).append(dataTokenizer);
        buffer.append(devA).append(dataTokenizer);
        buffer.append(devE);

        // The row goes to the results table through updateResults.
        updateResults(buffer.toString());
    }

    /**
     * Starts the backsight test. It disables Start and the save controls and keeps only the
     * selected mode button enabled. It then sends the command and mode to the diagnostics thread,
     * with the completion listener that re-enables them.
     */
    void ctrlStartStop_actionPerformed(ActionEvent e)
    {
        ctrlStartStop.setEnabled(false); // de-sensitize Start Button

        // de-sensitise any save-able controls
        ctrlClear.setEnabled(false);
        ctrlSave.setEnabled(false);
        ctrlSaveAs.setEnabled(false);
        // The no-argument overload is called here, and it disables only the button for the mode
        // not in use.
        enableTestModeButtons();

        Object[] mSetupCommands = new Object[2];
        mSetupCommands[0] = new Integer(DiagnosticsThread.START_BACKSIGHT_TEST);
        mSetupCommands[1] = new Integer(testMode);

        // The listener is created once and reused for every later test.
        if (startStopTestListener == null)
            startStopTestListener = new StartStopTestCompleteListener(); //  & register listener
        parentTabPane.doThreadTransaction(mSetupCommands, "", startStopTestListener);
    }

    /**
     * Without ADM capability both mode buttons are always disabled, whatever enable says.
     */
    private void enableTestModeButtons(boolean enable)
    {
        if (parentTabPane.admCapable)
        {
            ctrlIFMMode.setEnabled(enable);
            ctrlADMMode.setEnabled(enable);
        }
        else
        {
            ctrlIFMMode.setEnabled(false);
            ctrlADMMode.setEnabled(false);
        }
    }

    /**
     * Leaves the current mode's button enabled and disables the other. It does nothing if the
     * instrument is not ADM-capable.
     */
    private void enableTestModeButtons()
    {
        if (!parentTabPane.admCapable)
            return;

        switch (testMode)
        {
            case IFM_MODE:
                ctrlIFMMode.setEnabled(true);
                ctrlADMMode.setEnabled(false);
                break;
            case ADM_MODE:
                ctrlIFMMode.setEnabled(false);
                ctrlADMMode.setEnabled(true);
                break;
        }
    }

    /**
     * The event is not used, so jbInit can call this with null to apply a default mode.
     */
    void onIFMModeSelected(ActionEvent e)
    {
        testMode = IFM_MODE;
        ctrlIFMMode.setBackground(Color.white);
        ctrlADMMode.setBackground(Color.gray);
    }

    void onADMModeSelected(ActionEvent e)
    {
        testMode = ADM_MODE;
        ctrlADMMode.setBackground(Color.white);
        ctrlIFMMode.setBackground(Color.gray);
    }

    /**
     * Start/stop, home and the mode buttons are switched here. Clear and save are handled
     * separately.
     */
    public void enableControls(boolean e)
    {
        ctrlStartStop.setEnabled(e);
        ctrlHome.setEnabled(e);
        enableTestModeButtons(e);
    }

     /**
      * This pane has no extra controls, so this only delegates to enableControls.
      */
     public void enableAllControls(boolean e)
    {
        enableControls(e);
    }

    /**
     * Stops the measurement, reports the broken beam once and leaves only the home button enabled.
     */
    protected void handleBeamBreak()
    {
        if (homeCmdInProgress)
        {
           P.rintln("Ignoring the beam break msg");
           return;
        }

        // The error dialog is shown only on the first break, until beamBroken is reset. After
        // that, every control except Home is disabled.
        stopFactoryBkndMeasurement();
        if (!beamBroken)
        {
            XTool.displayErrorToUser(this,
              "Diagnostics",
              res.getString("Beam_broke_err_before_test_started"));
            beamBroken = true;
        }
        enableAllControls(false);
        enableTestModeButtons(false);
        ctrlHome.setEnabled(true);
    }

    //----------------------------------------------------------------------------
    // these methods provide the various diagnostics hooks
    //----------------------------------------------------------------------------


    // append filter for files with the appropriate extension to all FileDialogs
    String getFileFilters()
    {
        // nb Language neutral type descriptions
        return res.getString("Text_files") + "," + res.getString("_txt")
              + ";" + res.getString("CSV_files") + "," + res.getString("_csv");
    }

    /**
     * Builds the save-file contents: a heading with the current time and date, a blank line, then
     * the table. The table is comma-separated when the file name ends with the CSV extension, and
     * uses the table's default format otherwise.
     */
    String getDataToSaveToFile()
    {
        // save differently according to CSV type
        String results;
        boolean isCSV = resultsFileName.endsWith(res.getString("_csv"));
        if (isCSV)
            results = resultsPanel.getTableData(",");
        else
            results = resultsPanel.getTableData();

        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(res.getString("Backsight_results"));
        buffer.append(" ").append(XTime.getTime()).append(" ( ");
        buffer.append(XTime.getDate()).append(" ) ");
        buffer.append(newLineString).append(newLineString);
        buffer.append(results);

        return(buffer.toString());
    }

    /**
     * Reads the six tag values in the order registered in the constructor. Angles arrive in arc
     * seconds and are wrapped into ±648000 (±180°) before conversion to radians. For example,
     * 700000 becomes -596000, which is about -165.56°.
     */
    void updateDisplay(MeasureData mData)
    {
        int index = 0;
        Object[] data = mData.getData();
        measurementTime = mData.time();

        azimuthAngle = (Double)data[index++];
        // wrap measurements into +/- 180 degrees (values in arc seconds) before converting to radians
        azimuthAngle  = Math.IEEEremainder(azimuthAngle, 360 * 60 * 60);
        azimuthAngle = Math.toRadians(azimuthAngle / 3600.0);
        int azStatus = (Integer)data[index++];

        zenithAngle = (Double)data[index++];
        // wrap measurements into +/- 180 degrees (values in arc seconds) before converting to radians
        zenithAngle  = Math.IEEEremainder(zenithAngle, 360 * 60 * 60);
        zenithAngle = Math.toRadians(zenithAngle / 3600.0);
        int zeStatus = (Integer)data[index++];

        // The raw distance reading is scaled down by 1e6 before storing.
        radialDistance = (Double)data[index++] / 1e6;
        distanceStatus = (Integer)data[index++];

        // combine the status flags of all sensors
        int combinedStatus = azStatus | zeStatus | distanceStatus;

        // The status bits of all three sensors are ORed together. Bit 0x2 takes priority and gives
        // 2, bit 0x4 alone gives 1, and with neither set the result is 0.
        if ((combinedStatus & 0x2) != 0)
            overallStatus = 2;
        else if ((combinedStatus & 0x4) != 0)
            overallStatus = 1;
        else
            overallStatus = 0;

        displayTargetPosition();
    }

    /**
     * Formats distance, azimuth and zenith with the current units, sizes the fonts once, and
     * colours the readout by overallStatus.
     */
    private void displayTargetPosition()
    {
        // collate the values that are used to display the current position
        double[] displayValues = new double[3];
        displayValues[0] = radialDistance;
        displayValues[1] = azimuthAngle;
        displayValues[2] = zenithAngle;

        ctrlInter.setText(parentTabPane.localLinearUnits.convertToDisplayStr(displayValues[0]));
        ctrlAz.setText(parentTabPane.localAngularUnits.convertToDisplayStr(displayValues[1]));
        ctrlZe.setText(parentTabPane.localAngularUnits.convertToDisplayStr(displayValues[2]));

        // do first measurement to set up dynamic font sizes
        if (fontCalculatedOnce == false)
        {
            // The first call is made once text is present, because onComponentResized returns
            // early while all three fields are empty.
            onComponentResized(null);
            fontCalculatedOnce = true;
        }

        if (overallStatus == 0)
        {
            ctrlAz.setForeground(Color.white);
            ctrlZe.setForeground(Color.white);
            ctrlInter.setForeground(Color.white);
        }
        else
        {
            ctrlAz.setForeground(Color.red);
            ctrlZe.setForeground(Color.red);
            ctrlInter.setForeground(Color.red);
            // A bad status triggers handleBeamBreak only while Start is enabled. During a test, or
            // after a break has already disabled the controls, the red colour is the only
            // reaction.
            if (ctrlStartStop.isEnabled())
                 handleBeamBreak();
        }
    }
} // end class
