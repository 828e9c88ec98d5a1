/*
 * Runs an ADM deviation test as a Swing tab pane: it shows the live radial distance and closure,
 * lets the user start and stop a test, take measurements and change settings, and lists each
 * result in a table. Each command goes to a background command thread through
 * parentTabPane.doThreadTransaction. A listener's commandComplete picks up the reply with
 * peekResponse, or reads it later in run, and invokeLater moves the screen update onto the event
 * dispatch thread. The Start/Stop button text records which phase the test is in, and
 * btestInProgress holds back beam-break handling while a test runs. Small adapter classes route
 * button and resize events back to the pane.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;

// pane in tab when Deviation check selected
public class OpChecksADMPane extends OpChecksPanel {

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

  /**
   * Large read-only readout for the radial distance in local units, written by
   * displayTargetPosition, which also sets its colour on each update.
   */
  JTextField ctrlInter = new JTextField();
  /**
   * Readout for the closure against TMR, written and coloured alongside ctrlInter.
   */
  JTextField ctrlClosure = new JTextField();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel1Units = new JLabel();
  JLabel jLabel2Units = new JLabel();

  JLabel jLabel3Units = new JLabel();
  /**
   * Readout for the accuracy value from the latest measurement, written by SetDeviationResults;
   * its font follows the other two readouts on resize.
   */
  JTextField ctrlAccuracy = new JTextField();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  Border border4;
  TitledBorder titledBorder1;
  Border border5;
  JPanel jPanel6 = new JPanel();
  GridLayout gridLayout3 = new GridLayout();
  JButton ctrlStartStop = new JButton();
  JButton ctrlSettings = new JButton();
  JButton ctrlMeasure = new JButton();


  // definitions for the display panel ( columns, etc ) ...
  public final OpChecksTableColumnData[] columns = { referencePositionColumn, dateColumn,
          timeColumn, new OpChecksTableColumnData(res.getString("Accuracy"), 100,
                  SwingConstants.RIGHT), };

  // the heading strings for the saved columns
  String resultHeading;

  // true while a test is running
  private boolean btestInProgress = false;

  /**
   * Created on the first start and reused for the stop command, so one instance handles the
   * replies to both START_ADM_TEST and STOP_ADM_TEST.
   */
  private StartStopTestCompleteListener startStopTestListener;

  private ADMMeasureCompleteListener admMeasureListener;
  /**
   * Sample count sent with every ADM_TEST_MEASURE request; replaced only by setADMSettings.
   */
  private int nIfSamples = 1000;
  /**
   * Measurement time in seconds; refreshed from the controller's microsecond value before the
   * settings dialog opens, and written back in microseconds by setADMSettings.
   */
  private double nMeasTimeSecs = 15; // default
  /**
   * This and setResetPt are only handed to the settings dialog; nothing in this class changes
   * them.
   */
  private boolean setBacksight = false;
  private boolean setResetPt = false;
  /**
   * Built anew on each Settings click and shown later by admMeasureTimeReadListener once the read
   * reply arrives.
   */
  private OpChecksADMSettingsDlg admSettingsDlg;
  private OpChecksADMPane.ADMMeasureTimeReadListener admMeasureTimeReadListener;
  /**
   * Set only when this pane enabled the ADM itself and got a success reply; onFocusLost checks it
   * before sending DISABLE_ADM.
   */
  private boolean admIsTurnedOn;

  GridLayout gridLayout2 = new GridLayout();

  // construct the pane
  public OpChecksADMPane( String appName ) {
    super( appName );
    // Both shared references are taken before jbInit runs, because the layout code reads
    // parentTabPane.localLinearUnits to build the unit labels.
    parentTabPane = OperationalChecks.parentApp;
    opChecksThread = OperationalChecks.parentAppCommandThread;
    admMeasureTimeReadListener = new ADMMeasureTimeReadListener( this );
    // A failure while building the layout is printed, and construction still completes.
    try {
      jbInit();
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  //Component initialisation
  private void jbInit() throws Exception {

    // The base class is initialized before the inherited buttons ctrlHome, ctrlClear, ctrlSave and
    // ctrlSaveAs are configured and added below.
    super.initialize();

    // The results table uses the four columns declared in columns, and the order of each row built
    // in SetDeviationResults must match them.
    resultsPanel = new OpChecksTableDisplay( null, columns, null );

    border3 = BorderFactory.createCompoundBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.white,
            new Color( 134, 134, 134 ) ), res.getString( "Position_Monitor" ) ), BorderFactory
            .createEmptyBorder( 2, 2, 2, 2 ) );
    border1 = BorderFactory.createLineBorder( Color.white, 1 );
    titledBorder2 = new TitledBorder( border1, res.getString( "Tests_Detailed" ) );
    border2 = BorderFactory.createCompoundBorder( titledBorder2, BorderFactory
            .createEmptyBorder( 2, 2, 2, 2 ) );

    border4 = new EtchedBorder( EtchedBorder.RAISED, Color.white, new Color( 134, 134, 134 ) );
    titledBorder1 = new TitledBorder( border4, res.getString( "Tests" ) );
    border5 = BorderFactory.createCompoundBorder( titledBorder1, BorderFactory
            .createEmptyBorder( 2, 2, 2, 2 ) );
    // Two rows (set further down): the top row holds the live readouts and the bottom row holds
    // the results table and the button column.
    this.setLayout( gridLayout2 );
    jPanel1.setLayout( gridLayout1 );
    jPanel1.setBorder( border3 );
    jPanel1.setMaximumSize( new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE ) );
    jPanel1.setMinimumSize( new Dimension( 200, 125 ) );
    jPanel1.setPreferredSize( new Dimension( 50, 50 ) );
    jPanel2.setBorder( border2 );
    jPanel2.setMinimumSize( new Dimension( 200, 125 ) );
    jPanel2.setPreferredSize( new Dimension( 50, 50 ) );
    jPanel2.setLayout( gridBagLayout3 );
    gridLayout1.setColumns( 2 );
    gridLayout1.setHgap( 25 );
    jPanel3.setLayout( gridBagLayout1 );
    jPanel4.setLayout( gridBagLayout2 );

    ctrlInter.setBackground( Color.black );
    ctrlInter.setFont( new java.awt.Font( "SansSerif", Font.BOLD, 30 ) );
    ctrlInter.setEditable( false );
    ctrlInter.setHorizontalAlignment( SwingConstants.RIGHT );

    ctrlClosure.setBackground( Color.black );
    ctrlClosure.setFont( new java.awt.Font( "SansSerif", Font.BOLD, 30 ) );
    ctrlClosure.setForeground( Color.white );
    ctrlClosure.setEditable( false );
    ctrlClosure.setHorizontalAlignment( SwingConstants.RIGHT );

    StringBuffer szTmp = new StringBuffer( 100 );
    // display up to 4 chars of the units name
    szTmp.append( parentTabPane.localLinearUnits.displayName() );
    StringBuffer szUnits = new StringBuffer( 100 );
    // Units text is the display name cut to its first four characters and put in parentheses, so a
    // name "abcdef" shows as "(abcd)" and "ab" as "(ab)".
    if( szTmp.length() > 4 ) {
      szUnits.append( "(" ).append( (szTmp.substring( 0, 4 )) ).append( ")" );
    } else {
      szUnits.append( "(" ).append( szTmp ).append( ")" );
    }
    String szDisplayUnits = szUnits.toString();

    jLabel1Units.setText( szDisplayUnits );
    jLabel2Units.setText( szDisplayUnits );
    jLabel3Units.setText( szDisplayUnits );

    jLabel1Units.setHorizontalTextPosition( SwingConstants.CENTER );
    jLabel1Units.setVerticalTextPosition( SwingConstants.TOP );
    jLabel2Units.setHorizontalTextPosition( SwingConstants.CENTER );
    jLabel2Units.setVerticalTextPosition( SwingConstants.TOP );
    jLabel3Units.setHorizontalTextPosition( SwingConstants.CENTER );
    jLabel3Units.setVerticalTextPosition( SwingConstants.TOP );

    jLabel1.setFont( new java.awt.Font( "Dialog", Font.BOLD, 25 ) );
    jLabel1.setText( res.getString( "3D" ) );
    jLabel2.setFont( new java.awt.Font( "Dialog", Font.BOLD, 25 ) );
    jLabel2.setText( res.getString( "Cl" ) );
    jLabel3.setFont( new java.awt.Font( "SansSerif", Font.BOLD, 25 ) );
    jLabel3.setHorizontalAlignment( SwingConstants.CENTER );
    jLabel3.setText( res.getString( "Accuracy" ) );

    ctrlAccuracy.setBackground( Color.black );
    ctrlAccuracy.setFont( new java.awt.Font( "SansSerif", Font.BOLD, 30 ) );
    ctrlAccuracy.setForeground( Color.white );
    ctrlAccuracy.setEditable( false );
    ctrlAccuracy.setHorizontalAlignment( SwingConstants.RIGHT );

    this.setMaximumSize( new Dimension( 5000, 4000 ) );
    this.setMinimumSize( new Dimension( 550, 425 ) );
    this.setPreferredSize( new Dimension( 550, 425 ) );
    // Each resize fits the readout font again through onComponentResized.
    this.addComponentListener( new OpChecksADMPane_this_componentAdapter( this ) );
    jPanel6.setLayout( gridLayout3 );
    gridLayout3.setColumns( 1 );
    // Seven rows, one for each button added at the end of jbInit.
    gridLayout3.setRows( 7 );
    gridLayout3.setVgap( 1 );

    ctrlStartStop.setMnemonic( 'T' );
    ctrlStartStop.setText( res.getString( "Start_Test" ) );
    ctrlStartStop.addActionListener( new OpChecksADMPane_ctrlStartStop_actionAdapter(
            this ) );

    ctrlHome.setMnemonic( 'H' );
    ctrlHome.setText( res.getString( "Home" ) );
    ctrlHome.addActionListener( new OpChecksADMPane_ctrlHome_actionAdapter( this ) );

    ctrlSettings.setText( res.getString( "Settings_" ) );
    ctrlSettings
            .addActionListener( new OpChecksADMPane_ctrlSettings_actionAdapter( this ) );
    ctrlMeasure.setText( res.getString( "Measure" ) );
    ctrlMeasure
            .addActionListener( new OpChecksADMPane_ctrlMeasure_actionAdapter( this ) );
    // Measure stays disabled until a start reply succeeds and the test is running.
    ctrlMeasure.setEnabled( false );
    ctrlMeasure.setMnemonic( 'M' );
    gridLayout2.setRows( 2 );
    this.add( jPanel1, null );
    jPanel1.add( jPanel3, null );
    // Column 0 holds each caption with its unit label below it, and column 1 holds the readout
    // spanning both of those rows, so each value sits beside its caption.
    jPanel3.add( ctrlInter, new GridBagConstraints( 1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 2, 2, 2, 2 ), 15, 15 ) );
    jPanel3.add( ctrlClosure, new GridBagConstraints( 1, 2, 1, 2, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 2, 2, 2 ), 15, 15 ) );
    jPanel3.add( jLabel1, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 2, 2, 2, 3 ), 5,
            5 ) );
    jPanel3.add( jLabel1Units, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 2, 2, 3 ), 0, 0 ) );
    jPanel3.add( jLabel2, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 2, 2, 2, 3 ), 5,
            5 ) );
    jPanel3.add( jLabel2Units, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 2, 2, 3 ), 0, 0 ) );
    jPanel1.add( jPanel4, null );
    jPanel4.add( jLabel3, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 2, 5, 2 ),
            5, 5 ) );
    jPanel4.add( jLabel3Units, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 2, 2, 2 ), 0, 0 ) );
    jPanel4.add( ctrlAccuracy, new GridBagConstraints( 0, 2, 1, 2, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 2, 2, 2 ),
            15, 15 ) );
    this.add( jPanel2, null );
    // The table in column 1 grows both ways, while the button column to its right stretches only
    // vertically.
    jPanel2.add( resultsPanel, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 2, 2, 2 ),
            200, 100 ) );
    jPanel2.add( jPanel6, new GridBagConstraints( 2, 0, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 2, 5, 2, 2 ), 0,
            25 ) );
    jPanel6.add( ctrlSettings, null );
    jPanel6.add( ctrlStartStop, null );
    jPanel6.add( ctrlHome, null );
    jPanel6.add( ctrlMeasure, null );
    jPanel6.add( ctrlClear, null );
    jPanel6.add( ctrlSave, null );
    jPanel6.add( ctrlSaveAs, null );
  }

  /**
   * Uses the distance readout's font metrics to measure the text of both top readouts, asks
   * XTool.calculateMaxFontThatFits for the largest font that fits the wider one within
   * oldDimension, and gives that font to all three readouts so they match. It is also called with
   * a null event from displayTargetPosition, and it never reads the event.
   */
  final void onComponentResized( ComponentEvent e ) {
    Font tempFont = null;

    // use the text width to find which field is longest

    Font currFont = ctrlInter.getFont();
    FontMetrics fontMetrics = ctrlInter.getFontMetrics( currFont );
    int interTextLen = fontMetrics.stringWidth( ctrlInter.getText() );
    int closureTextLen = fontMetrics.stringWidth( ctrlClosure.getText() );
    int maxStringLen = Math.max( interTextLen, closureTextLen );
    // Both readouts are empty before the first position arrives, leaving no text to fit, so the
    // fonts are left unchanged.
    if( maxStringLen == 0 ) {
      return;
    }
    // On equal widths the distance readout is used for the fit.
    if( interTextLen < closureTextLen )
    // calc based on longest of the two
    {
      tempFont = XTool.calculateMaxFontThatFits( ctrlClosure, oldDimension );
    } else {
      tempFont = XTool.calculateMaxFontThatFits( ctrlInter, oldDimension );
    }

    // When no fitting font is found, the current fonts stay.
    if( tempFont == null ) {
      return;
    }

    // update the fonts of all controls in the group
    ctrlInter.setFont( tempFont );
    ctrlClosure.setFont( tempFont );
    ctrlAccuracy.setFont( tempFont );
  }

  /**
   * Shows the live position: the radial distance and the closure against TMR, both converted to
   * local units, coloured by parentTabPane.overallStatus.
   */
  public void displayTargetPosition() {
    // display based on local units
    double[] polar = {
            parentTabPane.radialDistance, parentTabPane.azimuthAngle, parentTabPane.zenithAngle };
    // Only polar[0], the radial distance, is displayed; the two angles are gathered into the array
    // but not shown.
    ctrlInter.setText( parentTabPane.localLinearUnits.convertToDisplayStr( polar[0] ) );
    // also get closure against TMR
    double closure = parentTabPane.closureMath.getClosureAgainstTMR( parentTabPane.targetType,
            parentTabPane.sightMode, parentTabPane.radialDistanceUnCorrected * 1000000 );
    ctrlClosure.setText( parentTabPane.localLinearUnits.convertToDisplayStr( closure ) );

    // resize the fields to fit the largest in the combined group
    if( !fontCalculatedOnce ) {
      onComponentResized( null );
      fontCalculatedOnce = true;
    }
    // A status of 0 shows white text; any other value shows red and, when no test is running,
    // hands off to the base class beam-break handling.
    if( parentTabPane.overallStatus == 0 ) {
      ctrlInter.setForeground( Color.white );
      ctrlClosure.setForeground( Color.white );
    } else {
      ctrlInter.setForeground( Color.red );
      ctrlClosure.setForeground( Color.red );
      if( !btestInProgress ) // only when no test is running
      {
        super.handleBeamBreak();
      }
    }
  }

  /**
   * Takes a measurement reply laid out as [0] accuracy value, [1..3] a position that
   * XMath.pointSphereToCart converts to cartesian, [4] a time value for XTime, then updates the
   * accuracy readout and adds one table row.
   */
  void SetDeviationResults( double[] deviations ) {
    double squareRootSumSquaredVals = deviations[0];

    // The position is copied into its own array, so the in-place conversion leaves deviations
    // unchanged.
    double[] targetPositionCart = { deviations[1], deviations[2], deviations[3] };

    // display based on local units
    String squareRootSumSquaredValsStr = parentTabPane.localLinearUnits
            .convertToDisplayStr( squareRootSumSquaredVals );
    ctrlAccuracy.setText( squareRootSumSquaredValsStr );

    // convert the position to cartesian
    XMath.pointSphereToCart( targetPositionCart );
    String xunitValueStr = parentTabPane.localLinearUnits
            .convertToDisplayStr( targetPositionCart[0] );
    String yunitValueStr = parentTabPane.localLinearUnits
            .convertToDisplayStr( targetPositionCart[1] );
    String zunitValueStr = parentTabPane.localLinearUnits
            .convertToDisplayStr( targetPositionCart[2] );

    // The row holds "x  y  z", date, time and accuracy separated by dataTokenizer, in the same
    // order as the four table columns.
    StringBuffer szTmp = new StringBuffer( 256 );
    szTmp.append( xunitValueStr ).append( "  " ).append( yunitValueStr ).append( "  " ).append(
            zunitValueStr ).append( dataTokenizer );

    szTmp.append( XTime.getDate( deviations[4] ) ).append( dataTokenizer );
    szTmp.append( XTime.getTime( deviations[4] ) ).append( dataTokenizer );

    szTmp.append( squareRootSumSquaredValsStr );

    // add to display
    updateResults( szTmp.toString() );
  }

  /**
   * Handles the replies to both start and stop; the phase is read from the button text rather than
   * stored separately.
   */
  private class StartStopTestCompleteListener implements ThreadListener, Runnable {

    Object[] responseData = null;

    public void commandComplete() {
      // The reply is captured on the command thread when the command completes, and the captured
      // array is what run later examines.
      responseData = opChecksThread.peekResponse();
      SwingUtilities.invokeLater( this ); // update GUI
    }

    // runs on the event dispatch thread
    public void run() {
      // Any reply other than success (null first element) clears the in-progress flag, with no end
      // command sent, and is then taken as the reply to a stop, which gives the controls back. The
      // button text tells whether a reply is to a start or a stop, so one listener serves both
      // commands START_ADM_TEST and STOP_ADM_TEST.
      if( !(responseData != null && responseData[0] == null) ) {
        OpChecksADMPane.this.runStopTest( false );
        OpChecksADMPane.this.ctrlStartStop.setText( OpChecksADMPane.this.res
                .getString( "Stop_Test" ) );
      }
      // A successful start reply finds the button still reading Start_Test, because runStartTest
      // only disabled it, so this branch moves to the running state with Stop_Test shown and
      // Measure enabled.
      if( OpChecksADMPane.this.ctrlStartStop.getText()
              .equals( OpChecksADMPane.this.res.getString( "Start_Test" ) ) ) {
        OpChecksADMPane.this.ctrlStartStop.setEnabled( true );
        OpChecksADMPane.this.ctrlStartStop.setText( OpChecksADMPane.this.res
                .getString( "Stop_Test" ) );
        OpChecksADMPane.this.ctrlMeasure.setEnabled( true );
      } else if( OpChecksADMPane.this.ctrlStartStop.getText()
              .equals( OpChecksADMPane.this.res.getString( "Stop_Test" ) ) ) {
        OpChecksADMPane.this.ctrlStartStop.setEnabled( true );
        OpChecksADMPane.this.ctrlStartStop.setText( OpChecksADMPane.this.res
                .getString( "Start_Test" ) );
        OpChecksADMPane.this.ctrlSettings.setEnabled( true );
        OpChecksADMPane.this.ctrlHome.setEnabled( true );
        OpChecksADMPane.this.ctrlMeasure.setEnabled( false );
        // Clear and Save come back only when the table holds data; runStartTest disabled them at
        // the start.
        if( OpChecksADMPane.this.resultsPanel.isDataAvailable() ) {
          OpChecksADMPane.this.ctrlClear.setEnabled( true );
          OpChecksADMPane.this.ctrlSave.setEnabled( true );
          OpChecksADMPane.this.ctrlSaveAs.setEnabled( true );
        }
      } // stop test
    }
  }

  /**
   * Handles ADM_TEST_MEASURE replies: element 0 is null on success and element 2 carries the
   * deviations array given to SetDeviationResults.
   */
  private class ADMMeasureCompleteListener implements ThreadListener, Runnable {

    private Object[] data;

    public void commandComplete() {
      data = opChecksThread.peekResponse();
      SwingUtilities.invokeLater( this ); // update GUI
    }

    // runs on the event dispatch thread

    public void run() {
      // On an error, or a reply with no data, the results stay as they were.
      if( data[0] == null && data[2] != null ) {
        double[] deviations = (double[]) data[2];
        SetDeviationResults( deviations );
      }

      // The buttons come back whether or not the measurement succeeded, so the user can measure
      // again.
      ctrlStartStop.setEnabled( true );
      ctrlMeasure.setEnabled( true );
    }
  }

  /**
   * Asks the user to confirm the placement first, then locks the controls and sends
   * START_ADM_TEST; StartStopTestCompleteListener unlocks them when the reply arrives.
   */
  private void runStartTest() {
    int ret = JOptionPane.showOptionDialog( this, (res
            .getString( "Please_place_the_SMR" ) + "\n" + res.getString( "The_test_starts_by" )),
            res.getString( "Instruction" ), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE, null, null, null );

    // Only the cancel choice aborts here; any other return value goes on to start the test.
    if( ret == JOptionPane.CANCEL_OPTION ) {
      return;
    }

    ctrlClear.setEnabled( false );
    ctrlSave.setEnabled( false );
    ctrlSaveAs.setEnabled( false );

    ctrlStartStop.setEnabled( false );
    ctrlSettings.setEnabled( false );
    ctrlHome.setEnabled( false );
    // Set before the command goes out, so displayTargetPosition holds back beam-break handling
    // from this point on.
    btestInProgress = true;
    // start the ADM test
    Object[] args = { new Integer( OpChecksThread.START_ADM_TEST ) };
    if( startStopTestListener == null ) {
      startStopTestListener = new StartStopTestCompleteListener();
    }
    parentTabPane.doThreadTransaction( args, "", startStopTestListener );
  }

  /**
   * Always clears the running flag. With sendCancel false no command is sent, which is how the
   * listener resets after a failed reply; with true it sends STOP_ADM_TEST, and its reply reaches
   * the same listener, which restores the controls.
   */
  private void runStopTest( boolean sendCancel ) {
    btestInProgress = false;
    if( sendCancel ) {
      // end the ADM test
      Object[] args = { new Integer( OpChecksThread.STOP_ADM_TEST ) };
      parentTabPane.doThreadTransaction( args, "", startStopTestListener );
    }
  }

  /**
   * The button text is the test state: Start_Test starts a test and Stop_Test ends the running
   * one.
   */
  void ctrlStartStop_actionPerformed( ActionEvent event ) {
    if( ctrlStartStop.getText().equals( res.getString( "Start_Test" ) ) ) {
      runStartTest();
    } else if( ctrlStartStop.getText().equals( res.getString( "Stop_Test" ) ) ) {
      runStopTest( true );
    }
  }

  /**
   * When the tracker is ADM-capable but the ADM is not enabled, sends ENABLE_ADM with no listener
   * and a fourth argument of true, then reads the reply straight after the call.
   */
  protected void onFocusGained() {
    if( parentTabPane.admCapable & !parentTabPane.admEnabled ) {
      // turn the ADM on
      Object args[] = { new Integer( OpChecksThread.ENABLE_ADM ) };
      parentTabPane.doThreadTransaction( args, "", null, true );
      Object[] response = opChecksThread.peekResponse();
      // Element 0 is null on success; only then does this pane record that it turned the ADM on.
      if( response != null && response[0] == null ) {
        admIsTurnedOn = true;
      }
    }
    super.onFocusGained();
  }

  /**
   * Sends DISABLE_ADM only if this pane turned the ADM on, and ends a test that is still running
   * when the tab loses focus.
   */
  protected void onFocusLost() {
    super.onFocusLost();
    if( admIsTurnedOn ) {
      // turn the ADM off
      Object args[] = { new Integer( OpChecksThread.DISABLE_ADM ) };
      parentTabPane.doThreadTransaction( args, "", null );
    }
    if( ctrlStartStop.getText().equals( res.getString( "Stop_Test" ) ) ) {
      runStopTest( true );
    }
  }

  /**
   * Switches only Start/Stop, Settings and Home; Measure and the result buttons keep their own
   * state.
   */
  protected void enableAllControls( boolean enable ) {
    ctrlStartStop.setEnabled( enable );
    ctrlSettings.setEnabled( enable );
    ctrlHome.setEnabled( enable );
  }

  /**
   * Measure is disabled first, so no second request goes out while one is pending;
   * ADMMeasureCompleteListener turns it back on.
   */
  void onMeasure( ActionEvent event ) {
    ctrlMeasure.setEnabled( false );
    // ADM measure
    Object[] args = { new Integer( OpChecksThread.ADM_TEST_MEASURE ), new Integer( nIfSamples ) };
    if( admMeasureListener == null ) {
      admMeasureListener = new ADMMeasureCompleteListener();
    }
    parentTabPane.doThreadTransaction( args, "", admMeasureListener );
  }

  /**
   * Reads the controller's measurement time (an unsigned 32-bit value) before opening the settings
   * dialog.
   */
  void onADMSettings( ActionEvent e ) {
    // get current meas time into admSettings dialog before showing..
    // get Current Meas time
    DataTag[] tags = { new DataTagUnsigned32( "adm_meas_time.int_output" ) };

    // read the ADM settings
    Object[] args = { new Integer( OpChecksThread.READ_ONE_TIME_DATA ), tags };

    // The listener's run is queued with invokeLater and this handler is itself running on the
    // event dispatch thread, so the dialog assigned below exists before run uses it.
    parentTabPane.doThreadTransaction( args, "", admMeasureTimeReadListener );
    // the settings dialog, shown once the read completes
    admSettingsDlg = new OpChecksADMSettingsDlg( this, res.getString( "ADM_Settings" ), true );

  }

  /**
   * Reads the measurement-time reply on the event dispatch thread, loads it into the dialog on
   * success and then shows the dialog.
   */
  private class ADMMeasureTimeReadListener implements ThreadListener, Runnable {

    private OpChecksADMPane pane;

    private ADMMeasureTimeReadListener( OpChecksADMPane pane ) {
      this.pane = pane;
    }

    public void commandComplete() {
      SwingUtilities.invokeLater( this ); // update GUI
    }

    // runs on the event dispatch thread
    public void run() {
      final Object[] response = opChecksThread.peekResponse();
      if( response[0] == null ) // null error message for ok
      {
        Object[] meastime = (Object[]) response[2];
        // The controller value is in microseconds; for example 15000000 becomes 15.0 seconds, the
        // same as the default.
        nMeasTimeSecs = ((double) ((Long) meastime[0]).longValue()) / 1000000;
        Object[] userSettings = {
                new Integer( nIfSamples ), new Double( nMeasTimeSecs ),
                new Boolean( setBacksight ), new Boolean( setResetPt ) };
        // The dialog is prefilled only on a success reply; on an error setUserSettings is skipped
        // and the dialog is still shown.
        admSettingsDlg.setUserSettings( userSettings );
      }
      admSettingsDlg.setLocationRelativeTo( pane );
      admSettingsDlg.show();
    }
  }

  /**
   * Called with the dialog's values: element 0 is the sample count as an Integer and element 1 the
   * time in seconds as a Double; other elements are not read here.
   */
  void setADMSettings( Object[] userSettings ) {
    nIfSamples = ((Integer) userSettings[0]).intValue();
    P.rintln( " IF samples = " + nIfSamples );
    nMeasTimeSecs = ((Double) userSettings[1]).doubleValue( );
    P.rintln( " ADM meas time = " + nMeasTimeSecs );

    // set admeastime in micro seconds into controller
    DataTag[] tags = { new DataTagUnsigned32( "adm_meas_time.int_output" ) };
    // Seconds become whole microseconds, cut off by the cast; for example 2.5 seconds is written
    // as 2500000.
    Object[] args = { new Long( (long) (nMeasTimeSecs * 1000000) ) };
    P.rintln( " ADM meas time (micro secs)= " + ((Long) args[0]).longValue() );

    // write the ADM settings
    Object[] setData = { new Integer( OpChecksThread.WRITE_ONE_TIME_DATA ), tags, args };

    // Sent with no listener, so no reply to the write is handled here.
    parentTabPane.doThreadTransaction( setData, "", null );

  }

}

/**
 * Routes the Home button to the pane's onHome.
 */
class OpChecksADMPane_ctrlHome_actionAdapter implements java.awt.event.ActionListener {
  OpChecksADMPane adaptee;

  OpChecksADMPane_ctrlHome_actionAdapter( OpChecksADMPane adaptee ) {
    this.adaptee = adaptee;
  }

  public void actionPerformed( ActionEvent e ) {
    adaptee.onHome( e );
  }
}

/**
 * Routes the Settings button to onADMSettings, which reads the measurement time before showing the
 * dialog.
 */
class OpChecksADMPane_ctrlSettings_actionAdapter implements java.awt.event.ActionListener {
  OpChecksADMPane adaptee;

  OpChecksADMPane_ctrlSettings_actionAdapter( OpChecksADMPane adaptee ) {
    this.adaptee = adaptee;
  }

  public void actionPerformed( ActionEvent e ) {
    adaptee.onADMSettings( e );
  }
}

/**
 * Routes the Measure button to onMeasure.
 */
class OpChecksADMPane_ctrlMeasure_actionAdapter implements java.awt.event.ActionListener {
  OpChecksADMPane adaptee;

  OpChecksADMPane_ctrlMeasure_actionAdapter( OpChecksADMPane adaptee ) {
    this.adaptee = adaptee;
  }

  public void actionPerformed( ActionEvent e ) {
    adaptee.onMeasure( e );
  }
}

/**
 * Routes the Start/Stop button to the pane, which decides from the button text whether to start or
 * stop.
 */
class OpChecksADMPane_ctrlStartStop_actionAdapter implements java.awt.event.ActionListener {
  OpChecksADMPane adaptee;

  OpChecksADMPane_ctrlStartStop_actionAdapter( OpChecksADMPane adaptee ) {
    this.adaptee = adaptee;
  }

  public void actionPerformed( ActionEvent e ) {
    adaptee.ctrlStartStop_actionPerformed( e );
  }
}

/**
 * Forwards resize events so the readout font is fitted again to the new size.
 */
class OpChecksADMPane_this_componentAdapter extends java.awt.event.ComponentAdapter {
  OpChecksADMPane adaptee;

  OpChecksADMPane_this_componentAdapter( OpChecksADMPane adaptee ) {
    this.adaptee = adaptee;
  }

  public void componentResized( ComponentEvent e ) {
    adaptee.onComponentResized( e );
  }
}
