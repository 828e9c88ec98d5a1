/*
 * Builds a tab panel that shows the live tracker position in large readouts (azimuth and zenith on
 * the left, radial distance and a total value on the right) and runs a repeatability check in
 * closure, static or dynamic mode, adding rows to a results table. Start and Stop send command
 * arrays to the operational-checks command thread through parentTabPane.doThreadTransaction. The
 * inner listener classes receive the completions and move the follow-up work onto the Swing thread
 * with invokeLater. The flags btestInProgress and testType, the reference in
 * referenceSpherPosition and the first-row flag bdisplayRefPosInResults are shared by the start,
 * stop, display and measure paths. A test must be started and its start must complete before any
 * sample or Measure press adds a row.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Vector;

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

import smx.tracker.MeasurePointData;
import smx.tracker.apps4xxx.utility.DoubleValidatingDocument;
import smx.tracker.apps4xxx.utility.InputDialog;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;

/**
 * <p>The repeatability check runs the system in three different modes: static,
 * dynamic and closure.</p>
 * <p>In the closure mode, each measurement is compared against the closure
 * value and recorded in the results table.</p>
 * <p>In the static mode, the first measured position is taken as reference
 * and the following positions are compared against it until the test is
 * stopped.</p>
 * <p>In dynamic mode, a reference position is obtained when the test starts
 * and each measurement records the location, date and time and the deviation
 * from the reference in a table. The error between the current target
 * position and the reference position is also displayed on an indicator
 * panel.</p>
 * @see OperationalChecks
 */
public class OpChecksRepeatabilityPane extends OpChecksPanel {
  //border parameters
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  /**
   * Border objects are built in jbInit, not here, because their titles come from the res resource
   * strings.
   */
  Border lineBorder;
  TitledBorder detailedTitledBorder;
  Border detailedBorder;
  Border monitorBorder;
  GridLayout gridLayout1 = new GridLayout();

  //text fields and labels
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

  //radiobutton parameters
  JPanel jPanel5 = new JPanel();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  Border etchedBorder;
  TitledBorder testsTitledBorder;
  Border testsBorder;
  JRadioButton ctrlClosureCheck = new JRadioButton();
  JRadioButton ctrlStaticCheck = new JRadioButton();
  JRadioButton ctrlDynamicCheck = new JRadioButton();
  ButtonGroup testButtonGroup = new ButtonGroup();
  GridLayout gridLayout2 = new GridLayout();
  ImageIcon closureImage;
  ImageIcon pressedClosureImage;
  ImageIcon staticImage;
  ImageIcon pressedStaticImage;
  ImageIcon dynamicImage;
  ImageIcon pressedDynamicImage;

  //button parameters
  JPanel jPanel6 = new JPanel();
  GridLayout gridLayout3 = new GridLayout();
  JButton ctrlStartStop = new JButton();
  JButton ctrlMeasure = new JButton();

  //column information for the table display
  public final OpChecksTableColumnData[] columns = new OpChecksTableColumnData[] {
      new OpChecksTableColumnData("Type", 75, SwingConstants.LEFT),
      referencePositionColumn,
      dateColumn, timeColumn,
      new OpChecksTableColumnData("Total", 75, SwingConstants.RIGHT),
      dXColumn, dYColumn, dZColumn, dRColumn, dTColumn, dPColumn};

  /**
   * One instance serves the whole panel: it goes into the static start command and into every stop
   * command, so the command thread always receives the same listener object.
   */
  StaticMeasureDataImplementer measureDataListener =
      new StaticMeasureDataImplementer();
  private String resultHeading;
  /**
   * Holds radial distance, azimuth and zenith in that order, as read from parentTabPane or a
   * command reply. It is null while no reference exists, is set by the first static sample or by a
   * successful dynamic start reply, and is set back to null when a stop completes.
   */
  private double referenceSpherPosition[] = null;
  /**
   * True until the first deviation row of a run is written, so only that row carries the test name
   * and reference position; a completed stop sets it back to true.
   */
  private boolean bdisplayRefPosInResults = true;
  private ArrayList testResults = new ArrayList(50);
  //inner classes
  private StartTestCompleteListener startTestListener;
  private StopTestCompleteListener stopTestListener;
  private DynamicMeasureCompleteListener dynamicMeasureListener;
  /**
   * Set true only when a start command completes with success and cleared as soon as a stop is
   * requested. Samples and dynamic replies that arrive while it is false add no rows.
   */
  private boolean btestInProgress = false;
  /**
   * Starts as STATIC_TEST to match the radio button that jbInit selects.
   */
  private int testType = STATIC_TEST;

  //the types of operational tests.
  private static final int CLOSURE_TEST = 0;
  private static final int STATIC_TEST = 1;
  private static final int DYNAMIC_TEST = 2;

  GridLayout gridLayout4 = new GridLayout();
  /**
   * Built on the first static start and reused for every later one.
   */
  private InputDialog inputDialogForStaticTest;

  /**
   * This constructor does the following:
   * 1. It calls the super's constructor to get this panel constructed.
   * 2. It saves references to the parentApp.
   * 3. it calls the JBInit method to do own initialization.
   * @param name of this tab pane
   * @exception none
   */
  public OpChecksRepeatabilityPane(String name) {
    // parentTabPane and opChecksThread are taken from static fields of OperationalChecks before
    // jbInit runs, because jbInit uses parentTabPane to load images and to read unit names.
    super(name);
    parentTabPane = OperationalChecks.parentApp;
    opChecksThread = OperationalChecks.parentAppCommandThread;
    // Any exception from jbInit is only printed, so the panel is still returned even if its layout
    // was not completed.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * This routine initializes data for displaying on the GUI.
   * @param none
   * @return none
   * @exception Exception when Swing components did not initialize correctly
   */
  private void jbInit() throws Exception {
    // The inherited initialization runs before anything here, and the inherited controls ctrlHome,
    // ctrlClear, ctrlSave and ctrlSaveAs are placed in the button column later in this method.
    super.initialize();
    // The table takes its columns from the columns array, so every string passed to updateResults
    // must hold eleven fields in that order, separated by dataTokenizer.
    resultsPanel = new OpChecksTableDisplay(null, columns, null);

    //get all the images which are used to display the "icons" on the JRadioButtons
    Image closureImageData = parentTabPane.loadImage("opchecksclosure.gif", OperationalChecks.parentApp.packagePath);
    // A missing image only prints a message and leaves the icon null, so the matching radio button
    // is shown without an icon.
    if (closureImageData == null) {
      System.err.println("Couldn't load image greyclosure");
    }
    else {
      closureImage = new ImageIcon(closureImageData);
    }
    Image staticImageData = parentTabPane.loadImage("opchecksstatic.gif", OperationalChecks.parentApp.packagePath);
    if (staticImageData == null) {
      System.err.println("Couldn't load image greystatic");
    }
    else {
      staticImage = new ImageIcon(staticImageData);
    }
    Image dynamicImageData = parentTabPane.loadImage("opchecksdynamic.gif", OperationalChecks.parentApp.packagePath);
    if (dynamicImageData == null) {
      System.err.println("Couldn't load image greydynamic");
    }
    else {
      dynamicImage = new ImageIcon(dynamicImageData);
    }

    //create the borders that display the Swing components
    monitorBorder = BorderFactory.createCompoundBorder(
        new TitledBorder(
        BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
        res.getString("Position_Monitor")), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    lineBorder = BorderFactory.createLineBorder(Color.white, 1);
    detailedTitledBorder = new TitledBorder(lineBorder,
                                            res.getString("Tests_Detailed"));
    detailedBorder = BorderFactory.createCompoundBorder(detailedTitledBorder,
        BorderFactory.createEmptyBorder(2, 2, 2, 2));
    etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white,
                                    new Color(134, 134, 134));
    testsTitledBorder = new TitledBorder(etchedBorder, res.getString("Tests"));
    testsBorder = BorderFactory.createCompoundBorder(testsTitledBorder,
        BorderFactory.createEmptyBorder(2, 2, 2, 2));

    // gridLayout4 is given two rows further down, so the panel stacks the position monitor above
    // the tests area.
    this.setLayout(gridLayout4);
    jPanel1.setLayout(gridLayout1);
    jPanel1.setBorder(monitorBorder);
    jPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    jPanel1.setMinimumSize(new Dimension(200, 125));
    jPanel1.setPreferredSize(new Dimension(50, 50));
    jPanel2.setBorder(detailedBorder);
    jPanel2.setMinimumSize(new Dimension(200, 125));
    jPanel2.setPreferredSize(new Dimension(50, 50));
    jPanel2.setLayout(gridBagLayout3);
    // Two columns 25 pixels apart: the angular readouts in jPanel3 and the linear readouts in
    // jPanel4.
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
    jLabel2.setText(res.getString("Ze"));
    jLabel3.setText(res.getString("Ra"));
    jLabel4.setText(res.getString("3D"));

    StringBuffer angularUnitsBuffer = new StringBuffer(100);
    angularUnitsBuffer.append(parentTabPane.localAngularUnits.displayName());
    StringBuffer linearUnitsBuffer = new StringBuffer(100);
    linearUnitsBuffer.append(parentTabPane.localLinearUnits.displayName());
    StringBuffer angularLabel = new StringBuffer(100);
    // Unit display names longer than four characters are cut to their first four inside
    // parentheses; for example "degrees" becomes "(degr)" while "mm" stays "(mm)".
    if (angularUnitsBuffer.length() > 4) {
      angularLabel.append("(").append(angularUnitsBuffer.substring(0, 4)).append(")");
    }
    else {
      angularLabel.append("(").append(angularUnitsBuffer).append(")");
    }
    StringBuffer linearLabel = new StringBuffer(100);
    if (linearUnitsBuffer.length() > 4) {
      linearLabel.append("(").append(linearUnitsBuffer.substring(0, 4)).append(")");
    }
    else {
      linearLabel.append("(").append(linearUnitsBuffer).append(")");
    }
    jLabel1Units.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1Units.setVerticalTextPosition(SwingConstants.TOP);
    jLabel2Units.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel2Units.setVerticalTextPosition(SwingConstants.TOP);
    jLabel3Units.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel3Units.setVerticalTextPosition(SwingConstants.TOP);
    jLabel4Units.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel4Units.setVerticalTextPosition(SwingConstants.TOP);
    jLabel1Units.setText(angularLabel.toString());
    jLabel2Units.setText(angularLabel.toString());
    jLabel3Units.setText(linearLabel.toString());
    jLabel4Units.setText(linearLabel.toString());
    jLabel2.setFont(new java.awt.Font("Dialog", Font.BOLD, 25));
    jLabel3.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
    ctrlInter.setBackground(Color.black);
    ctrlInter.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
    ctrlInter.setForeground(Color.white);
    ctrlInter.setEditable(false);
    ctrlInter.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel4.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
    ctrlTotal.setBackground(Color.black);
    ctrlTotal.setFont(new java.awt.Font("SansSerif", Font.BOLD, 30));
    ctrlTotal.setForeground(Color.white);
    ctrlTotal.setEditable(false);
    ctrlTotal.setHorizontalAlignment(SwingConstants.RIGHT);
    setMaximumSize(new Dimension(5000, 4000));
    setMinimumSize(new Dimension(550, 425));
    setPreferredSize(new Dimension(550, 425));
    // Every resize refits the readout fonts so the widest value still fits its field.
    this.addComponentListener(new java.awt.event.ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        onComponentResized(e);
      }
    });
    jPanel5.setBorder(testsBorder);
    jPanel5.setMaximumSize(new Dimension(85, 47));
    jPanel5.setMinimumSize(new Dimension(95, 47));
    jPanel5.setPreferredSize(new Dimension(95, 47));
    jPanel5.setLayout(gridLayout2);
    ctrlClosureCheck.setIcon(closureImage);
    ctrlClosureCheck.setText(res.getString("Closure"));
    ctrlClosureCheck.setPreferredSize(new Dimension(100, 47));
    ctrlClosureCheck.setMaximumSize(new Dimension(1000, 470));
    ctrlClosureCheck.setMinimumSize(new Dimension(100, 47));
    ctrlClosureCheck.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onClosureTestSelected(e);
      }
    });
    ctrlStaticCheck.setIcon(staticImage);
    ctrlStaticCheck.setText(res.getString("Static"));
    ctrlStaticCheck.setPreferredSize(new Dimension(100, 47));
    ctrlStaticCheck.setMaximumSize(new Dimension(1000, 470));
    ctrlStaticCheck.setMinimumSize(new Dimension(100, 47));
    ctrlStaticCheck.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onStaticTestSelected(e);
      }
    });
    ctrlDynamicCheck.setIcon(dynamicImage);
    ctrlDynamicCheck.setText(res.getString("Dynamic"));
    ctrlDynamicCheck.setPreferredSize(new Dimension(100, 47));
    ctrlDynamicCheck.setMaximumSize(new Dimension(1000, 470));
    ctrlDynamicCheck.setMinimumSize(new Dimension(100, 47));
    ctrlDynamicCheck.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onDynamicTestSelected(e);
      }
    });
    ctrlMeasure.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onMeasure(e);
      }
    });
    // Measure stays disabled until a closure or dynamic start completes; a static test never
    // enables it.
    ctrlMeasure.setEnabled(false);
    ctrlMeasure.setMnemonic('M');
    gridLayout4.setRows(2);
    ctrlStartStop.setMnemonic('T');
    ctrlHome.setMnemonic('H');
    testButtonGroup.add(ctrlClosureCheck);
    testButtonGroup.add(ctrlStaticCheck);
    testButtonGroup.add(ctrlDynamicCheck);
    ctrlStaticCheck.setSelected(true);
    // setSelected does not fire the action listener, so the handler is called directly to set
    // testType and the button backgrounds; the null event is safe because the handler never reads
    // it.
    onStaticTestSelected(null); //background colors need to be reset to default values
    gridLayout2.setColumns(1);
    gridLayout2.setRows(3);
    gridLayout2.setVgap(5);
    jPanel6.setLayout(gridLayout3);
    gridLayout3.setColumns(1);
    // Six rows, one for each button added to jPanel6 at the end of this method.
    gridLayout3.setRows(6);
    gridLayout3.setVgap(1);
    // The button label also serves as state: ctrlStartStop_actionPerformed and onFocusLost compare
    // it against the Start_Test and Stop_Test strings to choose between start and stop.
    ctrlStartStop.setText(res.getString("Start_Test"));
    ctrlStartStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ctrlStartStop_actionPerformed(e);
      }
    });
    ctrlHome.setText(res.getString("Home"));
    ctrlHome.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        onHome(e);
      }
    });
    ctrlMeasure.setText(res.getString("Measure"));

    //add the Swing components to the appropriate Swing container parents
    this.add(jPanel1, null);
    jPanel1.add(jPanel3, null);
    // Each readout spans two grid rows in column 1, beside its label in the upper row and its
    // units in the lower row of column 0. The weights of 1.0 give all spare space to the readouts.
    jPanel3.add(ctrlAz, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.BOTH
                                               , new Insets(2, 2, 2, 2), 15, 15));
    jPanel3.add(ctrlZe, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.BOTH
                                               , new Insets(2, 2, 2, 2), 15, 15));
    jPanel3.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE
                                                , new Insets(2, 2, 2, 3), 5, 5));
    jPanel3.add(jLabel1Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.NORTH
                                                     , GridBagConstraints.NONE
                                                     , new Insets(0, 2, 2, 3), 0, 0));
    jPanel3.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE
                                                , new Insets(2, 2, 2, 3), 5, 5));
    jPanel3.add(jLabel2Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.NORTH
                                                     , GridBagConstraints.NONE
                                                     , new Insets(0, 2, 2, 3), 0, 0));
    jPanel1.add(jPanel4, null);
    jPanel4.add(ctrlInter, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0
                                                  , GridBagConstraints.CENTER
                                                  , GridBagConstraints.BOTH
                                                  , new Insets(2, 2, 2, 2), 15, 15));
    jPanel4.add(ctrlTotal, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0
                                                  , GridBagConstraints.CENTER
                                                  , GridBagConstraints.BOTH
                                                  , new Insets(2, 2, 2, 2), 15, 15));
    jPanel4.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE
                                                , new Insets(2, 2, 2, 3), 5, 5));
    jPanel4.add(jLabel3Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.NORTH
                                                     , GridBagConstraints.NONE
                                                     , new Insets(0, 2, 2, 3), 0, 0));
    jPanel4.add(jLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE
                                                , new Insets(2, 2, 2, 3), 5, 5));
    jPanel4.add(jLabel4Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.NORTH
                                                     , GridBagConstraints.NONE
                                                     , new Insets(0, 2, 2, 3), 0, 0));
    this.add(jPanel2, null);
    // Bottom half: the mode buttons in column 0, the results table in column 1 taking all spare
    // width, and the command buttons in column 2.
    jPanel2.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.VERTICAL
                                                , new Insets(2, 2, 2, 5), 0, 0));
    jPanel5.add(ctrlClosureCheck, null);
    jPanel5.add(ctrlStaticCheck, null);
    jPanel5.add(ctrlDynamicCheck, null);
    jPanel2.add(resultsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                                                     , GridBagConstraints.CENTER
                                                     , GridBagConstraints.BOTH
                                                     , new Insets(2, 2, 2, 2), 200, 100));
    jPanel2.add(jPanel6, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.VERTICAL
                                                , new Insets(2, 5, 2, 2), 0, 25));
    jPanel6.add(ctrlStartStop, null);
    jPanel6.add(ctrlHome, null);
    jPanel6.add(ctrlMeasure, null);
    jPanel6.add(ctrlClear, null);
    jPanel6.add(ctrlSave, null);
    jPanel6.add(ctrlSaveAs, null);
  }
  //----------------------------------------------------------------------------
  /**
   * Called when the size of the panel changes. As the panel size changes,
   * we need to ensure that the largest of the position readouts can be read.
   * @param event - the resize event
   * @return none
   * @exception none
   */
  protected void onComponentResized(ComponentEvent event) {
    // All three texts are measured with ctrlInter's font, which matches the others because all
    // four readouts always receive the same font. ctrlTotal is not measured, and the event
    // parameter is never read, which lets displayTargetPosition pass null.
    String azText = ctrlAz.getText(), zeText = ctrlZe.getText(),
        interText = ctrlInter.getText();
    Font font = ctrlInter.getFont();
    FontMetrics fontMetrics = ctrlInter.getFontMetrics(font);
    int azWidth = fontMetrics.stringWidth(azText);
    int zeWidth = fontMetrics.stringWidth(zeText);
    int interWidth = fontMetrics.stringWidth(interText);
    int maxWidth = Math.max(Math.max(azWidth, zeWidth), interWidth);

    // The width is zero only while all three readouts are empty, which is the case before the
    // first position is displayed.
    if (maxWidth == 0) { //nothing displayed yet
      return;
    }
    Font fitFont = null;
    // The field with the widest text sets the font size for all four readouts. When two widths
    // tie, azimuth is checked first, then zenith.
    if (maxWidth == azWidth) {
      fitFont = XTool.calculateMaxFontThatFits(ctrlAz, oldDimension);
    }
    else if (maxWidth == zeWidth) {
      fitFont = XTool.calculateMaxFontThatFits(ctrlZe, oldDimension);
    }
    else {
      fitFont = XTool.calculateMaxFontThatFits(ctrlInter, oldDimension);
    }
    if (fitFont == null) {
      return; //using old font
    }
    ctrlAz.setFont(fitFont);
    ctrlZe.setFont(fitFont);
    ctrlInter.setFont(fitFont);
    ctrlTotal.setFont(fitFont);
  }
  //----------------------------------------------------------------------------
  protected void handleBeamBreak() {
    // Stops a running test before the inherited beam-break handling. runStopTest clears
    // btestInProgress, so repeated calls during one break send only one stop command.
    if (btestInProgress) {
      runStopTest();
    }
    super.handleBeamBreak();
  }

  //----------------------------------------------------------------------------
  /**
   * Used to display the interferometer and tracking mirror positions.
   * @param none
   * @return none
   * @exception none
   */
  public void displayTargetPosition() {
    // Reads the latest values from parentTabPane and passes false, so this path updates the
    // readouts but never adds a table row.
    displayTargetPosition(parentTabPane.measurementTime,
                          parentTabPane.azimuthAngle, parentTabPane.zenithAngle,
                          parentTabPane.radialDistance,
                          parentTabPane.overallStatus, false);
  }
  private void displayTargetPosition(double time, double az,
                                     double ze, double ra,
                                     int status, boolean bupdateDeviations) {
    // The readouts and any new static reference use the parentTabPane values, while a row added by
    // SetDeviationResults uses the time, az, ze and ra parameters.
    double[] position = new double[] {parentTabPane.radialDistance, parentTabPane.azimuthAngle,
                                      parentTabPane.zenithAngle};

    ctrlInter.setText(parentTabPane.localLinearUnits.convertToDisplayStr(position[0]));
    ctrlAz.setText(parentTabPane.localAngularUnits.convertToDisplayStr(position[1]));
    ctrlZe.setText(parentTabPane.localAngularUnits.convertToDisplayStr(position[2]));

    // The first display forces a font fit, because resizes that happened before any text was shown
    // returned early.
    if (!fontCalculatedOnce) { //to ensure proper display of positions.
      onComponentResized(null);
      fontCalculatedOnce = true;
    }

    // Any nonzero overallStatus turns the readouts red and calls handleBeamBreak on every such
    // update.
    if (parentTabPane.overallStatus == 0) { //no beam break whatsoever
      ctrlAz.setForeground(Color.white);
      ctrlZe.setForeground(Color.white);
      ctrlInter.setForeground(Color.white);
    }
    else {
      ctrlAz.setForeground(Color.red);
      ctrlZe.setForeground(Color.red);
      ctrlInter.setForeground(Color.red);
      handleBeamBreak();
    }
    if (btestInProgress) {
      switch (testType) {
        // In closure mode the total readout follows the live closure value, but a table row is
        // written only when Measure is pressed. Dynamic mode does nothing here, because its rows
        // come from the MEASURE replies.
        case CLOSURE_TEST:
          // The uncorrected radial distance is multiplied by 1000000 before being passed to the
          // closure calculation, the same as in onMeasure.
          double closure = parentTabPane.closureMath.getClosureAgainstTMR(
              parentTabPane.targetType, parentTabPane.sightMode,
              parentTabPane.radialDistanceUnCorrected * 1000000);
          String closureStr = parentTabPane.localLinearUnits.convertToDisplayStr(closure);
          ctrlTotal.setText(closureStr);
          break;
        case STATIC_TEST:
          if (bupdateDeviations) {
            // The first static sample after a start only sets the reference and adds no row. Each
            // later sample adds a row measured against it. The reference is copied from position in
            // the order radial, azimuth, zenith.
            if (referenceSpherPosition == null) { //need to set a reference position
              referenceSpherPosition = new double[3];
              XMath.pointCopyToFrom(referenceSpherPosition, position);
            }
            else {
              SetDeviationResults("Static",
                                  new double[] {ra, az, ze, time});
            }
          }
          break;
        default:
      }
    }
  }
  //----------------------------------------------------------------------------
  void SetDeviationResults(String testName, double[] data) {
    // Compares data, laid out as radial, azimuth, zenith and time, with referenceSpherPosition and
    // appends one table row. The first three entries of data are overwritten with converted
    // values, so the caller's array changes. The method requires referenceSpherPosition to be
    // non-null.
    double[] refDataCart;
    double[] currDataCart;
    double dX, dY, dZ, total, dR, dT, dP, currentTime;
    double[] refDataSphSave;
    currentTime = data[3];
    // Two copies of the reference are taken, one converted to Cartesian in place by
    // pointSphereToCart and one kept spherical, so referenceSpherPosition itself is left
    // unchanged.
    refDataCart = new double[] {referenceSpherPosition[0],
        referenceSpherPosition[1], referenceSpherPosition[2]};
    refDataSphSave = new double[] {referenceSpherPosition[0],
        referenceSpherPosition[1], referenceSpherPosition[2]};
    currDataCart = new double[] {data[0], data[1], data[2]};
    XMath.pointSphereToCart(refDataCart);
    XMath.pointSphereToCart(currDataCart);
    // The reference X, Y and Z strings are formatted before the in-place unit conversion below,
    // since convertToDisplayStr is applied to unconverted values.
    String refXstr = parentTabPane.localLinearUnits.convertToDisplayStr(refDataCart[0]);
    String refYstr = parentTabPane.localLinearUnits.convertToDisplayStr(refDataCart[1]);
    String refZstr = parentTabPane.localLinearUnits.convertToDisplayStr(refDataCart[2]);
    refDataCart[0] = parentTabPane.localLinearUnits.convertTo(refDataCart[0]);
    refDataCart[1] = parentTabPane.localLinearUnits.convertTo(refDataCart[1]);
    refDataCart[2] = parentTabPane.localLinearUnits.convertTo(refDataCart[2]);
    currDataCart[0] = parentTabPane.localLinearUnits.convertTo(currDataCart[0]);
    currDataCart[1] = parentTabPane.localLinearUnits.convertTo(currDataCart[1]);
    currDataCart[2] = parentTabPane.localLinearUnits.convertTo(currDataCart[2]);
    refDataSphSave[0] = parentTabPane.localLinearUnits.convertTo(refDataSphSave[0]);
    refDataSphSave[1] = parentTabPane.localAngularUnits.convertTo(refDataSphSave[1]);
    refDataSphSave[2] = parentTabPane.localAngularUnits.convertTo(refDataSphSave[2]);
    data[0] = parentTabPane.localLinearUnits.convertTo(data[0]);
    data[1] = parentTabPane.localAngularUnits.convertTo(data[1]);
    data[2] = parentTabPane.localAngularUnits.convertTo(data[2]);
    // Each difference is reference minus current, taken in local units and then passed back
    // through convertFrom so that convertToDisplayStr can format it; for example a reference X of
    // 10 and a current X of 9 give dX = 1.
    dX = refDataCart[0] - currDataCart[0];
    dY = refDataCart[1] - currDataCart[1];
    dZ = refDataCart[2] - currDataCart[2];
    dX = parentTabPane.localLinearUnits.convertFrom(dX);
    String dXstr = parentTabPane.localLinearUnits.convertToDisplayStr(dX);
    dY = parentTabPane.localLinearUnits.convertFrom(dY);
    String dYstr = parentTabPane.localLinearUnits.convertToDisplayStr(dY);
    dZ = parentTabPane.localLinearUnits.convertFrom(dZ);
    String dZstr = parentTabPane.localLinearUnits.convertToDisplayStr(dZ);
    // Straight-line distance between the two points; dX = 3, dY = 4, dZ = 0 gives a total of 5,
    // which is shown in the readout and in the Total column.
    total = Math.sqrt(dX * dX + dY * dY + dZ * dZ);
    String totalstr = parentTabPane.localLinearUnits.convertToDisplayStr(total);
    ctrlTotal.setText(totalstr);
    // The spherical deviations are plain differences of the converted radial and angle values,
    // with the same reference-minus-current sign.
    dR = refDataSphSave[0] - data[0];
    dT = refDataSphSave[1] - data[1];
    dP = refDataSphSave[2] - data[2];
    dR = parentTabPane.localLinearUnits.convertFrom(dR);
    String dRstr = parentTabPane.localLinearUnits.convertToDisplayStr(dR);
    dT = parentTabPane.localAngularUnits.convertFrom(dT);
    String dTstr = parentTabPane.localAngularUnits.convertToDisplayStr(dT);
    dP = parentTabPane.localAngularUnits.convertFrom(dP);
    String dPstr = parentTabPane.localAngularUnits.convertToDisplayStr(dP);
    StringBuffer buffer = new StringBuffer(512);
    /**
     * Need to display the reference position for each test run only once.
     * For the rest of the table, it's not needed.
     */
    if (bdisplayRefPosInResults) {
      bdisplayRefPosInResults = false;
      buffer.append(testName).append(dataTokenizer);
      buffer.append(refXstr).append("  ").append(refYstr).append("  ").
          append(refZstr).append(dataTokenizer);
    }
    else {
      // Later rows put a single space in the Type and reference columns, so every row keeps the
      // same eleven fields.
      buffer.append(" ").append(dataTokenizer);
      buffer.append(" ").append(dataTokenizer);
    }
    // Date and time are both formatted from the sample time passed in data[3].
    buffer.append(XTime.getDate(currentTime)).append(dataTokenizer);
    buffer.append(XTime.getTime(currentTime)).append(dataTokenizer);
    buffer.append(totalstr).append(dataTokenizer);
    buffer.append(dXstr).append(dataTokenizer);
    buffer.append(dYstr).append(dataTokenizer);
    buffer.append(dZstr).append(dataTokenizer);
    buffer.append(dRstr).append(dataTokenizer);
    buffer.append(dTstr).append(dataTokenizer);
    buffer.append(dPstr);
    updateResults(buffer.toString());
  }
  /**
   * Re-enables Start/Stop, Home and the three mode buttons. Clear, Save and Save As are only
   * turned on when the table holds data, and are otherwise left as they were. Measure is not
   * touched here.
   */
  private void restoreControlsToInitialState() {
    ctrlStartStop.setEnabled(true);
    ctrlHome.setEnabled(true);
    ctrlClosureCheck.setEnabled(true);
    ctrlStaticCheck.setEnabled(true);
    ctrlDynamicCheck.setEnabled(true);
    if (resultsPanel.isDataAvailable()) {
      ctrlClear.setEnabled(true);
      ctrlSave.setEnabled(true);
      ctrlSaveAs.setEnabled(true);
    }
  }
  /**
   * Disables everything first, so nothing can be pressed while the start command is pending.
   * Start/Stop comes back through StartTestCompleteListener, or through
   * restoreControlsToInitialState if the static dialog is cancelled.
   */
  private void runStartTest() {
    ctrlStartStop.setEnabled(false);
    ctrlHome.setEnabled(false);
    ctrlClosureCheck.setEnabled(false);
    ctrlStaticCheck.setEnabled(false);
    ctrlDynamicCheck.setEnabled(false);
    ctrlClear.setEnabled(false);
    ctrlSave.setEnabled(false);
    ctrlSaveAs.setEnabled(false);

    switch (testType) {
      case CLOSURE_TEST:
        runClosureTest();
        break;
      case STATIC_TEST:
        runStaticTest();
        break;
      case DYNAMIC_TEST:
        runDynamicTest();
        break;
    }
  }
  private void runClosureTest() {
    // The closure and dynamic starts send only the command code; their completions run through the
    // shared StartTestCompleteListener.
    Object[] data = new Object[1];
    data[0] = new Integer(OpChecksThread.START_CLOSURE_REPEAT_TEST); //closure test setup command

    if (startTestListener == null) startTestListener = new StartTestCompleteListener();
    parentTabPane.doThreadTransaction(data, "", startTestListener);
  }
  private void runDynamicTest() {
    Object[] data = new Object[1];
    data[0] = new Integer(OpChecksThread.START_DYNAMIC_REPEAT_TEST); //dynamic test setup command

    if (startTestListener == null) startTestListener = new StartTestCompleteListener();
    parentTabPane.doThreadTransaction(data, "", startTestListener);
  }
  private void runStaticTest() {
    if (inputDialogForStaticTest == null)
      inputDialogForStaticTest = new InputDialog(OperationalChecks.parentAppFrame, res.getString("Enter_Delay_title"), res.getString("Please_enter_delay"), "2", new DoubleValidatingDocument());

    //center the dialog over this panel
    Dimension dlgSize = inputDialogForStaticTest.getPreferredSize();
    Dimension pnlSize = this.getSize();
    Point pnlLoc = this.getLocationOnScreen();
    P.rintln("panel loc = " + pnlLoc);
    P.rintln("panel size = " + pnlSize);
    P.rintln("dlg size = " + dlgSize);
    inputDialogForStaticTest.setLocation(
        (pnlSize.width - dlgSize.width) / 2 + pnlLoc.x,
        (pnlSize.height - dlgSize.height) / 2 + pnlLoc.y);
    inputDialogForStaticTest.setVisible(true);
    String delayStr = inputDialogForStaticTest.getInput();
    // A null or empty input counts as cancel. Otherwise the command array holds the start code,
    // the shared sample listener and the delay as a Double.
    if (delayStr != null && delayStr.length() != 0) { //process it
      Object[] data = new Object[3];
      data[0] = new Integer(OpChecksThread.START_STATIC_REPEAT_TEST); //static test setup command
      if (startTestListener == null) startTestListener = new StartTestCompleteListener();
      data[1] = measureDataListener;

      P.rintln("Delay string = " + delayStr);
      double userDelay = Double.parseDouble(delayStr);
      // Any delay below 1e-14, including zero and negative values, is replaced by 1.0; an input of
      // "2" is sent as 2.0.
      if (userDelay < 0.00000000000001) {
        userDelay = 1.0;
      }
      data[2] = new Double(userDelay);
      parentTabPane.doThreadTransaction(data, "", startTestListener);
    }
    else { //cancelled by user
      restoreControlsToInitialState();
    }

  }
  private void runStopTest() {
    // The flag is cleared at once, before the stop completes, so queued samples and late dynamic
    // replies already see the test as over. The reference and the first-row flag are reset only
    // later, in StopTestCompleteListener.
    btestInProgress = false;
    ctrlMeasure.setEnabled(false);

    Object[] data = new Object[2];
    data[0] = new Integer(OpChecksThread.STOP_TEST); //stop test command

    if (stopTestListener == null) stopTestListener = new StopTestCompleteListener();
    data[1] = measureDataListener;
    parentTabPane.doThreadTransaction(data, "", stopTestListener);
  }
  void ctrlStartStop_actionPerformed(ActionEvent e) {
    // A label matching neither resource string does nothing.
    if (ctrlStartStop.getText().equals(res.getString("Start_Test"))) {
      runStartTest();
    }
    else if (ctrlStartStop.getText().equals(res.getString("Stop_Test"))) {
      runStopTest();
    }
  }
  protected void onFocusLost() {
    super.onFocusLost();
    // Leaving the panel stops a test whose button already reads Stop_Test, so a test does not keep
    // running on a hidden tab.
    if (ctrlStartStop.getText().equals(res.getString("Stop_Test"))) {
      runStopTest();
    }
  }
  /**
   * Only Start/Stop and Home are switched here; the mode buttons and Measure keep their state.
   */
  protected void enableAllControls(boolean enable) {
    ctrlStartStop.setEnabled(enable);
    ctrlHome.setEnabled(enable);
  }
  //----------------------------------------------------------------------------
  private void enableTestTypeButton(boolean benable) {
    // Only the button of the current mode can be enabled and the other two are always disabled, so
    // the mode cannot change while a test is running.
    switch (testType) {
      case CLOSURE_TEST:
        ctrlClosureCheck.setEnabled(benable);
        ctrlStaticCheck.setEnabled(false);
        ctrlDynamicCheck.setEnabled(false);
        break;
      case STATIC_TEST:
        ctrlStaticCheck.setEnabled(benable);
        ctrlClosureCheck.setEnabled(false);
        ctrlDynamicCheck.setEnabled(false);
        break;
      case DYNAMIC_TEST:
        ctrlDynamicCheck.setEnabled(benable);
        ctrlClosureCheck.setEnabled(false);
        ctrlStaticCheck.setEnabled(false);
        break;
    }
  }
  //----------------------------------------------------------------------------
  /**
   * The following routines process actions on Closure, Static and Dynamic buttons.
   */
  void onClosureTestSelected(ActionEvent e) {
    // testType is read when Start is pressed and on every Measure press. The white background
    // marks the chosen mode and gray marks the others.
    testType = CLOSURE_TEST;
    ctrlClosureCheck.setBackground(Color.white);
    ctrlStaticCheck.setBackground(Color.gray);
    ctrlDynamicCheck.setBackground(Color.gray);
  }
  void onStaticTestSelected(ActionEvent e) {
    testType = STATIC_TEST;
    ctrlStaticCheck.setBackground(Color.white);
    ctrlClosureCheck.setBackground(Color.gray);
    ctrlDynamicCheck.setBackground(Color.gray);
  }
  void onDynamicTestSelected(ActionEvent e) {
    testType = DYNAMIC_TEST;
    ctrlDynamicCheck.setBackground(Color.white);
    ctrlClosureCheck.setBackground(Color.gray);
    ctrlStaticCheck.setBackground(Color.gray);
  }
  void onMeasure(ActionEvent e) {
    if (testType == DYNAMIC_TEST) {

      // Measure stays disabled until DynamicMeasureCompleteListener handles the reply, so only one
      // MEASURE command is pending at a time.
      ctrlMeasure.setEnabled(false);
      Object[] data = new Object[1];
      data[0] = new Integer(OpChecksThread.MEASURE); //dynamic measure command
      if (dynamicMeasureListener == null) {
        dynamicMeasureListener = new DynamicMeasureCompleteListener();
      }
      parentTabPane.doThreadTransaction(data, "", dynamicMeasureListener);
    }
    else if (testType == CLOSURE_TEST) { //need to store closure data
      // Any nonzero distanceStatus reports the data as invalid and stops the whole closure test
      // instead of writing a row.
      if (parentTabPane.distanceStatus != 0) { //stop the closure check
        XTool.displayErrorToUser(OperationalChecks.parentAppFrame,
                                 res.getString("Error"),
                                 res.getString("Measured_data_invalid"));
        runStopTest();
        return;
      }

      double closure = parentTabPane.closureMath.getClosureAgainstTMR(
          parentTabPane.targetType, parentTabPane.sightMode,
          parentTabPane.radialDistanceUnCorrected * 1000000);
      String closureStr = parentTabPane.localLinearUnits.convertToDisplayStr(closure);
      ctrlTotal.setText(closureStr);

      double currentTime = parentTabPane.measurementTime;
      // The row shows the current point converted to Cartesian X, Y and Z, and the closure value
      // appears in both the Total and dR columns, with the other deviation columns left blank.
      double currPosition[] = new double[] {parentTabPane.radialDistance,
          parentTabPane.azimuthAngle, parentTabPane.zenithAngle};
      XMath.pointSphereToCart(currPosition);
      String xstr = parentTabPane.localLinearUnits.convertToDisplayStr(currPosition[0]);
      String ystr = parentTabPane.localLinearUnits.convertToDisplayStr(currPosition[1]);
      String zstr = parentTabPane.localLinearUnits.convertToDisplayStr(currPosition[2]);
      StringBuffer buffer = new StringBuffer(512);
      buffer.append(res.getString("Closure")).append(dataTokenizer);
      buffer.append(xstr).append("  ").append(ystr).append("  ").append(zstr).
          append(dataTokenizer);
      buffer.append(XTime.getDate(currentTime)).append(dataTokenizer);
      buffer.append(XTime.getTime(currentTime)).append(dataTokenizer);
      buffer.append(closureStr).append(dataTokenizer);
      buffer.append(" ").append(dataTokenizer);
      buffer.append(" ").append(dataTokenizer);
      buffer.append(" ").append(dataTokenizer);
      buffer.append(closureStr).append(dataTokenizer);
      buffer.append(" ").append(dataTokenizer);
      buffer.append(" ");
      updateResults(buffer.toString());
    }
  }
  //----------------------------------------------------------------------------
  /**
   * This class implements
   * 1) the MeasureDataListener and will listen for measurement data events
   * 2) Runnable in order to process the data on the Swing thread
   */
  private class StaticMeasureDataImplementer implements MeasureDataListener, Runnable {
    /**
     * The Vector queues whole batches between dataAvailable and run; being a Vector, its add and
     * remove calls are synchronized.
     */
    private Vector dataList;
    public StaticMeasureDataImplementer() {
      // Initial capacity of 1000 batches, growing by 1000 at a time.
      dataList = new Vector(1000, 1000);
    }
    public void dataAvailable(MeasureDataEvent evt) {
      try {
        // The batch is read in the callback itself and only queued here; display work is left to
        // run. A failing read is printed and that batch is lost.
        MeasurePointData[] data = parentTabPane.getInterface().readMeasurePointData(
            evt.getNumMeasurements());
        dataList.add(data);
        SwingUtilities.invokeLater(this);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }
    public void run() {
      // While no test is running, the queued batches are dropped and nothing is shown. Each
      // dataAvailable queues one batch and one run, so each run takes at most one batch.
      if (dataList.isEmpty() || !btestInProgress) {
        dataList.clear();
        return; //no more data to process
      }
      MeasurePointData pointData[] = (MeasurePointData[]) dataList.
          remove(0);

      // Only the first point of each batch is used, and a batch without one is skipped.
      if (pointData == null || pointData[0] == null) {
        return;
      }
      // A nonzero status on the first point stops the test and drops all queued batches, so no
      // further rows come from that run.
      if (pointData[0].status() != 0) { //user to be informed and stop the test
        XTool.displayErrorToUser(OperationalChecks.parentAppFrame,
                                 res.getString("Error"),
                                 res.getString("Measured_data_invalid"));
        runStopTest();
        dataList.clear();
        return;
      }
      displayTargetPosition(pointData[0].time(),
                            pointData[0].azimuth(),
                            pointData[0].zenith(),
                            pointData[0].distance(),
                            pointData[0].status(),
                            true);
    }
  }
  //----------------------------------------------------------------------------
  /**
   * The following inner classes implement the ThreadListener interface in order
   * to process the completion of the commands sent to the command thread.
   */
  private class DynamicMeasureCompleteListener implements ThreadListener,
      Runnable {
    /**
     * The reply is kept between commandComplete and run, so a second completion before run
     * executes would replace it; disabling Measure during a request prevents this.
     */
    private Object[] data;
    public void commandComplete() {
      // The response is read in the callback and handled on the Swing thread by run.
      data = opChecksThread.peekResponse();
      SwingUtilities.invokeLater(this);
    }
    public void run() {
      // data[0] null means success, and data[2] must then hold radial, azimuth, zenith and time,
      // as SetDeviationResults requires. A reply that comes after Stop adds no row. Start/Stop is
      // re-enabled whether or not the command succeeded, Measure only while the test runs.
      if (data[0] == null && btestInProgress) { //command was successful
        if (testType == DYNAMIC_TEST && data[2] != null) {
          SetDeviationResults(res.getString("Dynamic"), (double[]) data[2]);
        }
      }
      ctrlStartStop.setEnabled(true);
      ctrlMeasure.setEnabled(btestInProgress);
    }
  }
  private class StartTestCompleteListener implements ThreadListener, Runnable {
    /**
     * Reply to the start command: data[0] is null on success, and for a dynamic start data[2]
     * carries the reference position.
     */
    private Object[] data;
    public void commandComplete() {
      data = opChecksThread.peekResponse();
      SwingUtilities.invokeLater(this);
    }
    public void run() {
      // The label becomes Stop_Test and the button is enabled even when the start failed. The
      // failure branch then sends a stop, whose completion sets the label back to Start_Test.
      enableTestTypeButton(true);
      ctrlStartStop.setText(res.getString("Stop_Test"));
      ctrlStartStop.setEnabled(true);
      if (data[0] == null) { //command was successful
        if (testType == DYNAMIC_TEST && data[2] != null) {
          // The reference is set only when none exists, which is always the case after a completed
          // stop.
          if (referenceSpherPosition == null) { //need to set a reference position
            referenceSpherPosition = new double[3];
            XMath.pointCopyToFrom(referenceSpherPosition, (double[]) data[2]);
          }
          // A dynamic start without a reference in its reply still marks the test as running but
          // leaves Measure disabled.
          ctrlMeasure.setEnabled(true);
        }
        else if (testType == CLOSURE_TEST) {
          ctrlMeasure.setEnabled(true);
        }
        // Set last, after the reference and buttons, so samples handled later in this Swing event
        // see a complete state.
        btestInProgress = true;
      }
      else {
        runStopTest(); //bail out of the test; something went wrong
      }
    }
  }
  private class StopTestCompleteListener implements ThreadListener, Runnable {
    public void commandComplete() {
      // The reference and the first-row flag are reset in the callback itself, before run is
      // queued; the next run then records a new reference and writes its first row with the test
      // name.
      referenceSpherPosition = null;
      bdisplayRefPosInResults = true;
      SwingUtilities.invokeLater(this);
    }
    public void run() {
      // Measure is not re-enabled here; runStopTest already disabled it.
      ctrlStartStop.setText(res.getString("Start_Test"));
      restoreControlsToInitialState();
    }
  }
}
