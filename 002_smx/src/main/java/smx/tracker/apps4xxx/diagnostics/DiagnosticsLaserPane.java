/*
 * Swing diagnostics panel that shows the laser's stability, environmental sensor readings, the
 * four quadrant readings with no target, and the returned intensity, and keeps all of it as a text
 * report for saving. The constructor loads the status icons, fixes the order of the tags to
 * measure, and calls jbInit to build the layout. updateDisplay then reads a MeasureData whose
 * values follow that same tag order. The buttons send requests through
 * parentTabPane.doThreadTransaction, each with a listener whose commandComplete posts its run
 * method onto the event dispatch thread, where it peeks at the response and updates the shared
 * quadrant fields, the display and detailedResults. When a laser-off request completes,
 * autoTurnLaserOn shows a dialog and may switch the laser back on.
 */
package smx.tracker.apps4xxx.diagnostics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.MeasureData;
import smx.tracker.apps4xxx.utility.ClosureMath;
import smx.tracker.apps4xxx.utility.IconTabListCellRenderer;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.tools.Assert;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;

/** Laser pane panel for SMX tracker application.
 */
public class DiagnosticsLaserPane extends DiagnosticsPanel {

  public static final int READ_DATA = 0; 
  public static final int HOME = 1; 
  public static final int ENABLE_DIAGNOSTICS = 2; 
  public static final int START_FACTORY_BKND_MEASUREMENTS = 3; 
  public static final int STOP_FACTORY_BKND_MEASUREMENTS = 4; 
  public static final int DO_DARK_LEVEL_CALIBRATION = 5; 
  public static final int GET_DARK_LEVEL_QUAD_DATA = 6; 
  public static final int GET_BACKMIRROR_INTENSITY_POWER = 7;
  public static final int LASER_ON_OFF = 8;
  
  boolean bStopReadingData = false;
  boolean factoryBkndMeasurementStarted = false;
  /**
   * Last baseline value received, from updateDisplay (data[10]) or from the output power test
   * response; showReflectedIntensity divides by it only when parentTabPane.baseLineIntensitySet is
   * true.
   */
  double baseLineIntensity;
  /**
   * The four quadrant fields are shared state: updateDisplay and the two test listeners overwrite
   * them, and the show methods read whichever values were written last.
   */
  double quadAUpstream;
  double quadBUpstream;
  double quadCUpstream;
  double quadDUpstream;
  /**
   * Each listener is created once and reused for every request of its kind, so one instance serves
   * all presses of its button.
   */
  DarkLevelCalibrationListener darkLevelCalibrationListener = new DarkLevelCalibrationListener();
  DarkLevelQuadTestListener darkLevelQuadTestListener = new DarkLevelQuadTestListener();
  BackMirrorIntensityListener backMirrorIntensityListener = new BackMirrorIntensityListener();
  LaserOffListener laserOffListener = new LaserOffListener();
  LaserOnListener laserOnListener = new LaserOnListener();
  /**
   * One formatter shared by every display method; each method sets its own fraction digits before
   * formatting, because the previous caller's settings stay in place.
   */
  private DecimalFormat posForm = new DecimalFormat();
  String resultHeading;
  boolean dataBeingRead = false;
  /**
   * When true, autoTurnLaserOn shows the timed dialog using laserCycleDelay; when false, it shows
   * the cycle dialog.
   */
  boolean hideLaserCycleDlg = false;
  /**
   * Delay in minutes passed to DiagnosticsLaserTimeDlg; setLaserCycleDelay replaces the default of
   * 5.
   */
  int laserCycleDelay = 5;
  /**
   * Set through setLaserOnOffFlag while a dialog is open, read by autoTurnLaserOn, and cleared to
   * false after each use.
   */
  boolean bturnLaserOn = false;
  boolean onetimeTempSensorDataCollected = false;
  double initialSightSpherData[] = new double[3];
  double backSightSpherData[] = new double[3];
  
  /**
   * Report text returned by getDataToSaveToFile. updateDisplay clears it and rebuilds it from the
   * start, while the output power test appends a further intensity block to whatever is already
   * there.
   */
  StringBuffer detailedResults = new StringBuffer(5000);
  int currentState = 0;
  private Component diagnosticsParent;
  long targetType;
  long sightMode;
  ClosureMath closureMath;
  
	double azimuthAngle;
	double zenithAngle; 
	double radialDistance; 
	double averageSMRIntensity; 
	double temperature; 
	double pressure; 
	double humidity; 
	int temperatureStatus; 
	int pressureStatus; 
	int humidityStatus; 
	double measurementTime;
 	int overallStatus;
 	int distanceStatus;

  Border border1;
  TitledBorder titledBorder2;
  Border border2;
  Border border3;
  Border border4;
  TitledBorder titledBorder1;
  Border border5;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JLabel jblDummy1 = new JLabel();
  JLabel jblDummy2 = new JLabel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel4 = new JPanel();
  JLabel jblDummy3 = new JLabel();
  JLabel jblDummy4 = new JLabel();
  JPanel jPanel5 = new JPanel();
  JPanel jPanel6 = new JPanel();
  GridLayout gridLayout2 = new GridLayout();
  JPanel jPanelDarkLevel = new JPanel();
  JPanel jPanelOutPutPower = new JPanel();
  TitledBorder titledBorder3;
  Border border6;
  TitledBorder titledBorder4;
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JLabel jLabel2 = new JLabel();
  /**
   * Range 0 to 100 matches the whole percent that updateDisplay computes from the laser output
   * value.
   */
  JProgressBar jProgressBar1 = new JProgressBar(0, 100);
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  /**
   * Read-only field whose background colour and text show the three-way laser state chosen in
   * updateDisplay.
   */
  JTextField jlblLaserState = new JTextField();
  /**
   * Its text also serves as the state: onLaserOnOff compares it with the localized
   * "Turn_Laser_off" string to decide which request to send.
   */
  JButton ctrlLaser = new JButton();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  JLabel jLabel5 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JLabel jLabel7 = new JLabel();
  JLabel jLabel8 = new JLabel();
  JTextField jTextField2 = new JTextField();
  JTextField jTextField3 = new JTextField();
  JTextField jTextField4 = new JTextField();
  JTextField jTextField5 = new JTextField();
  JButton ctrlCalibrate = new JButton();
  JButton ctrlDrkLvlTest = new JButton();
  JButton ctrlOutputTest = new JButton();
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  /**
   * Small percent readout used by the output power test, that is, showReflectedIntensity(false).
   */
  JTextField jTxtOutPutPower = new JTextField();
  JLabel jLabel9 = new JLabel();
  JLabel jLabel10 = new JLabel();
  GridBagLayout gridBagLayout6 = new GridBagLayout();
  JLabel jLabel11 = new JLabel();
  JLabel jlblTemperature = new JLabel();
  JTextField jTextField7 = new JTextField();
  JLabel jLabel13 = new JLabel();
  JLabel jLabel15 = new JLabel();
  JLabel jlblPressure = new JLabel();
  JTextField jTextField8 = new JTextField();
  JLabel jLabel17 = new JLabel();
  JLabel jLabel18 = new JLabel();
  JLabel jlblHumidity = new JLabel();
  JTextField jTextField9 = new JTextField();
  JLabel jLabel20 = new JLabel();
  JLabel jLabel21 = new JLabel();
  JLabel jlblWavelength = new JLabel();
  JTextField jTextField10 = new JTextField();
  JLabel jLabel23 = new JLabel();
  JPanel jPanel7 = new JPanel();
  GridLayout gridLayout4 = new GridLayout();
  /**
   * The eight jlb_Tmp labels start with lightOnIcon, and updateTempSensorData switches any whose
   * sensor entry is zero to lightOffIcon.
   */
  JLabel jlb_Tmp1 = new JLabel();
  JLabel jLabel24 = new JLabel();
  JLabel jlb_Tmp5 = new JLabel();
  JLabel jLabel26 = new JLabel();
  JLabel jlb_Tmp6 = new JLabel();
  JLabel jLabel28 = new JLabel();
  JLabel jlb_Tmp7 = new JLabel();
  JLabel jLabel30 = new JLabel();
  JLabel jlb_Tmp8 = new JLabel();
  JLabel jLabel32 = new JLabel();
  JLabel jlb_Tmp4 = new JLabel();
  JLabel jLabel34 = new JLabel();
  JLabel jlb_Tmp3 = new JLabel();
  JLabel jLabel36 = new JLabel();
  JLabel jlb_Tmp2 = new JLabel();
  JLabel jLabel38 = new JLabel();
  GridBagLayout gridBagLayout7 = new GridBagLayout();
  JPanel jPanel8 = new JPanel();
  /**
   * Large readout used after a full data read, that is, showReflectedIntensity(true); its font is
   * resized to fit the panel.
   */
  JLabel jlblOuputPower = new JLabel();
  GridLayout gridLayout3 = new GridLayout();
  Component component2;
  JPanel jPanel9 = new JPanel();
  /**
   * Icons stay null if their image fails to load; labels given a null icon simply show none.
   */
  Icon autoSettingIcon;
  Icon errorSettingIcon;
  Icon manualSettingIcon;
  Icon lightOffIcon;
  Icon lightOnIcon;
  GridBagLayout gridBagLayout8 = new GridBagLayout();
  GridBagLayout gridBagLayout9 = new GridBagLayout();
  Component component1;
  Component component3;
  Component component4;
  Component component5;
  Component component6;

  /** Construct the panel */
  public DiagnosticsLaserPane(String title, boolean laserOff, boolean returnPower) {
    // Fields from the parent application are copied before any image loading or layout, because
    // everything below reads parentTabPane.
    super(title);
    parentTabPane = Diagnostics.parentApp;
    diagnosticsThread = Diagnostics.parentAppCommandThread;
	  // The five icons are loaded here, before jbInit runs, because jbInit assigns lightOnIcon and
	  // autoSettingIcon to labels; an icon that loaded later would not appear on them.
	  Image img = parentTabPane.loadImage("diagnosticsauto.gif", parentTabPane.packagePath);
  	
  	
	  if (img == null) {
			System.err.println("Couldn't load image auto");
		}
		else {
			autoSettingIcon = new ImageIcon(img);
		}
	 img = parentTabPane.loadImage("diagnosticsmanual.gif", parentTabPane.packagePath);
		if (img == null) {
			System.err.println("Couldn't load image manual");
		}
		else {
			manualSettingIcon = new ImageIcon(img);
		}
	 img = parentTabPane.loadImage("diagnosticslightoff.gif", parentTabPane.packagePath);
		if (img == null) {
			System.err.println("Couldn't load image lightoff");
		}
		else {
			lightOffIcon = new ImageIcon(img);
		}
	 img = parentTabPane.loadImage("diagnosticslighton.gif", parentTabPane.packagePath);
		if (img == null) {
			System.err.println("Couldn't load image lighton");
		}
		else {
			lightOnIcon = new ImageIcon(img);
		}
	  img = parentTabPane.loadImage("diagnosticserror.gif", parentTabPane.packagePath);
		if (img == null) {
			System.err.println("Couldn't load image error");
		}
		else {
			errorSettingIcon = new ImageIcon(img);
		}
    // The initial button text must match the real laser state, since onLaserOnOff derives the next
    // command from this text and not from the device.
    if (laserOff) {
    	ctrlLaser.setText(res.getString("Turn_Laser_on"));
    }
    else {
    	ctrlLaser.setText(res.getString("Turn_Laser_off"));
    }
    // Only the title of the large-readout border changes here; showReflectedIntensity picks its
    // own report heading from baseLineIntensitySet instead.
    if (returnPower) {
    	jPanel8.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Return_Power"))); 
    }
    else {
    	jPanel8.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Intensity"))); 
    }
    // The order of these 15 tags is a contract with updateDisplay, which reads data[i] by the same
    // index; inserting or reordering a tag without changing those reads breaks the casts.
    tagsToMeasure = new DataTag[15];
    // Read in updateDisplay as a Double and multiplied by 100 to give the PWM percent.
    tagsToMeasure[0] = new DataTagDouble("laser.output");
    // The unsigned 32-bit tag is read back as a Long (data[1]), and the unsigned 16-bit status
    // tags as Integers; these casts must stay in step with the tag types chosen here.
    tagsToMeasure[1] = new DataTagUnsigned32("laser.int_output");
    tagsToMeasure[2] = new DataTagUnsigned16("ambient_temp.status");
    tagsToMeasure[3] = new DataTagDouble("ambient_temp.output");
    tagsToMeasure[4] = new DataTagUnsigned16("air_pressure.status");
    tagsToMeasure[5] = new DataTagDouble("air_pressure.output");
    tagsToMeasure[6] = new DataTagUnsigned16("humidity.status");
    tagsToMeasure[7] = new DataTagDouble("humidity.output");
    tagsToMeasure[8] = new DataTagUnsigned16("wavelength.status");
    tagsToMeasure[9] = new DataTagDouble("wavelength.output");    
    // Indices 10 to 14 carry the baseline and the four upstream quadrant values, which
    // updateDisplay copies into the shared fields.
    tagsToMeasure[10] = new DataTagDouble("hene_baseline_int.output");    
    tagsToMeasure[11] = new DataTagDouble("quad_a_up.output");
    tagsToMeasure[12] = new DataTagDouble("quad_b_up.output");
    tagsToMeasure[13] = new DataTagDouble("quad_c_up.output");
    tagsToMeasure[14] = new DataTagDouble("quad_d_up.output");
    // A failure while building the layout is only printed, so construction still completes with a
    // partly built panel.
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

 
  /**
   * Public entry point that forwards to enableControls, which switches every button on this pane
   * together.
   */
  public void enableAllControls(boolean enabled) {
    enableControls(enabled);
    
  }

  /**
   * The event argument is never read, which is why showReflectedIntensity can call this with null
   * to size the font the first time.
   */
  void this_componentResized(ComponentEvent e) {
    // The font is sized against the inherited oldDimension; a null result leaves the current font
    // (initially bold 100 point) unchanged.
    Font desiredFont = XTool.calculateMaxFontThatFits(jlblOuputPower, oldDimension);
    if (desiredFont == null) return;
    jlblOuputPower.setFont(desiredFont);
  }

  /**
   * Fills the dark-level fields from the four quadrant values to one decimal place; it is called
   * only by the dark-level test listener.
   */
  void showDarklevelQuadData() {
		posForm.setMinimumFractionDigits(1);
		posForm.setMaximumFractionDigits(1);
	  // The difference is scaled by 100 and the sum by 50, so the plus fields show the pair's mean
	  // times 100. Example: A = 0.012 and C = 0.008 give A - C = 0.4 and A + C = 1.0.
	  double acMinusVal = (quadAUpstream - quadCUpstream) * 100; // in percent 
	  double acPlusVal = (quadAUpstream + quadCUpstream) * 50; // in percent 
		double bdMinusVal = (quadBUpstream - quadDUpstream) * 100; 
		double bdPlusVal = (quadBUpstream + quadDUpstream) * 50; 
		// jTextField2 to jTextField5 hold A + C, A - C, B + D and B - D, matching the column
		// labels set in jbInit.
		jTextField2.setText(posForm.format(acPlusVal));
		jTextField3.setText(posForm.format(acMinusVal));
		jTextField4.setText(posForm.format(bdPlusVal));
		jTextField5.setText(posForm.format(bdMinusVal));
  }

  /**
   * Copies the dark-level text fields into the report as they currently read, so the report shows
   * the last dark-level test (or blanks) and not the quadrant values that updateDisplay has just
   * stored.
   */
  void addDarklevelQuadDataResults() {
   	detailedResults.append(res.getString("No_target_intensity"));
	  detailedResults.append(" :").append(newLineString);
		detailedResults.append("A + C = ");
		detailedResults.append(jTextField2.getText()).append(newLineString);
		detailedResults.append("A - C = ");
		detailedResults.append(jTextField3.getText()).append(newLineString);
		detailedResults.append("B + D = ");
		detailedResults.append(jTextField4.getText()).append(newLineString);
		detailedResults.append("B - D = ");
		detailedResults.append(jTextField5.getText()).append(newLineString);
		detailedResults.append(newLineString).append(newLineString);
 
  }

  /**
   * Appends the small output power readout as it stands now, which is empty until an output power
   * test has run.
   */
  void addOutputPowerResults() {
   	detailedResults.append(res.getString("Output_Power")).append(" : ");
  	detailedResults.append(jTxtOutPutPower.getText());
  	detailedResults.append(newLineString).append(newLineString);
  }

	/**
	 * Works out the intensity percent from the four quadrant fields and writes it either to the
	 * small output test field (largeDisplay false) or to the large coloured readout (true), then
	 * appends it to the report.
	 */
	void showReflectedIntensity(boolean largeDisplay) {
		posForm.setMinimumFractionDigits(1);
		posForm.setMaximumFractionDigits(1);
	  double reflectedIntensity;
	  // Sum of all four quadrants, used as the current intensity.
	  double currentIntensity = quadAUpstream + quadBUpstream + quadCUpstream + quadDUpstream;
	  // With a baseline, the result is a percent of that baseline. Example: quadrants summing to
	  // 0.85 in large-display mode become 1.0, and a baseline of 1.25 gives 80.0.
	  if (parentTabPane.baseLineIntensitySet) {
		  // The 0.85 scaling applies only in large-display mode, so the same readings give a lower
		  // figure in the small output test field than in the large readout.
		  if (largeDisplay) {
	  		currentIntensity = currentIntensity / 0.85;
		  }
		  reflectedIntensity = (currentIntensity / baseLineIntensity) * 100; // in percent
	  }
	  else {
	  	// Without a baseline the sum is simply halved; for example, a sum of 150 gives 75.0.
	  	reflectedIntensity = currentIntensity / 2;
	  }
	  // The result is capped at 100. A zero baseline with a nonzero sum yields infinity, which
	  // this cap also turns into 100.
	  if (reflectedIntensity > 100) reflectedIntensity = 100;
	  if (largeDisplay == false) {
  		jTxtOutPutPower.setText(posForm.format(reflectedIntensity));
	  }
	  else {
			// Below 20 percent the large readout turns red; from 20 up it is green.
			if (reflectedIntensity < 20) {
				jlblOuputPower.setForeground(Color.red);
			}
			else {
				jlblOuputPower.setForeground(Color.green);
			}
  		jlblOuputPower.setText(posForm.format(reflectedIntensity));
	  }
	  // The first value shown triggers one font fit, because the label text has only just changed
	  // from empty; later fits happen on component resize events.
	  if (fontCalculatedOnce == false) {
      this_componentResized(null);
      fontCalculatedOnce = true;
	  }
	  // The heading follows baseLineIntensitySet, matching which formula was used above.
	  if (parentTabPane.baseLineIntensitySet) {
	  	detailedResults.append(res.getString("Return_Power")).append(" : ");
	  }
	  else {
	  	detailedResults.append(res.getString("Intensity")).append(" : ");
	  }
  	detailedResults.append(posForm.format(reflectedIntensity));
  	detailedResults.append(newLineString).append(newLineString).append(newLineString);
	  
	}
	
  /**
   * Enables or disables the pane's seven buttons together; this is the only shown path that
   * re-enables the test and calibrate buttons after their handlers disable them.
   */
  public void enableControls(boolean bEnable) {
	  ctrlHome.setEnabled(bEnable);
	  ctrlCalibrate.setEnabled(bEnable);
	  ctrlLaser.setEnabled(bEnable);
	  ctrlDrkLvlTest.setEnabled(bEnable);
	  ctrlOutputTest.setEnabled(bEnable);
	  ctrlSave.setEnabled(bEnable);
	  ctrlSaveAs.setEnabled(bEnable);
	}
	  
  /**
   * Set from outside this class, usually by a laser dialog, to choose which dialog autoTurnLaserOn
   * opens next time.
   */
  void setCycleDlgFlag(boolean doNotShow) {
  	hideLaserCycleDlg = doNotShow;
  }

  void setLaserCycleDelay(int delayMinutes) {
  	laserCycleDelay = delayMinutes;
  }

  /**
   * Recorded here and acted on by autoTurnLaserOn only after the dialog constructor returns.
   */
  void setLaserOnOffFlag(boolean turnOn) {
  	bturnLaserOn = turnOn;
  }

  /**
   * Opens a laser dialog, then turns the laser on if bturnLaserOn was set while that dialog was
   * being built; returns whether turn-on was requested.
   */
  boolean autoTurnLaserOn() {
  	// The timed dialog also receives laserCycleDelay, while the cycle dialog does not; both
  	// receive this pane so they can call the setters above.
  	if (hideLaserCycleDlg == true) {
  		new DiagnosticsLaserTimeDlg(Diagnostics.parentAppFrame, res.getString("Time_remaining"), true, laserCycleDelay, this);
  	}
		else{
  		new DiagnosticsLaserCycleDlg(Diagnostics.parentAppFrame, res.getString("Cycle_laser_power"), true, this);
  	}
  	// The flag is read only after the dialog constructor returns, so a dialog that sets it later
  	// has no effect on this call.
  	boolean laserChange = bturnLaserOn;
  	if (bturnLaserOn) {
  		turnLaserON();
  	}
  	// Clearing the flag means the next laser-off completion starts from false and does not turn
  	// the laser on again unless asked.
  	bturnLaserOn = false;
  	return laserChange;
  }

  /**
   * Sends a one-element request holding only the command code; laserOffListener handles the
   * completion.
   */
  void turnLaserOFF() {
		Object [] request = new Object [1];
 		request[0] = new Integer(DiagnosticsThread.TURN_LASER_OFF);
    // The empty string is passed as the second argument for every request on this pane.
    parentTabPane.doThreadTransaction(request, "", laserOffListener); 
  }

  /**
   * Same request shape as turnLaserOFF but with the turn-on command; laserOnListener re-enables
   * the button and sets its text.
   */
  void turnLaserON() {
		Object [] request = new Object [1];
 		request[0] = new Integer(DiagnosticsThread.TURN_LASER_ON);
    parentTabPane.doThreadTransaction(request, "", laserOnListener); 
  }

  /**
   * Disables its own button first so the test cannot be started twice while a request is pending;
   * the listener does not re-enable it.
   */
  void onDarkLevelTest(ActionEvent e) {
    ctrlDrkLvlTest.setEnabled(false);
		// The four quadrant tags go in A, B, C, D order, which DarkLevelQuadTestListener reads
		// back as data[0] to data[3].
		DataTag [] tags = new DataTag[4];
    tags[0] = new DataTagDouble("quad_a_up.output");
    tags[1] = new DataTagDouble("quad_b_up.output");
    tags[2] = new DataTagDouble("quad_c_up.output");
    tags[3] = new DataTagDouble("quad_d_up.output");
		// Two-element request: the command code, then the tag array to read.
		Object [] request = new Object [2];
 		request[0] = new Integer(DiagnosticsThread.NO_TARGET_QUAD_TEST);
 		request[1] = tags;
    parentTabPane.doThreadTransaction(request, "", darkLevelQuadTestListener); 
  }
  
  /**
   * Requests the baseline plus the four quadrants; BackMirrorIntensityListener then shows the
   * result in the small output power field.
   */
  void onOutputPowerTest(ActionEvent e) {
    ctrlOutputTest.setEnabled(false);
		// Index 0 is the baseline and 1 to 4 the quadrants, and the listener's reads of data[0] to
		// data[4] depend on this order.
		DataTag [] tags = new DataTag[5];
    tags[0] = new DataTagDouble("hene_baseline_int.output");
    tags[1] = new DataTagDouble("quad_a_up.output");
    tags[2] = new DataTagDouble("quad_b_up.output");
    tags[3] = new DataTagDouble("quad_c_up.output");
    tags[4] = new DataTagDouble("quad_d_up.output");
		Object [] request = new Object [2];
 		request[0] = new Integer(DiagnosticsThread.BACK_MIRROR_INTENSITY);
 		request[1] = tags;
    parentTabPane.doThreadTransaction(request, "", backMirrorIntensityListener); 
  }

  /**
   * Sends the calibration command with no tags; its listener only logs success and does not update
   * the display.
   */
  void onDarklevelCalibration(ActionEvent e) {
    ctrlCalibrate.setEnabled(false);
		Object [] request = new Object [1];
 		request[0] = new Integer(DiagnosticsThread.DARK_LEVEL_CALIBRATION);
    parentTabPane.doThreadTransaction(request, "", darkLevelCalibrationListener); 
  }


  /**
   * Toggles the laser according to the button text, disabling the button until the matching
   * listener re-enables it.
   */
  void onLaserOnOff(ActionEvent e) {
    ctrlLaser.setEnabled(false);
    // A case-insensitive match against the localized "off" text sends turn-off; any other text,
    // including a mismatch, sends turn-on.
    if (ctrlLaser.getText().equalsIgnoreCase(res.getString("Turn_Laser_off"))) {
    	turnLaserOFF();
    }
    else {
    	turnLaserON();
    }
  }


  /**
   * Rebuilds the whole report and every display field from one measurement. data must follow the
   * tag order in the constructor: index 0 is a Double, 1 a Long, even indices from 2 to 8
   * Integers, and the rest Doubles.
   */
  void updateDisplay(MeasureData md) {
  	// The assert reports a null argument, and the explicit return below still stops the method
  	// when it is null.
  	Assert.isTrue((md != null), res.getString("Laser_data_is_null"));
  	if (md == null) return;
    Object [] data = md.getData();
	  // Clearing first means each data read starts a fresh report, which drops anything appended
	  // by earlier tests.
	  detailedResults.delete(0, detailedResults.length());
    detailedResults.append(res.getString("Laser_results"));
    detailedResults.append(" ").append(XTime.getTime()).append(" ( ").append(XTime.getDate()).append(" ) ");
    detailedResults.append(newLineString).append(newLineString);
		// laser output percent
	  int laserOutputPercent = (int)(((Double)data[0]).doubleValue() * 100);
		jProgressBar1.setValue(laserOutputPercent);
		jLabel3.setText(Integer.toString(laserOutputPercent) + "%");
    detailedResults.append(res.getString("PWM")).append(" : ");
    detailedResults.append(Integer.toString(laserOutputPercent)).append(" %");
    detailedResults.append(newLineString);
		// laser status (output int)
	  long laserStatus = ((Long) data[1]).longValue();
	  detailedResults.append(res.getString("Status")).append(" : ");
	  // Laser state 2 shows green and stable, 1 yellow and unstable, and any other value red and
	  // off; flagged states are marked in the report with a row of asterisks.
	  if (laserStatus == 2) {
			jlblLaserState.setBackground(Color.green);
			jlblLaserState.setText(res.getString("Laser_stable"));
	  	detailedResults.append(res.getString("Laser_is_stable"));
	  }
	  else if (laserStatus == 1) {
			jlblLaserState.setBackground(Color.yellow);
			jlblLaserState.setText(res.getString("Laser_unstable"));
	  	detailedResults.append("*****  ").append(res.getString("Laser_is_unstable"));
	  }
	  else {// laser off
			jlblLaserState.setBackground(Color.red);
			jlblLaserState.setText(res.getString("Laser_off"));
	  	detailedResults.append("*****  ").append(res.getString("Laser_is_off"));
	  }
		detailedResults.append(newLineString).append(newLineString);
	  // temperature
  	int tempStatus = ((Integer)data[2]).intValue();
		String temperatureUnitString = parentTabPane.localTemperatureUnits.displayName();
		jLabel13.setText(temperatureUnitString);
		double metricTemperature = ((Double)data[3]).doubleValue();
		// The metric value is converted to the user's temperature units for both the field and the
		// report.
		String tempData = parentTabPane.localTemperatureUnits.convertToDisplayStr(metricTemperature);
  	detailedResults.append(res.getString("Temperature")).append("\t : ");
  	if (tempStatus == 0) {// auto
  		detailedResults.append(res.getString("Stable"));
			jTextField7.setText(tempData);
			jlblTemperature.setIcon(autoSettingIcon);
  	}
  	else if (tempStatus == 8) {// manual
  		detailedResults.append(res.getString("Manual"));
			jTextField7.setText(tempData);
			jlblTemperature.setIcon(manualSettingIcon);
  	}
  	else {// error
	  	detailedResults.append("*****  ").append(res.getString("Error"));
			// The field is cleared on error, but the report line after this still records the
			// converted value next to the error marker.
			jTextField7.setText(null);
			jlblTemperature.setIcon(errorSettingIcon);
  	}
	  detailedResults.append(" ( ").append(res.getString("Value")).append(" : ").append(tempData);
  	detailedResults.append(" ").append(temperatureUnitString).append(" )");
  	detailedResults.append(newLineString);
	  // pressure
  	int pressureStatus = ((Integer)data[4]).intValue();
		String pressureUnitString = parentTabPane.localPressureUnits.displayName();
		jLabel17.setText(pressureUnitString);
		double metricPressure = ((Double)data[5]).doubleValue();
		String pressureData = parentTabPane.localPressureUnits.convertToDisplayStr(metricPressure);
  	detailedResults.append(res.getString("Pressure")).append("\t : ");
  	if (pressureStatus == 0) {// auto
  		detailedResults.append(res.getString("Stable"));
			jTextField8.setText(pressureData);
			jlblPressure.setIcon(autoSettingIcon);
  	}
  	else if (pressureStatus == 8) {// manual
  		detailedResults.append(res.getString("Manual"));
			jTextField8.setText(pressureData);
			jlblPressure.setIcon(manualSettingIcon);
  	}
  	else {// error
	  	detailedResults.append("*****  ").append(res.getString("Error"));
			jTextField8.setText(null);
			jlblPressure.setIcon(errorSettingIcon);
  	}
	  detailedResults.append(" ( ").append(res.getString("Value")).append(" : ").append(pressureData);
  	detailedResults.append(" ").append(pressureUnitString).append(" )");
  	detailedResults.append(newLineString);
	  // humidity
  	int humidityStatus = ((Integer)data[6]).intValue();
  	// The humidity value arrives as a fraction and is scaled to percent, so 0.45 becomes 45.0; the
  	// report then labels it with a literal "%".
  	double humidityPercent = ((Double)data[7]).doubleValue();
		double metricHumidityPercent = humidityPercent * 100;
	  double tempVal = parentTabPane.localTemperatureUnits.convertFrom(metricHumidityPercent);
		String humidityData = parentTabPane.localTemperatureUnits.convertToDisplayStr(tempVal);
	  detailedResults.append(res.getString("Humidity")).append("\t : ");
	  if (humidityStatus == 0) {// auto
	  	detailedResults.append(res.getString("Stable"));
			jTextField9.setText(humidityData);
			jlblHumidity.setIcon(autoSettingIcon);
	  }
	  else if (humidityStatus == 8) {// manual
	  	detailedResults.append(res.getString("Manual"));
			jTextField9.setText(humidityData);
			jlblHumidity.setIcon(manualSettingIcon);
	  }
	  else {// error
	  	detailedResults.append("*****  ").append(res.getString("Error"));
			jTextField9.setText(null);
			jlblHumidity.setIcon(errorSettingIcon);
	  }
  	detailedResults.append(" ( ").append(res.getString("Value")).append(" : ").append(humidityData);
  	detailedResults.append(" ").append("%").append(" )");
  	detailedResults.append(newLineString);
	  // wavelength
  	int wavelengthStatus = ((Integer)data[8]).intValue();
		String wavelengthUnitString = parentTabPane.localLinearUnits.displayName();
		jLabel23.setText(wavelengthUnitString);
		double wavelengthData = ((Double)data[9]).doubleValue();
		// Scaled by 1e-6 before conversion to the local linear unit, so 500.0 becomes 5.0e-4 ahead
		// of convertTo.
		wavelengthData = wavelengthData * 1.e-6;
		double wavelengthLocalRep = parentTabPane.localLinearUnits.convertTo(wavelengthData);
		// Raising the minimum to 6 also lifts the maximum to at least 6, so the wavelength shows
		// exactly six decimals; showReflectedIntensity resets both to 1 at the end of this method.
		posForm.setMinimumFractionDigits(6);
  	String wavelengthDataString = posForm.format(wavelengthLocalRep);
  	detailedResults.append(res.getString("Wavelength")).append("\t : ");
  	if (wavelengthStatus == 0) {// auto
  		detailedResults.append(res.getString("Stable"));
			jTextField10.setText(wavelengthDataString);
			jlblWavelength.setIcon(autoSettingIcon);
  	}
  	else if (wavelengthStatus == 8) {// manual
  		detailedResults.append(res.getString("Manual"));
			jTextField10.setText(wavelengthDataString);
			jlblWavelength.setIcon(manualSettingIcon);
  	}
  	else {// error
	  	detailedResults.append("*****  ").append(res.getString("Error"));
			jTextField10.setText(null);
			jlblWavelength.setIcon(errorSettingIcon);
  	}
	  detailedResults.append(" ( ").append(res.getString("Value")).append(" : ").append(wavelengthDataString);
  	detailedResults.append(" ").append(wavelengthUnitString).append(" )");
  	detailedResults.append(newLineString);
	  detailedResults.append(newLineString);

  	// Stores the measured baseline and quadrants in the shared fields, which
  	// showReflectedIntensity reads below and later tests may overwrite.
  	baseLineIntensity = ((Double)data[10]).doubleValue();
  	quadAUpstream = ((Double)data[11]).doubleValue();
  	quadBUpstream = ((Double)data[12]).doubleValue();
  	quadCUpstream = ((Double)data[13]).doubleValue();
  	quadDUpstream = ((Double)data[14]).doubleValue();
		// The dark-level and output sections are taken from the current text fields, not from the
		// values just stored.
		addDarklevelQuadDataResults();
		addOutputPowerResults();
  	// Ends with the large readout, which also appends the intensity line that closes the report.
  	showReflectedIntensity(true);
  }
  
  /**
   * Each of the eight entries must be a Short; a zero turns the matching lamp icon off, and a
   * nonzero value leaves that icon as it was.
   */
  public void updateTempSensorData(Object tempData[]) {
  	Assert.isTrue((tempData != null), "Temperature sensor data is null");
  	if (tempData == null) return;
  	
   	// Entries 0 to 7 map to jlb_Tmp1 to jlb_Tmp8, which sit above the labels "1" to "8" in the
   	// two-row grid built in jbInit.
   	if (((Short)tempData[0]).shortValue() == 0)
  			jlb_Tmp1.setIcon(lightOffIcon);
   	if (((Short)tempData[1]).shortValue() == 0)
  			jlb_Tmp2.setIcon(lightOffIcon);
   	if (((Short)tempData[2]).shortValue() == 0)
  			jlb_Tmp3.setIcon(lightOffIcon);
   	if (((Short)tempData[3]).shortValue() == 0)
  			jlb_Tmp4.setIcon(lightOffIcon);
   		if (((Short)tempData[4]).shortValue() == 0)
  			jlb_Tmp5.setIcon(lightOffIcon);
   		if (((Short)tempData[5]).shortValue() == 0)
  			jlb_Tmp6.setIcon(lightOffIcon);
   		if (((Short)tempData[6]).shortValue() == 0)
  			jlb_Tmp7.setIcon(lightOffIcon);
   	if (((Short)tempData[7]).shortValue() == 0)
  			jlb_Tmp8.setIcon(lightOffIcon);
 
  }
  
  /**
   * Returns the text-file description and extension as one comma-separated string built from two
   * resource entries.
   */
  String getFileFilters() {
  	return res.getString("Text_files") + "," + res.getString("_txt");
  }
  
  /**
   * Returns the report as it stands, including anything tests have appended since the last
   * updateDisplay.
   */
  String getDataToSaveToFile() {
  	return detailedResults.toString();
  }
  
  /** Component initialization */
  private void jbInit() throws Exception {
  
  // The inherited setup runs before any component on this pane is configured or added.
  super.initialize();   
	component1 = Box.createHorizontalStrut(8);
	component3 = Box.createHorizontalStrut(8);
	component4 = Box.createHorizontalStrut(8);
  component5 = Box.createHorizontalStrut(8);
  component6 = Box.createHorizontalStrut(8);
    // The unit labels are filled here from the current settings, and updateDisplay refreshes them
    // on every read.
    jLabel13.setText(parentTabPane.localTemperatureUnits.displayName());
    jLabel17.setText(parentTabPane.localPressureUnits.displayName());
    jLabel23.setText(parentTabPane.localLinearUnits.displayName()); 
    border3 = BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Position_Monitor")), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    border1 = BorderFactory.createLineBorder(Color.white,1);
    titledBorder2 = new TitledBorder(border1,res.getString("Tests_Detailed"));
    border2 = BorderFactory.createCompoundBorder(titledBorder2,BorderFactory.createEmptyBorder(2,2,2,2));
    border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134));
    titledBorder1 = new TitledBorder(border4,res.getString("Tests"));
    border5 = BorderFactory.createCompoundBorder(titledBorder1,BorderFactory.createEmptyBorder(2,2,2,2));
    titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Stability"));
    border6 = BorderFactory.createEmptyBorder();
    titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Wavelength"));
    component2 = Box.createHorizontalStrut(8);
    
    // The pane's grid has a left column (jPanel1: laser stability above the sensors) and a right
    // area spanning two columns (jPanel2: test panels above the large readout and buttons); row 1
    // holds only invisible spacer labels.
    this.setLayout(gridBagLayout1);
    this.setMaximumSize(new Dimension(5000, 4000));
    this.setMinimumSize(new Dimension(550, 425));
    this.setPreferredSize(new Dimension(550, 425));
    // Resize events are routed to this_componentResized, which refits the large readout's font.
    this.addComponentListener(new smx.tracker.apps4xxx.diagnostics.DiagnosticsLaserPane_this_componentAdapter(this));
    jPanel1.setLayout(gridBagLayout2);
    jPanel2.setLayout(gridBagLayout8);
    jPanel5.setLayout(gridLayout2);
    gridLayout2.setHgap(5);
    // Two rows, so the dark-level and output power panels stack vertically with equal heights.
    gridLayout2.setRows(2);
    gridLayout2.setVgap(5);
 	jPanel6.setLayout(gridBagLayout7);
    jPanel3.setBorder(titledBorder3);
    jPanel3.setLayout(gridBagLayout3);
    jPanel4.setBorder(titledBorder4);
    jPanel4.setMinimumSize(new Dimension(201, 114));
    jPanel4.setPreferredSize(new Dimension(201, 114));
    jPanel4.setLayout(gridBagLayout6);
    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel2.setText(res.getString("PWM")); 
    jProgressBar1.setPreferredSize(new Dimension(50, 16));
    jLabel3.setMaximumSize(new Dimension(200, 200));
    jLabel3.setMinimumSize(new Dimension(35, 17));
    jLabel3.setPreferredSize(new Dimension(35, 17));
    jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel4.setText(res.getString("Status")); 
    jlblLaserState.setBackground(Color.gray);
    jlblLaserState.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
    jlblLaserState.setEditable(false);
    jlblLaserState.setHorizontalAlignment(SwingConstants.CENTER);
    ctrlLaser.addActionListener(new DiagnosticsLaserPane_ctrlLaser_actionAdapter(this));
    jPanel2.setMinimumSize(new Dimension(215, 131));
    jPanel2.setPreferredSize(new Dimension(215, 131));
    jPanelDarkLevel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Dark_Level")));
    jPanelDarkLevel.setLayout(gridBagLayout4);
    jPanelOutPutPower.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString("Output_Power")));
    jPanelOutPutPower.setLayout(gridBagLayout5);
    jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel5.setText("A + C"); //$NON-NLS-1$
    jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel6.setText("A - C"); //$NON-NLS-1$
    jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel7.setText("B + D"); //$NON-NLS-1$
    jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel8.setText("B - D"); //$NON-NLS-1$
    jTextField2.setBackground(Color.lightGray);
    jTextField2.setMinimumSize(new Dimension(43, 21));
    jTextField2.setPreferredSize(new Dimension(43, 21));
    jTextField2.setEditable(false);
    jTextField2.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField3.setBackground(Color.lightGray);
    jTextField3.setMinimumSize(new Dimension(43, 21));
    jTextField3.setPreferredSize(new Dimension(43, 21));
    jTextField3.setEditable(false);
    jTextField3.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField4.setBackground(Color.lightGray);
    jTextField4.setMinimumSize(new Dimension(43, 21));
    jTextField4.setPreferredSize(new Dimension(43, 21));
    jTextField4.setEditable(false);
    jTextField4.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField5.setBackground(Color.lightGray);
    jTextField5.setMinimumSize(new Dimension(43, 21));
    jTextField5.setPreferredSize(new Dimension(43, 21));
    jTextField5.setEditable(false);
    jTextField5.setHorizontalAlignment(SwingConstants.CENTER);
    ctrlCalibrate.setMaximumSize (new Dimension(610, 250));
    ctrlCalibrate.setMinimumSize (new Dimension(61, 25));
    ctrlCalibrate.setPreferredSize (new Dimension(61, 25));
    ctrlCalibrate.setMargin(new Insets(2, 2, 2, 2));
    ctrlCalibrate.setMnemonic ('L');
    ctrlCalibrate.setText(res.getString("Calibrate")); 
    ctrlCalibrate.addActionListener(new DiagnosticsLaserPane_ctrlCalibrate_actionAdapter(this));
    ctrlDrkLvlTest.setMaximumSize(new Dimension(610, 250));
    ctrlDrkLvlTest.setMinimumSize (new Dimension(65, 25));
    ctrlDrkLvlTest.setPreferredSize (new Dimension(65, 25));
    ctrlDrkLvlTest.setMargin(new Insets(2, 2, 2, 2));
    ctrlDrkLvlTest.setMnemonic ('T');
    ctrlDrkLvlTest.setText(res.getString("Start_Test"));
    ctrlDrkLvlTest.addActionListener(new DiagnosticsLaserPane_ctrlDrkLvlTest_actionAdapter(this));
    ctrlOutputTest.setMargin(new Insets(2, 2, 2, 2));
    ctrlOutputTest.setMnemonic ('E');
    ctrlOutputTest.setText(res.getString("Start_Test"));  
    ctrlOutputTest.addActionListener(new DiagnosticsLaserPane_ctrlOutputTest_actionAdapter(this));
    jTxtOutPutPower.setBackground(Color.lightGray);
    jTxtOutPutPower.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 14));
    jTxtOutPutPower.setMinimumSize(new Dimension(43, 21));
    jTxtOutPutPower.setPreferredSize(new Dimension(43, 21));
    jTxtOutPutPower.setEditable(false);
    jTxtOutPutPower.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel9.setText(res.getString("Power")); 
    jLabel10.setText("%"); 
    jLabel11.setMaximumSize(new Dimension(51, 17));
    jLabel11.setMinimumSize(new Dimension(51, 17));
    jLabel11.setPreferredSize(new Dimension(51, 17));
    jLabel11.setText(res.getString("Temperature")); 
    jlblTemperature.setMaximumSize(new Dimension(15, 17));
    jlblTemperature.setMinimumSize(new Dimension(15, 17));
    jlblTemperature.setPreferredSize(new Dimension(15, 17));
    jlblTemperature.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField7.setBackground(Color.lightGray);
    jTextField7.setMaximumSize(new Dimension(750, 250));
    jTextField7.setMinimumSize(new Dimension(75, 25));
    jTextField7.setPreferredSize(new Dimension(75, 25));
    jTextField7.setEditable(false);
    jTextField7.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel13.setMaximumSize(new Dimension(20, 17));
    jLabel13.setMinimumSize(new Dimension(20, 17));
    jLabel13.setPreferredSize(new Dimension(20, 17));
    jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel15.setText(res.getString("Pressure")); 
    jlblPressure.setMaximumSize(new Dimension(15, 17));
    jlblPressure.setMinimumSize(new Dimension(15, 17));
    jlblPressure.setPreferredSize(new Dimension(15, 17));
    jlblPressure.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField8.setBackground(Color.lightGray);
    jTextField8.setMaximumSize(new Dimension(750, 250));
    jTextField8.setMinimumSize(new Dimension(75, 25));
    jTextField8.setPreferredSize(new Dimension(75, 25));
    jTextField8.setEditable(false);
    jTextField8.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel17.setMaximumSize(new Dimension(20, 17));
    jLabel17.setMinimumSize(new Dimension(20, 17));
    jLabel17.setPreferredSize(new Dimension(20, 17));
    jLabel17.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel18.setText(res.getString("Humidity")); 
    jlblHumidity.setMaximumSize(new Dimension(15, 17));
    jlblHumidity.setMinimumSize(new Dimension(15, 17));
    jlblHumidity.setPreferredSize(new Dimension(15, 17));
    jlblHumidity.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField9.setBackground(Color.lightGray);
    jTextField9.setMaximumSize(new Dimension(750, 250));
    jTextField9.setMinimumSize(new Dimension(75, 25));
    jTextField9.setPreferredSize(new Dimension(75, 25));
    jTextField9.setEditable(false);
    jTextField9.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel20.setMaximumSize(new Dimension(20, 17));
    jLabel20.setMinimumSize(new Dimension(20, 17));
    jLabel20.setPreferredSize(new Dimension(20, 17));
    jLabel20.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel20.setText("%"); 
    jLabel21.setText(res.getString("Wavelength")); 
    jlblWavelength.setMaximumSize(new Dimension(15, 17));
    jlblWavelength.setMinimumSize(new Dimension(15, 17));
    jlblWavelength.setPreferredSize(new Dimension(15, 17));
    jlblWavelength.setHorizontalAlignment(SwingConstants.CENTER);
    jTextField10.setBackground(Color.lightGray);
    jTextField10.setMaximumSize(new Dimension(750, 250));
    jTextField10.setMinimumSize(new Dimension(75, 25));
    jTextField10.setPreferredSize(new Dimension(75, 25));
    jTextField10.setEditable(false);
    jTextField10.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel23.setMaximumSize(new Dimension(40, 17));
    jLabel23.setMinimumSize(new Dimension(40, 17));
    jLabel23.setPreferredSize(new Dimension(40, 17));
    jLabel23.setHorizontalAlignment(SwingConstants.CENTER);
    jPanel7.setLayout(gridLayout4);
    // Eight columns by two rows: the eight lamp labels fill the first row and the eight number
    // labels the second, in the order they are added.
    gridLayout4.setColumns(8);
    gridLayout4.setHgap(1);
    gridLayout4.setRows(2);
    gridLayout4.setVgap(1);
    jlb_Tmp1.setHorizontalAlignment(SwingConstants.CENTER);
    jlb_Tmp1.setIcon(lightOnIcon);
    jlb_Tmp2.setIcon(lightOnIcon);
    jlb_Tmp3.setIcon(lightOnIcon);
    jlb_Tmp4.setIcon(lightOnIcon);
    jlb_Tmp5.setIcon(lightOnIcon);
    jlb_Tmp6.setIcon(lightOnIcon);
    jlb_Tmp7.setIcon(lightOnIcon);
    jlb_Tmp8.setIcon(lightOnIcon);
	  // Sensor icons start in the auto state until updateDisplay sets them from real status
	  // values.
	  jlblTemperature.setIcon(autoSettingIcon);
		jlblPressure.setIcon(autoSettingIcon);
		jlblHumidity.setIcon(autoSettingIcon);
		jlblWavelength.setIcon(autoSettingIcon);
    jLabel24.setHorizontalAlignment(SwingConstants.CENTER);
    // Number labels "1" to "8" are added in order after the lamps, so label N sits directly below
    // jlb_TmpN.
    jLabel24.setText("1");
    jlb_Tmp5.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel26.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel26.setText("2");
    jlb_Tmp6.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel28.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel28.setText("3");
    jlb_Tmp7.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel30.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel30.setText("4");
    jlb_Tmp8.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel32.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel32.setText("5");
    jlb_Tmp4.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel34.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel34.setText("6");
    jlb_Tmp3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel36.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel36.setText("7");
    jlb_Tmp2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel38.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel38.setText("8");
    jPanel8.setLayout(gridLayout3);
    jlblOuputPower.setBackground(Color.black);
    // The large bold font is only a starting size; the first intensity shown and each resize
    // replace it with one that fits.
    jlblOuputPower.setFont(new java.awt.Font("Dialog", Font.BOLD, 100));
    jlblOuputPower.setForeground(Color.green);
    jlblOuputPower.setOpaque(true);
    jlblOuputPower.setHorizontalAlignment(SwingConstants.CENTER);
    ctrlHome.setMaximumSize (new Dimension(65, 25));
    ctrlHome.setMinimumSize (new Dimension(35, 25));
    ctrlHome.setPreferredSize (new Dimension(35, 25));
    ctrlHome.setMargin(new Insets(2, 2, 2, 2));
    ctrlHome.setMnemonic ('H');
    ctrlHome.setText(res.getString("Home"));
    ctrlHome.addActionListener(new DiagnosticsLaserPane_ctrlHome_actionAdapter(this));
    jPanel9.setLayout(gridBagLayout9);
    ctrlSaveAs.setMargin(new Insets(2, 2, 2, 2));
    ctrlSaveAs.setMnemonic ('A');
    ctrlSaveAs.setPreferredSize(new Dimension(45, 25));
    ctrlSaveAs.setMinimumSize(new Dimension(45, 25));
    ctrlSaveAs.setMaximumSize(new Dimension(65, 25));
    ctrlSave.setMargin(new Insets(2, 2, 2, 2));
    ctrlSave.setMnemonic ('S');
    ctrlSave.setPreferredSize(new Dimension(35, 25));
    ctrlSave.setMinimumSize(new Dimension(35, 25));
    ctrlSave.setMaximumSize(new Dimension(65, 25));

    // jPanel1 and jPanel2 both take weight 1.0 in row 0, so extra width is shared between the left
    // column and the right area.
    this.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jPanel3, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel3.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel3.add(jProgressBar1, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 11));
    jPanel3.add(jLabel3, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel3.add(jLabel4, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 8, 0));
    jPanel3.add(jlblLaserState, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 11));
    jPanel3.add(ctrlLaser, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The sensor panel spans rows 1 and 2 of jPanel1, next to the two vertical spacer labels in
    // column 1.
    jPanel1.add(jPanel4, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jLabel11, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jlblTemperature, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jTextField7, new GridBagConstraints(2, 0, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel13, new GridBagConstraints(3, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel15, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jlblPressure, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jTextField8, new GridBagConstraints(2, 2, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel17, new GridBagConstraints(3, 2, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel18, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jlblHumidity, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jTextField9, new GridBagConstraints(2, 3, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel20, new GridBagConstraints(3, 3, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel21, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jlblWavelength, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jTextField10, new GridBagConstraints(2, 4, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jLabel23, new GridBagConstraints(3, 4, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel4.add(jPanel7, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel7.add(jlb_Tmp1, null);
    jPanel7.add(jlb_Tmp2, null);
    jPanel7.add(jlb_Tmp3, null);
    jPanel7.add(jlb_Tmp4, null);
    jPanel7.add(jlb_Tmp5, null);
    jPanel7.add(jlb_Tmp6, null);
    jPanel7.add(jlb_Tmp7, null);
    jPanel7.add(jlb_Tmp8, null);
    jPanel7.add(jLabel24, null);
    jPanel7.add(jLabel26, null);
    jPanel7.add(jLabel28, null);
    jPanel7.add(jLabel30, null);
    jPanel7.add(jLabel32, null);
    jPanel7.add(jLabel34, null);
    jPanel7.add(jLabel36, null);
    jPanel7.add(jLabel38, null);
    jPanel1.add(jblDummy4, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jblDummy3, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jPanel2, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // A vertical weight of 0.35 against 1.0 for jPanel6 below gives most extra height to the large
    // readout.
    jPanel2.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.35, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    jPanel5.add(jPanelDarkLevel, null);
    jPanelDarkLevel.add(jLabel5, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    jPanelDarkLevel.add(jLabel6, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    jPanelDarkLevel.add(jLabel7, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    jPanelDarkLevel.add(jTextField2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanelDarkLevel.add(jTextField3, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanelDarkLevel.add(jTextField4, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanelDarkLevel.add(jLabel8, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    jPanelDarkLevel.add(jTextField5, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanelDarkLevel.add(ctrlCalibrate, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 2, 2), 0, 0));
    jPanelDarkLevel.add(ctrlDrkLvlTest, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 1, 2), 0, 0));
    jPanel5.add(jPanelOutPutPower, null);
    // The strut in column 1 carries all the horizontal weight, pushing the power label, field and
    // "%" to the right of the Start Test button.
    jPanelOutPutPower.add(ctrlOutputTest, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 10, 2, 2), 0, 1));
    jPanelOutPutPower.add(jTxtOutPutPower, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelOutPutPower.add(jLabel9, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 7, 0, 5), 0, 0));
    jPanelOutPutPower.add(jLabel10, new GridBagConstraints(4, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    jPanelOutPutPower.add(component2, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // jPanel6 stacks the large readout above the button row, and the button row keeps a fixed
    // height.
    jPanel2.add(jPanel6, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    jPanel6.add(jPanel8, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    jPanel8.add(jlblOuputPower, null);
    jPanel6.add(jPanel9, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 2, 2), 0, 0));
    // The struts carry weight 0.25 and the buttons 1.0, so the Home, Save and Save As buttons
    // widen more than the gaps between them.
    jPanel9.add(component1, new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel9.add(ctrlHome, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel9.add(component3, new GridBagConstraints(2, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel9.add(ctrlSave, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel9.add(component4, new GridBagConstraints(4, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel9.add(ctrlSaveAs, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    jPanel9.add(component6, new GridBagConstraints(6, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Spacer labels fill row 1 under the right area so the grid has a cell in each column.
    this.add(jblDummy2, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jblDummy1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    new IconTabListCellRenderer();
  }
  
  
  /**
   * Completion handler for the calibration request, posted onto the event dispatch thread.
   */
  private class DarkLevelCalibrationListener implements ThreadListener, Runnable {

  	public DarkLevelCalibrationListener() {}
  	
  	// Execute run ON EVENT DISPATCHING THREAD!
    public void commandComplete() {
      // commandComplete is called off the event dispatch thread, so the work is deferred to run,
      // where touching Swing components is allowed.
      SwingUtilities.invokeLater(this);
    }

    public void run() {
  
      // Check the status of the command
      Object [] response = diagnosticsThread.peekResponse();
      // A null first element is the only case handled, and the result is only a log line.
      if (response[0] == null) {
        P.rintln("Performed Darklevel calibration");
      }
    }
  }
  
  /**
   * Completion handler for the output power test, which moves the returned baseline and quadrants
   * into the shared fields and shows the small readout.
   */
  private class BackMirrorIntensityListener implements ThreadListener, Runnable {

  	public BackMirrorIntensityListener() {}
  	
  	// Execute run ON EVENT DISPATCHING THREAD!
    public void commandComplete() {
      SwingUtilities.invokeLater(this);
    }

    public void run() {
  
      // Check the status of the command
      Object [] response = diagnosticsThread.peekResponse();
	    // A null response or a non-null status leaves the display unchanged; the test button stays
	    // disabled either way.
	    if (response == null) return;
      if (response[0] == null) {
			 	// The returned values sit in response[2] as an Object array, in the order the tags
			 	// were sent.
			 	Object [] data = (Object []) response[2];
    		if (data == null) return;
				// Index 0 is the baseline and 1 to 4 are quadrants A to D, matching the tag order
				// in onOutputPowerTest.
				baseLineIntensity = ((Double)data[0]).doubleValue();
  			quadAUpstream = ((Double)data[1]).doubleValue();
  			quadBUpstream = ((Double)data[2]).doubleValue();
  			quadCUpstream = ((Double)data[3]).doubleValue();
  			quadDUpstream = ((Double)data[4]).doubleValue();
  			// Small-display mode, so the 0.85 scaling is skipped, and an intensity line is
  			// appended to the existing report.
  			showReflectedIntensity(false);
      }
    }
  }

  /**
   * Completion handler for the dark-level quadrant test, which writes the quadrant fields and
   * refreshes the four dark-level fields.
   */
  private class DarkLevelQuadTestListener implements ThreadListener, Runnable {

  	public DarkLevelQuadTestListener() {}
  	
  	// Execute run ON EVENT DISPATCHING THREAD!
    public void commandComplete() {
      SwingUtilities.invokeLater(this);
    }

    public void run() {
  
      // Check the status of the command
      Object [] response = diagnosticsThread.peekResponse();
	    if (response == null) return;
      if (response[0] == null) {
			 	Object [] data = (Object []) response[2];
    		if (data == null) return;
  			// data[0] to data[3] are quadrants A to D, as sent by onDarkLevelTest; the baseline
  			// field is left as it was.
  			quadAUpstream = ((Double)data[0]).doubleValue();
  			quadBUpstream = ((Double)data[1]).doubleValue();
  			quadCUpstream = ((Double)data[2]).doubleValue();
  			quadDUpstream = ((Double)data[3]).doubleValue();
  			// Only the on-screen fields change here; the report picks these values up at the next
  			// updateDisplay.
  			showDarklevelQuadData();
      }
    }
  }

  /**
   * Completion handler for turn-on requests, whether from the button or from autoTurnLaserOn.
   */
  private class LaserOnListener implements ThreadListener, Runnable {

  	public LaserOnListener() {}
  	
  	// Execute run ON EVENT DISPATCHING THREAD!
    public void commandComplete() {
      SwingUtilities.invokeLater(this);
    }

    public void run() {
  
      // Check the status of the command
      Object [] response = diagnosticsThread.peekResponse();
      // On success the button is re-enabled and relabelled for switching off; on failure it stays
      // disabled and keeps its text.
      if (response[0] == null) {
        ctrlLaser.setEnabled(true);
        ctrlLaser.setText(res.getString("Turn_Laser_off"));
      }
    }
  }
  
   /**
    * Completion handler for turn-off requests, which also starts the cycle that may switch the
    * laser back on.
    */
   private class LaserOffListener implements ThreadListener, Runnable {

  	public LaserOffListener() {}
  	
  	// Execute run ON EVENT DISPATCHING THREAD!
    public void commandComplete() {
      SwingUtilities.invokeLater(this);
    }

    public void run() {
  
      // Check the status of the command
      Object [] response = diagnosticsThread.peekResponse();
      // On success the button is relabelled for switching on, so the next press sends turn-on.
      if (response[0] == null) {
        ctrlLaser.setEnabled(true);
        ctrlLaser.setText(res.getString("Turn_Laser_on"));
      }
      // Runs whatever the response status, so a laser dialog appears after every turn-off
      // completion and may send a turn-on request right away.
      autoTurnLaserOn();
    }
  }
  
}

/** AWT Event handler for Home button actions */


class DiagnosticsLaserPane_ctrlHome_actionAdapter implements java.awt.event.ActionListener {
  /**
   * Pane that receives the Home button's events.
   */
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_ctrlHome_actionAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Forwards the press to the inherited onHome handler.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.onHome(e);
  }
  
}

/** AWT Event handler for laser on/off button actions */

class DiagnosticsLaserPane_ctrlLaser_actionAdapter implements java.awt.event.ActionListener {
  /**
   * Pane that receives the laser button's events.
   */
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_ctrlLaser_actionAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * onLaserOnOff picks on or off from the button's current text.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.onLaserOnOff(e);
  }
}

/** AWT Event handler for dark level test button actions */

class DiagnosticsLaserPane_ctrlDrkLvlTest_actionAdapter implements java.awt.event.ActionListener {
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_ctrlDrkLvlTest_actionAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Starts the no-target quadrant test.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.onDarkLevelTest(e);
  }
}

/** AWT Event handler for Calibrate button actions */

class DiagnosticsLaserPane_ctrlCalibrate_actionAdapter implements java.awt.event.ActionListener {
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_ctrlCalibrate_actionAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Starts the dark-level calibration request.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.onDarklevelCalibration(e);
  }  
}

/** AWT Event handler for output power test button actions */

class DiagnosticsLaserPane_ctrlOutputTest_actionAdapter implements java.awt.event.ActionListener {
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_ctrlOutputTest_actionAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Starts the baseline and quadrant read whose result fills the small output power field.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.onOutputPowerTest(e);
  }
}

/**
 * Forwards resize events so the large readout's font is refitted to the new panel size.
 */
class DiagnosticsLaserPane_this_componentAdapter extends java.awt.event.ComponentAdapter {
  DiagnosticsLaserPane adaptee;

  DiagnosticsLaserPane_this_componentAdapter(DiagnosticsLaserPane adaptee) {
    this.adaptee = adaptee;
  }

  /**
   * Passes the event on, although the pane's handler does not read it.
   */
  public void componentResized(ComponentEvent e) {
    adaptee.this_componentResized(e);
  }
}
