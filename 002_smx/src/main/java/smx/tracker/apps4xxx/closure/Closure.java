package smx.tracker.apps4xxx.closure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import smx.tracker.AverageFilter;
import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned16;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.InterfaceBusyException;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasureData;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ClosureMath;
import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;

/**
 * Description:<br> Calculates distance closure against the last TMR
 * measurement or against a given distance to a point. The closure is displayed
 * in the current length units. The following parameters can be specified:
 * -d TMR, or -d &lt;distance&gt; [point name], and -b Close=on to show the
 * Close button. <br><br>
 */
public class Closure extends TrackerApp
{

  /** parameters for constructor specifying the start parameters of the
  /* application
   * @param frameName the name of the application
   * @param trk Tracker interface object
   * @param frame the parent frame
   */
  public Closure(String frameName, Tracker trk, JFrame frame)
  {
    super(frameName, trk, frame);
    //Position the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Places the window at one sixth of the screen width and one eighth of its height; on a
    // 1920x1080 screen that is (320, 135).
    this.setLocation(screenSize.width / 6, screenSize.height / 8);
    try
    {
      // jbInit must run before processParam, because processButton adds the button panel into the
      // panel built there. Parameters are read before the thread starts so the first readings use
      // them.
      jbInit();
      processParam(frameName);
      startClosureThread();
    }
    catch (Exception e)
    {
      // Errors are only printed, so the window can exist with a partial layout or without a
      // running measurement.
      e.printStackTrace();
    }
  }

  /** prepares the GUI
   * @exception Exception thrown if an error occurs
   */
  void jbInit() throws Exception
  {
    border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
        Color.white, Color.white, new Color(134, 134, 134),
        new Color(93, 93, 93));
    border4 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
        Color.white, Color.white, new Color(134, 134, 134),
        new Color(93, 93, 93));
    border1 = BorderFactory.createEmptyBorder();
    panel1.setLayout(gridBagLayout4);
    this.setLayout(gridLayout1);
    panel1.setPreferredSize(new Dimension(545, 350));
    Close.setText(res.getString("Close"));
    Close.setMinimumSize(new Dimension(60, 29));
    Close.setPreferredSize(new Dimension(70, 29));
    Close.addActionListener
        (
        new java.awt.event.ActionListener()
        {

      public void actionPerformed(ActionEvent e)
      {
        Close_actionPerformed(e);
      }

    }
    );
    jPanel4.setLayout(borderLayout3);
    jPanel4.setPreferredSize(new Dimension(486, 25));
    location.setEnabled(false);
    // Starting size only; resizeFont fits it to the field once a value is shown.
    location.setFont(new Font("SansSerif", Font.BOLD, 69));
    location.setBorder(border1);
    location.setPreferredSize(
        new Dimension(155, 67));
    location.setDisabledTextColor(Color.black);
    location.setEditable(false);
    location.setHorizontalAlignment(SwingConstants.RIGHT);
    location.setBackground(Color.white);
    jPanel5.setLayout(gridBagLayout2);
    jPanel1.setLayout(borderLayout1);
    jPanel2.setLayout(gridBagLayout1);
    leftStatusBar.setBorder(border4);
    leftStatusBar.setText(lengthUnits.displayName());
    rightStatusBar.setBorder(border3);
    rightStatusBar.setText(res.getString("Closure_At"));

    distDiff.setFont(new Font("SansSerif", Font.BOLD, 69));
    distDiff.setBorder(border1);
    distDiff.setDisabledTextColor(Color.black);
    distDiff.setEditable(false);
    distDiff.setText(res.getString("Distance_Diff"));
    distDiff.setHorizontalAlignment(SwingConstants.LEFT);
    distDiff.setBackground(Color.white);

    jPanel3.setLayout(borderLayout2);
    jPanel6.setLayout(borderLayout4);
    jPanel3.setPreferredSize(new Dimension(90, 89));
    jPanel6.setPreferredSize(new Dimension(125, 67));

    this.add(panel1, null);
    panel1.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 1,
        0, 1), 216, 28));
    jPanel5.add(jPanel3, new GridBagConstraints(0, 0, 1, 1, 1.2, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
        0, 0), 0, 0));
    jPanel3.add(distDiff, BorderLayout.CENTER);
    jPanel5.add(jPanel6, new GridBagConstraints(1, 0, 1, 1, 4.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
        0, 0), 0, 0));
    jPanel6.add(location, BorderLayout.CENTER);
    panel1.add(jPanel4, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2,
        2, 2), -86, 0));
    jPanel4.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(Close, BorderLayout.EAST);
    jPanel4.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(rightStatusBar,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(2, 2, 2, 2), 137, 0));
    jPanel2.add(leftStatusBar,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(2, 2, 2, 2), 197, 0));

    //Remove the Button panel programmatically to avoid displaying it by
    //default. If needed, the Button will be set by processButton, which is
    //called later
    jPanel4.remove(jPanel1);
    this.addComponentListener
        (
        new ComponentAdapter()
        {

      public void componentResized(ComponentEvent e)
      {
        this_componentResized(e);
      }

    }
    );
  }

  /** invoked when the Close button is pressed
   * @param e the action event
   */
  void Close_actionPerformed(ActionEvent e)
  {
    try
    {
      trk.stopApplication("Closure");
    }
    catch (TrackerException exp)
    {
      exp.printStackTrace();
    }
  }

  /**
   * Modifies application parameters
   * @param option new parameter string
   */
  synchronized public void modifyParameters(String option)
  {
    super.modifyParameters(option);
    // The units name is refreshed after the options are processed.
    processParam(option);
    //Set the status bar text to the new units name.
    leftStatusBar.setText(lengthUnits.displayName());
  }

  /*
   * Processes parameters passed to the application.
   */
  private void processParam(String option)
  {
    String nextToken = null;
    String localString = "";
    if (option == null)
    {
      return;
    }
    //- is delimeter, but it also indicates end of option so I need to
    //read the next token - if w/o "-" the option is not valid
    try
    {
      // The delimiter is returned as a token. Text before the first "-" is skipped, repeated "-"
      // are skipped, and the next token is the option. Only options starting with 'd' or 'b' are
      // acted on. Parsing ends when the tokenizer runs out, which surfaces as
      // NoSuchElementException.
      StringTokenizer parse = new StringTokenizer(option, "-", true);
      while (true)
      {
        nextToken = parse.nextToken();
        //if not "-", continue until we wind a "-"
        if (nextToken.equals("-") == false)
        {
          continue;
        }
        do
        {
          nextToken = parse.nextToken();
        }
        while (nextToken.equals("-"));
        //found a "-"
        localString = nextToken.trim();
        if (localString.startsWith("d"))
        {
          processTMRAndDistance(localString);
        }
        else
        {
          if (localString.startsWith("b"))
          {
            processButton(localString);
          }
        }
      }
    }
    catch (NoSuchElementException exp) //end of parameters
    {
      return;
    }
  }

  /**
   * Tries to read the closure/distance parameter.
   */
  private void processTMRAndDistance(String localStr)
  {
    StringTokenizer parse = new StringTokenizer(localStr, " ");
    parse.nextToken(); // option letter
    //read the next token - this must be TMR or a distance
    String nextToken = parse.hasMoreTokens() ? parse.nextToken() : "";
    nextToken = nextToken.trim();
    if (nextToken.equals(""))
    {
      JOptionPane.showMessageDialog(null, res.getString("Invalid_Parameter"),
          res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      parameterError = true;
      return;
    }
    if (nextToken.toUpperCase().equals("TMR"))
    {
      parameter = "TMR";
    }
    else
    {
      // It could be distance
      try
      {
        distChecking = new Double(nextToken).doubleValue();
        // An empty parameter selects point mode; "TMR" selects closure against the last TMR
        // measurement.
        parameter = "";
        // The next token is the point name
        if (parse.hasMoreTokens() == true)
        {
          pointName = parse.nextToken();
          pointName = pointName.trim();
        }
        else
        {
          // With no point name given, the bundle's generic point name is used in the status bar.
          pointName = res.getString("Point");
        }
      }
      catch (NumberFormatException exp)
      {
        JOptionPane.showMessageDialog(null, res.getString("Invalid_Parameter"),
            res.getString("Error"), JOptionPane.ERROR_MESSAGE);

        parameterError = true;
        return;
      }
    }
    parameterError = false;
  }

  /**
   * Processes a button option and processes it
   */
  private void processButton(String localStr)
  {
    boolean box1 = true;
	  
    try
    {
      //throw away the option letter
      String sub = localStr.substring(1).trim();
      //find index of =
      int index = localStr.indexOf("=");
      if (index == -1)
      {
        return;
      }
      sub = localStr.substring(index + 1).trim();
      // Only "on", in any case, adds the button. Nothing here removes it again once added.
      if (sub.equalsIgnoreCase("on") == false)
      {
        return;
      }
      sub = localStr.substring(1, index).trim();
      if (sub.startsWith("Close") == true)
      {
        if (box1)
        {
          // The taller preferred size, 58 instead of 25, makes room for the button panel above the
          // status bars.
          jPanel4.setPreferredSize(new Dimension(486, 58));
          jPanel4.add(jPanel1);
        }
      }
    }
    catch (IndexOutOfBoundsException ex)
    {
      return;
    }
  }

  /**
   * Updates display with new data.
   * @param mEvent measured data event
   */
  private void updateDisplay(FactoryBkndMeasureDataEvent mEvent)
  {
    MeasureData[] val = null;
    try
    {
      // Element indices follow the order of the DataTag array in startBkndMeasurement. The 16-bit
      // tags arrive as Integer and the 32-bit tags as Long, so reordering the tags or changing
      // their types breaks these casts. Only the first measurement of the batch is used.
      val = trk.readFactoryBkndMeasureData(mEvent.getNumMeasurements());
      distReading = ((Double) val[0].getDataElement(0)).doubleValue();
      distStatus = ((Integer) val[0].getDataElement(1)).intValue();
      distCorrectedReading = ((Double) val[0].getDataElement(2)).doubleValue();
      distCorrectedStatus = ((Integer) val[0].getDataElement(3)).intValue();
      this.targetType = ( (Long) val[0].getDataElement(4)).longValue();
      this.sight = ( (Long) val[0].getDataElement(5)).longValue();
      this.azStatus = ( (Integer) val[0].getDataElement(6)).intValue();
      // The data is read before this check, so in error mode the readings are consumed but only
      // placeholders are shown.
      if (parameterError)
      {
        textString = "*****";
        rightStatusBar.setText(res.getString("Closure_At"));
        location.setText(textString);
        distDiff.setText(res.getString("Distance_Diff"));
        return;
      }
      if (parameter.equals("TMR") == false)
      {
        // Closure with Point
        rightStatusBar.setText(res.getString("Closure_At") + " " + pointName);
      }
      else
      {
        // Closure with TMR
        if (closureMath.getTMRType() == 0)
        {
          rightStatusBar.setText(res.getString("Closure_At_3_2"));
        }
        else
        if (closureMath.getTMRType() == 1)
        {
          if (this.targetType != 2)
          {
            rightStatusBar.setText(res.getString("Closure_At_3_2"));
          }
          else
          {
            rightStatusBar.setText(res.getString("Closure_At_1_2"));
          }
        }
      }
      // Status bits 2 and 4 mark an invalid reading
      if (parameter.equals("TMR"))
      {
        // Distance and azimuth status are OR'ed together, so bit 2 or bit 4 set in either one
        // hides the value.
        if (((this.distStatus | this.azStatus) & 2) != 0 ||
            ((this.distStatus | this.azStatus) & 4) != 0)
        {
          textString = "*****";
        }
        else
        {
          // TMR closure uses the raw distance output. Point closure below uses the corrected
          // distance output with its own status.
          distReading = closureMath.getClosureAgainstTMR(this.targetType, this.sight,
              distReading);
          textString = lengthUnits.convertToDisplayStr(distReading);
        }
      }
      else
      {
        if (((this.distCorrectedStatus | this.azStatus) & 2) != 0 ||
            ((this.distCorrectedStatus | this.azStatus) & 4) != 0)
        {
          textString = "*****";
        }
        else
        {
          distCorrectedReading = closureMath.getClosureAgainstPoint(distChecking,
              distCorrectedReading);
          textString = lengthUnits.convertToDisplayStr(distCorrectedReading);
        }
      }
      location.setText(textString);
      distDiff.setText(res.getString("Distance_Diff"));
      resizeFont();
    }
    catch (TrackerException exp)
    {
      TrackerExceptionString.displayErrorToUser(null, exp, res.getString(
          "Error"), "");
    }
  }

  /**
   * Starts closure thread.
   */
  private void startClosureThread()
  {
    closureThread = new ClosureThread(threadComplete);
  }

  /**
   * Sets exclusive access to Device Interface.
   */
  private boolean setExclusiveAccess() throws TrackerException
  {
    int count = 0;
    boolean previousBlockingMode = this.trk.getBlocking();
    // Retries every 100 ms while the interface is busy, ten tries in all (about one second). An
    // interrupted sleep still counts as a try.
    while (count < 10)
    {
      try
      {
        this.trk.setExclusiveAccess();
        break;
      }
      catch (InterfaceBusyException ex)
      {
        try
        {
          Thread.sleep(100); //retry after 0.1 second
        }
        catch (InterruptedException ie)
        {}
        count++;
      }
    } //end of while
    if (count == 10)
    {
      // After ten busy replies, one last try is made without catching, so an
      // InterfaceBusyException here reaches the caller and hasExclusiveAccess stays unchanged.
      trk.setExclusiveAccess();
    }
    // Blocking mode is forced on while access is held. The caller must pass the returned mode to
    // clearExclusiveAccess to restore it.
    hasExclusiveAccess = true;
    this.trk.setBlocking(true);
    return previousBlockingMode;
  }

  /**
   * Clears exclusive access from Device Interface and restores blocking mode.
   */
  private void clearExclusiveAccess(boolean previousBlockingMode) throws
      TrackerException
  {
    this.trk.setBlocking(previousBlockingMode);
    trk.clearExclusiveAccess();
    hasExclusiveAccess = false;
  }

  /**
   * Starts background measurements using Factory Background Measure Interface.
   */
  private void startBkndMeasurement(FactoryBkndMeasureDataListener lsnr) throws
      TrackerException
  {
    DataTag[] dt = new DataTag[7];
    dt[0] = new DataTagDouble("Dist.Output");
    dt[1] = new DataTagUnsigned16("Dist.Status");
    dt[2] = new DataTagDouble("Dist_Corrected.Output");
    dt[3] = new DataTagUnsigned16("Dist_Corrected.Status");
    dt[4] = new DataTagUnsigned32("Target.Int_Output");
    dt[5] = new DataTagUnsigned32("FB_Sight_Mode.Int_Output");
    dt[6] = new DataTagUnsigned16("Az.Status");
    trk.setFactoryBkndMeasureBlocking(true);
    // The listener is registered before measuring starts so the first data events are not missed.
    trk.addFactoryBkndMeasureDataListener(lsnr);
    trk.startFactoryBkndMeasure(new MeasureCfg(SAMPLE_RATE,
        new AverageFilter(), new NullStartTrigger(),
        new IntervalTrigger(BKND_DATA_LISTENER_RATE)), dt);
  }

  /**
   * Prepares data for closure calculations.
   */
  private void prepareData() throws TrackerException
  {
    closureMath = new ClosureMath(trk);
  }

  /**
   * This method is called when the application is stopped. It stops the
   * background measurement.
   */
  public void stop()
  {
    boolean previousBlockingMode = false;
    try
    {
      // Exclusive access is taken before the listener is removed and measuring is stopped. If it
      // cannot be taken, those steps are still attempted, and the restored blocking mode defaults
      // to false.
      previousBlockingMode = setExclusiveAccess();
    }
    catch (TrackerException ex1)
    {
      ex1.printStackTrace();
    }
    try
    {
      // Only drops the reference; the thread itself ends after its one run.
      closureThread = null;
      trk.removeFactoryBkndMeasureDataListener(bkndListener);
      trk.stopFactoryBkndMeasure();
    }
    catch (TrackerException exp2)
    {
      exp2.printStackTrace();
    }
    try
    {
      if (hasExclusiveAccess)
      {
        clearExclusiveAccess(previousBlockingMode);
      }
    }
    catch (TrackerException ex)
    {}
    super.stop();
  }

  /**
   * This method is called when application's visible area is resized.
   * @param e component event
   */
  final void this_componentResized(ComponentEvent e)
  {
    // textString stays empty until the first reading is shown, so there is nothing to size yet.
    if (textString.equals("")) // First display came up without units.
    {
      return;
    }
    resizeFont();
  }

  /**
   * Resizes the Closure and Distance Difference labels.
   */
  private void resizeFont()
  {
    Font newFont = null;
    Font newFontDR = null;
    Font newFontClosure = null;
    //Get the font used in the Distance Difference field
    newFontDR = calculateDRFont();
    //Get the font used in the Closure field
    newFontClosure = calculateLocationFont();
    // A null means a field has no size yet, for example before the first layout.
    if (newFontDR == null || newFontClosure == null)
    {
      return;
    }
    int closureFontSize = newFontClosure.getSize();
    int DRFontSize = newFontDR.getSize();
    // Both fields get the smaller of the two fitted sizes so they always show the same font.
    if (DRFontSize > closureFontSize)
    {
      newFont = new Font(newFontClosure.getFontName(), newFontClosure.
          getStyle(), closureFontSize);
    }
    else
    {
      newFont = new Font(newFontClosure.getFontName(), newFontClosure.
          getStyle(), DRFontSize);
    }
    //After computing the best font, set it for both fields.
    location.setFont(newFont);
    distDiff.setFont(newFont);
  }

  /**
   * Calculates the new font for Distance Difference field
   */
  private Font calculateDRFont()
  {
    String string = null;
    FontMetrics fm = null;
    double ep = 1.0e-10;
    Font actualFont = distDiff.getFont();
    int actualFontSize = actualFont.getSize();
    Dimension compSize = distDiff.getSize();
    // Sizes are ints, so this is true only for a zero or negative width or height.
    if (compSize.width < ep || compSize.height < ep)
    {
      return null;
    }
    fm = distDiff.getFontMetrics(actualFont);
    string = res.getString("Distance_Diff");
    int stringLength = fm.stringWidth(string);
    int stringHeight = fm.getHeight();
    // Shrinks until the text fits, then grows until it touches the height or width. The result is
    // two points below the size that first touches. For example, if 40 first reaches the height,
    // 38 is returned.
    while (stringHeight > compSize.height || stringLength > compSize.width)
    {
      actualFontSize--;
      actualFont = new Font(actualFont.getFontName(), actualFont.getStyle(),
          actualFontSize);
      fm = getFontMetrics(actualFont);
      stringLength = fm.stringWidth(string);
      stringHeight = fm.getHeight();
    }
    while (stringHeight < compSize.height && stringLength < compSize.width)
    {
      actualFontSize++;
      actualFont = new Font(actualFont.getFontName(), actualFont.getStyle(),
          actualFontSize);
      fm = getFontMetrics(actualFont);
      stringLength = fm.stringWidth(string);
      stringHeight = fm.getHeight();
    }
    return new Font(actualFont.getFontName(), actualFont.getStyle(),
        actualFontSize - 2);
  }

  /**
   * Calculates the new font for Closure field.
   */
  private Font calculateLocationFont()
  {
    String string = null;
    FontMetrics fm = null;
    double ep = 1.0e-10;
    Font actualFont = location.getFont();
    int actualFontSize = actualFont.getSize();
    Dimension compSize = location.getSize();
    if (compSize.width < ep || compSize.height < ep)
    {
      return null;
    }
    fm = location.getFontMetrics(actualFont);
    //Add distance place holder before the number.
    string = "";
    if (textString.startsWith("*") == true)
    {
      // The "*****" placeholder is measured as it stands, without padding.
      string = textString;
    }
    else
    {
      //Pad with a space, and with a minus sign when the value has none, so
      //the font also fits a negative value.
      if (textString.indexOf("-") == -1)
      {
        // A value without a minus sign is measured as " -" plus the value, so the font chosen also
        // fits the same value when it turns negative.
        string = " -" + textString;
      }
      else
      {
        string = " " + textString;
      }
    }
    int stringLength = fm.stringWidth(string);
    int stringHeight = fm.getHeight();
    while (stringHeight > compSize.height || stringLength > compSize.width)
    {
      actualFontSize--;
      actualFont = new Font(actualFont.getFontName(), actualFont.getStyle(),
          actualFontSize);
      fm = getFontMetrics(actualFont);
      stringLength = fm.stringWidth(string);
      stringHeight = fm.getHeight();
    }
    while (stringHeight < compSize.height && stringLength < compSize.width)
    {
      actualFontSize++;
      actualFont = new Font(actualFont.getFontName(), actualFont.getStyle(),
          actualFontSize);
      fm = getFontMetrics(actualFont);
      stringLength = fm.stringWidth(string);
      stringHeight = fm.getHeight();
    }
    return new Font(actualFont.getFontName(), actualFont.getStyle(),
      actualFontSize - 2);
  }

  /**
   * This class is runnable object that starts the background measurement in
   * its own thread and notifies a listener when done.
   */
  private class ClosureThread implements Runnable
  {
    /** basic constructor of thread class it starts the thread
     * @param l listener will be notified when the command is completed
     */
    public ClosureThread(ThreadListener l)
    {
      Thread closureThreadHandle = new Thread(this, "Closure Thread");
      // Daemon, so this thread does not keep the JVM alive.
      closureThreadHandle.setDaemon(true);
      listener = l;
      closureThreadHandle.start();
    }

    /**
     * Thread main method.
     */
    public void run()
    {
      boolean previousBlockingMode = false;
      try
      {
        previousBlockingMode = setExclusiveAccess();
      }
      catch (TrackerException ex1)
      {
        ex1.printStackTrace();
      }
      // On failure the error is shown on the Swing thread. Access is still released, and the
      // listener below is still notified, so waitUntilStable returns either way.
      try
      {
        prepareData();
        startBkndMeasurement(bkndListener);
      }
      catch (TrackerException exp)
      {
        // The exception is set before commandComplete so the queued run() sees it.
        exceptionListener.setException(exp);
        exceptionListener.commandComplete();
      }
      try
      {
        if (hasExclusiveAccess)
        {
          clearExclusiveAccess(previousBlockingMode);
        }
      }
      catch (TrackerException ex)
      {}
      if (listener != null)
      {
        listener.commandComplete();
      }
    }

    private ThreadListener listener = null;
  }

  /**
   * This class is listener for the end of a thread and exception notification.
   */
  private class ExceptionListener implements ThreadListener, Runnable
  {
    /**
     * Called when a command complete. It will be executed in the
     * Swing thread.
     */
    public void commandComplete()
    {
      // The error display runs on the Swing thread.
      SwingUtilities.invokeLater(this);
    }

    /**
     * This method should not be used anywhere else, but in the
     * SwingThread.
     */
    public void run()
    {
      //display the exception here
      TrackerExceptionString.displayErrorToUser(frame, exp, res.getString(
          "Error"), "");
    }

    /**
     * Set error
     * @param e error to process
     */
    public void setException(TrackerException e)
    {
      this.exp = e;
    }
    private TrackerException exp = null;
  }

  /**
   * This is a listener to the background measurement thread.
   */
  private class BkndMeasureData implements FactoryBkndMeasureDataListener,
      Runnable
  {

    /**
     * Called by the thread that queries the measured data. It stores the
     * event and asks updateDisplay to be executed in the Swing dispatcher
     * thread using SwingUtilities.invokeLater.
     */
    public void dataAvailable(FactoryBkndMeasureDataEvent e)
    {
      this.data = e;
      // Each event overwrites the one shared field, so if several events arrive before the Swing
      // thread runs, every queued run shows the latest event.
      SwingUtilities.invokeLater(this);
    }

    /**
     * This method should not be used anywhere else, but in the Swing-Thread
     * using SwingUtilities.invokeLater Command in dataAvailable. It just
     * redraws the display with the new data.
     */
    public void run()
    {
      updateDisplay(data);
    }
    FactoryBkndMeasureDataEvent data; //this is the measured data
  }
  private ClosureThread closureThread = null;
  private BkndMeasureData bkndListener = new BkndMeasureData();
  private ThreadCmdComplete threadComplete = new ThreadCmdComplete();
  private ExceptionListener exceptionListener = new ExceptionListener();
  private boolean appIsStable = false; //The state of the application.
  private boolean hasExclusiveAccess = false;

  private boolean parameterError = false;
  private long targetType = 0;
  private long sight = 0;
  private int distStatus = 0;
  private int distCorrectedStatus = 0;
  private int azStatus = 0;
  private double distReading = 0;
  private double distCorrectedReading = 0;
  private double distChecking = 0;
  private String parameter = "TMR"; // TMR or number
  private String textString = "";
  private String pointName = ""; // Used for title
  private ClosureMath closureMath = null;
  private ResourceBundle res = ResourceBundle.getBundle(
      "smx.tracker.apps4xxx.closure.ClosureBundle",
      Locale.getDefault());
  //Private constants
  private final int SAMPLE_RATE = 1;
  private final double BKND_DATA_LISTENER_RATE = 0.25;
  JPanel panel1 = new JPanel();
  GridLayout gridLayout1 = new GridLayout();
  JPanel jPanel4 = new JPanel();
  JButton Close = new JButton();
  JPanel jPanel5 = new JPanel();
  JTextField location = new JTextField();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JLabel leftStatusBar = new JLabel();
  JLabel rightStatusBar = new JLabel();
  Border border3;
  Border border4;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  JTextField distDiff = new JTextField();
  Border border1;
  JPanel jPanel3 = new JPanel();
  JPanel jPanel6 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();

  /**
   * This is implementation of the ThreadListener interface which
   * observes the end of command and then calls signalAppStable().
   */
  private class ThreadCmdComplete implements ThreadListener
  {
    public void commandComplete()
    {
      signalAppStable();
    }
  }

  /**
   * Sets appIsStable to true and wakes up the threads waiting in
   * waitUntilStable(). Called when the end of the start command is observed.
   */
  synchronized private void signalAppStable()
  {
    // Only the first call wakes waiters. Later calls do nothing.
    if (appIsStable == false)
    {
      appIsStable = true;
      this.notifyAll();
    }
  }

  /**
   * Waits until signalAppStable() has been called. Returns at once if the
   * application is already stable.
   */
  synchronized public void waitUntilStable()
  {
    try
    {
      // Loops to guard against spurious wakeups. An interrupt ends the wait early even if the
      // application is not yet stable.
      while (appIsStable == false)
      {
        wait();
      }
    }
    catch (InterruptedException ie)
    {}
  }
}
