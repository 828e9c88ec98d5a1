package smx.tracker.apps4xxx.trackerpad;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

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
 * Modal dialog for driving the beam by dragging the mouse over a pad. While the button is held, a
 * drive command is sent every UPDATE_RATE milliseconds, and the readouts show background az/ze
 * data.
 */
public class VisualDrive extends JDialog
{
/*===================================*
 | Class globals and initializations |
 *===================================*/

  private static final int UPDATE_RATE = 100;
  private TrackerPadThread padThread;
  private Timer timer;
  private double horizontalVelocity = 0.0, verticalVelocity = 0.0;
  private int xCenter, yCenter;
  private boolean timerStopFlag = false,
                  initialVelocitySet = false,
                  backsightMode = false;
  private UnitsConversion lengthUnits = null, angularUnits = null;
  private Frame frame = null;
  private BkndMeasureData bkndListener = new BkndMeasureData();
  private MeasureData[] dataDisplayed = null;
  private double az = 0.0, ze = 0.0;
  private int azStatus = 0, zeStatus = 0;
  private Tracker trk = null;
  private boolean error = false,
                  searchInProgress = false;
  private highlightCmdComplete highlightListener = new highlightCmdComplete();
  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel buttonPanel = new JPanel();
  JButton closeButton = new JButton();
  JPanel dragPanel = new JPanel();
  Border border1;
  TitledBorder titledBorder1;
  JLabel centerLabel = new JLabel();
  BorderLayout borderLayout2 = new BorderLayout();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JTextField azReading = new JTextField();
  JTextField zeReading = new JTextField();
  JButton searchButton = new JButton();
  JLabel azUnit = new JLabel();
  JLabel zeUnit = new JLabel();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JButton highlightBeamButton = new JButton();
  GridBagLayout gridBagLayout3 = new GridBagLayout();




/*===========================================*
 | Private inner class for highlight thread. |
 *===========================================*/

  private class highlightCmdComplete implements ThreadListener, Runnable
  {
  // Remove the listener and pass execution to the event dispatch thread.

    public void commandComplete()
    {
      // Removing itself first makes the listener one-shot. highlightBeamButton_actionPerformed can
      // then register it again for the next command.
      padThread.removeThreadListener(this);
      SwingUtilities.invokeLater(this);
    }


  // Receive the response from the tracker and restore the cursor.

    public void run()
    {
      // The response is read on the event thread, and the wait cursor is cleared only after it is
      // read.
      padThread.receiveResponse();
      restoreCursor();
    }
  }




/*======================================================*
 | Private inner class to collect background listeners. |
 *======================================================*/

  private class BkndMeasureData implements FactoryBkndMeasureDataListener, Runnable
  {
  // Data passed into this class by the notify routine.

    FactoryBkndMeasureDataEvent data;


  // Keep a reference to the event and pass execution to the event
  // dispatch thread to update the display.

    public void dataAvailable(FactoryBkndMeasureDataEvent event)
    {
      // Only the latest event is kept. If several arrive before the event thread runs, each run
      // reads the newest one.
      data = event;
      SwingUtilities.invokeLater(this);
    }


  // Update the readouts to reflect the new data.

    public void run()
    {
      updateDisplay(data);
    }
  }




/*==============================================================================*
 | Private method to update the az/ze readouts at the bottom of the panel with  |
 | the background data read for _event_. On an encoder error the background     |
 | measurement is stopped and the dialog closed.                                |
 *==============================================================================*/

  private void updateDisplay(FactoryBkndMeasureDataEvent event)
  { try
    { dataDisplayed = trk.readFactoryBkndMeasureData(event.getNumMeasurements());
      // The read above runs before these checks, so pending background data is still consumed
      // while an error is shown or a search is running, even though the display is not updated.
      if (error) return;
      if (searchInProgress) return;
      // Only the first measurement of the batch is shown.
      az = (Double) dataDisplayed[0].getDataElement(0);
      // The value is treated as arc-seconds and wrapped into ±180 degrees. For example, 1,300,000
      // minus 1,296,000 gives 4,000 arc-seconds, which is 1.111 degrees, or about 0.0194 rad.
      az = Math.IEEEremainder(az, 360*3600);
      az = Math.toRadians(az/3600);           //convert to radians
      azStatus = (Integer) dataDisplayed[0].getDataElement(1);
      ze = (Double) dataDisplayed[0].getDataElement(2);
      ze = Math.IEEEremainder(ze, 360*3600);
      ze = Math.toRadians(ze/3600);           //convert to radians
      zeStatus = (Integer) dataDisplayed[0].getDataElement(3);
      // Bit 0x02 of either status word marks an encoder error.
      if (((azStatus & 0x02) != 0) || ((zeStatus & 0x02) != 0)) //encoder error
      { error = true;
        timerStopFlag = true;                 //ends a drag as its release does: the next tick stops
        JOptionPane.showConfirmDialog(this, TrackerPad.res.getString("Encoder_Error"), TrackerPad.res.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        stopBkndMeasure();
        dispose();
        return;
      }
      azReading.setText(angularUnits.convertToDisplayStr(az));
      zeReading.setText(angularUnits.convertToDisplayStr(ze));
    }
    catch (TrackerException e) { e.printStackTrace(); }
  }


  public void restoreCursor()
  { GlassComponent.setWaitState(false, this);
  }

  public void setCursor()
  { GlassComponent.setWaitState(true, this);
  }

  public void setSearchInProgressFlag(boolean searchInProgress)
  { this.searchInProgress = searchInProgress;
  }

  /*===================================================================*
 | Constructor.                                                      |
 |                                                                   |
 | Save the parent frame, units, tracker and pad thread, and set the |
 | backsight flag, which reverses the vertical drive direction. Then |
 | initialize the controls, size the panels, start the background    |
 | measurement and show the dialog.                                  |
 *===================================================================*/

  public VisualDrive(Frame frame, String title, boolean modal, boolean backsightMode, UnitsConversion lengthUnits, UnitsConversion angularUnits, Tracker trk, TrackerPadThread thread)
  { super(frame, title, modal);
    this.frame = frame;
    padThread = thread;
    this.backsightMode = backsightMode;
    this.lengthUnits = lengthUnits;
    this.angularUnits = angularUnits;
    this.trk = trk;
    setGlassPane(new GlassComponent());
    try
    { jbInit();
      pack();
      setLocationRelativeTo(frame);

    //Now initialize timer variables
      timer = new Timer(UPDATE_RATE, new java.awt.event.ActionListener()
      { public void actionPerformed(ActionEvent e) { onTimer(e); }
      });

    // Start the background data acquisition process
      startBkndMeasure(bkndListener);

    //Set the dialog visible, unless a failed start has disposed it.
      if (isDisplayable()) setVisible(true);
    }
    catch(Exception e) { e.printStackTrace(); }
  }


  void jbInit() throws Exception
  { border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134));
    titledBorder1 = new TitledBorder(border1,TrackerPad.res.getString("Drag_Move_Beam"));
    closeButton.setText(TrackerPad.res.getString("Close"));
    jLabel1.setText(TrackerPad.res.getString("Az"));
    jLabel2.setText(TrackerPad.res.getString("Ze"));
    searchButton.setText(TrackerPad.res.getString("Search"));
    azUnit.setText(TrackerPad.res.getString("Radians"));
    zeUnit.setText(TrackerPad.res.getString("Radians"));
    highlightBeamButton.setText(TrackerPad.res.getString("Highlight_Beam"));

    addWindowListener(new VisualDrive_this_windowAdapter(this));
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    panel1.setLayout(borderLayout1);
    closeButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { closeButton_actionPerformed(e); }});
    dragPanel.setBorder(titledBorder1);
    dragPanel.setMinimumSize(new Dimension(400, 400));
    dragPanel.setPreferredSize(new Dimension(400, 400));
    dragPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() { public void mouseDragged(MouseEvent e) { dragPanel_mouseDragged(e); }});
    dragPanel.addMouseListener(new java.awt.event.MouseAdapter() { public void mousePressed(MouseEvent e) { dragPanel_mousePressed(e); } public void mouseReleased(MouseEvent e) { dragPanel_mouseReleased(e); }});
    dragPanel.setLayout(borderLayout2);
    centerLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 20));
    centerLabel.setHorizontalAlignment(SwingConstants.CENTER);
    centerLabel.setText("+");
    buttonPanel.setPreferredSize(new Dimension(450, 180));
    buttonPanel.setLayout(gridBagLayout1);
    jLabel1.setFont(new java.awt.Font("SansSerif", Font.BOLD, 22));
    jLabel2.setFont(new java.awt.Font("SansSerif", Font.BOLD, 22));
    azReading.setEnabled(false);
    azReading.setFont(new java.awt.Font("SansSerif", Font.BOLD, 22));
    azReading.setDisabledTextColor(Color.black);
    azReading.setEditable(false);
    zeReading.setEnabled(false);
    zeReading.setFont(new java.awt.Font("SansSerif", Font.BOLD, 22));
    zeReading.setDisabledTextColor(Color.black);
    zeReading.setEditable(false);
    // The degree symbol gets a dedicated font. The unit labels set earlier from the "Radians"
    // resource are replaced just below by the actual unit name.
    if (angularUnits.displayName().equals(TrackerPad.res.getString("Angular_Degree_Symbol")))
    { azUnit.setFont(new java.awt.Font("Dialog", Font.BOLD, 21));
      zeUnit.setFont(new java.awt.Font("Dialog", Font.BOLD, 21));
    }
    azUnit.setText(angularUnits.displayName());
    zeUnit.setText(angularUnits.displayName());
    searchButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { searchButton_actionPerformed(e); }});
    panel1.setPreferredSize(new Dimension(450, 510));
    jPanel1.setLayout(gridBagLayout2);
    jPanel2.setLayout(gridBagLayout3);
    highlightBeamButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { highlightBeamButton_actionPerformed(e); }});
    getContentPane().add(panel1);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(jPanel1, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 6, 2), 413, 40));
    jPanel1.add(zeUnit, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 6, 4, 10), 0, 0));
    jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 25, 2, 2), 4, 20));
    jPanel1.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 25, 4, 2), 2, 20));
    jPanel1.add(azUnit, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 6, 2, 10), 0, 0));
    jPanel1.add(azReading, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 2, 2, 2), 166, 16));
    jPanel1.add(zeReading, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 4, 2), 166, 16));
    buttonPanel.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 264, 55));
    jPanel2.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 0, 4, 59), 0, 0));
    jPanel2.add(searchButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 57, 4, 0), 0, 0));
    jPanel2.add(highlightBeamButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 0, 4, 0), 3, 0));
    panel1.add(dragPanel, BorderLayout.CENTER);
    dragPanel.add(centerLabel, BorderLayout.CENTER);
  }


  /*=======================================================================*
 | Timer callback routine.                                               |
 |                                                                       |
 | When the mouse has been released and at least one velocity has been   |
 | sent, the velocities are set to zero, the timer is stopped and the    |
 | close button is reenabled. The current velocities are then packed     |
 | into an object array and sent to the pad thread as a drive command.   |
 *=======================================================================*/

  final void onTimer(ActionEvent e)
  {
    // Stopping requires initialVelocitySet, so at least one command carrying the drag velocity is
    // sent before stopping. On the tick after release, the velocities are zeroed and this tick
    // still sends one final zero-velocity command.
    if (timerStopFlag && initialVelocitySet)
    {
      horizontalVelocity = 0.0;               //vel = 0, stop
      verticalVelocity = 0.0;
      timer.stop();                           //stop timer
      closeButton.setEnabled(true);
    }
    initialVelocitySet = true;
    Object[] cmdData = new Object[4];
    // Drive command 12, with the horizontal and vertical velocities as doubles.
    cmdData[0] = new Integer(TrackerPadThread.SET_AXIS_VELOCITY);
    cmdData[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
    cmdData[2] = new Double(horizontalVelocity);
    cmdData[3] = new Double(verticalVelocity);
    padThread.sendCommand(cmdData);
    // This blocks the event thread on every tick until the tracker replies.
    padThread.receiveResponse();
  }




  /*=====================================================================*
 | Private method for calculating velocities.                          |
 |                                                                     |
 | Compare the current position to the origin position.  For each axis,|
 | divide this difference by 500 pixels and multiply the ratio by pi/2.|
 | Reverse the vertical direction for backsight-mode to correctly      |
 | represent directions.                                               |
 *=====================================================================*/

  private void calculateVelocity(int x, int y)
  { horizontalVelocity = -((double) (x -xCenter))/500*1.570796;
    verticalVelocity = ((double) (y -yCenter))/500*1.570796;
    // Backsight mode reverses the vertical direction.
    if (backsightMode) verticalVelocity = -verticalVelocity;
  }




  /*=============================================*
 | Handles the mouse press and release events. |
 *=============================================*/

  void dragPanel_mousePressed(MouseEvent e)
  { if (!timer.isRunning())
    { xCenter = dragPanel.getX() + dragPanel.getWidth()/2;
      yCenter = dragPanel.getY() + dragPanel.getHeight()/2;
      calculateVelocity(e.getX(), e.getY());
      initialVelocitySet = false;                   //indicates we just started a new sequence
      timerStopFlag = false;                        //need to wait until button is released
      // Closing is blocked while driving, because doClose nulls the timer and the pad thread that
      // onTimer uses.
      closeButton.setEnabled(false);
      timer.start();                                //start timer sequence for sending velocity commands
    }
  }

  void dragPanel_mouseReleased(MouseEvent e)
  { timerStopFlag = true;
  }




  /*==========================================================*
 | Handles mouse motion events (dragging the mouse pointer) |
 *==========================================================*/

  void dragPanel_mouseDragged(MouseEvent e)
  { calculateVelocity(e.getX(), e.getY());
  }


  void doClose()
  { stopBkndMeasure();
    timer = null;
    padThread = null;
    dispose();
  }


  /*===============================================*
 | Handles the close button and window close     |
 | events and closes the dialog.                 |
 *===============================================*/

  void closeButton_actionPerformed(ActionEvent e)
  { doClose();
  }

  void this_windowClosing(WindowEvent e)
  { // As for the Close button, which a drag disables and a highlight's wait state covers.
    if (closeButton.isEnabled() && !getGlassPane().isVisible()) doClose();
  }




  /*==================================================================*
 | Search button handler. Sets this dialog as the parent dialog and |
 | starts the target search.                                        |
 *==================================================================*/

  void searchButton_actionPerformed(ActionEvent e)
  { DriveOptUtil.setParentDialog(this);
    DriveOptUtil.searchTarget(padThread, frame, trk, lengthUnits);
  }




  /*===========================================*
 | Start/stop background data acquisition. |
 *===========================================*/

  private void startBkndMeasure(FactoryBkndMeasureDataListener listener)
  { DataTag[] tagsDesired =
    { new DataTagDouble("az_motor_in.output"),
      new DataTagUnsigned16("az_motor_in.status"),
      new DataTagDouble("el_motor_in.output"),
      new DataTagUnsigned16("el_motor_in.status") };
    // The tag order fixes the element indexes read in updateDisplay: 0 is az output, 1 is az
    // status, 2 is el output and 3 is el status. Reordering the tags breaks the readouts and the
    // encoder check.
    if (DriveOptUtil.startBkndMeasure(padThread, tagsDesired, listener)[0] != null)
    { JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Start_Measure_Failure"), TrackerPad.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      dispose();
    }
  }


  private void stopBkndMeasure()
  { if (DriveOptUtil.stopBkndMeasure(padThread, bkndListener)[0] != null)
      JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Stop_Measure_Failure"), TrackerPad.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
  }


  void highlightBeamButton_actionPerformed(ActionEvent e)
  { Object[] data = new Object[2];
    // Command 25 with one integer argument.
    data[0] = new Integer(TrackerPadThread.HIGHLIGHT_BEAM);
    data[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
    // The listener is registered before the command is sent, so a fast completion cannot be
    // missed. A second click while one is pending raises TooManyListenersException and sends
    // nothing.
    try { padThread.addThreadListener(highlightListener); }    //wait for response
    catch (TooManyListenersException exc)
    { JOptionPane.showMessageDialog(this, TrackerPad.res.getString("Too_Many_Listener"), TrackerPad.res.getString("Internal_Error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The wait cursor is cleared by highlightCmdComplete.run once the response arrives.
    setCursor();
    padThread.sendCommand(data);
  }


  class VisualDrive_this_windowAdapter extends java.awt.event.WindowAdapter
  { VisualDrive adaptee;

    VisualDrive_this_windowAdapter(VisualDrive adaptee)
    { this.adaptee = adaptee;
    }

    public void windowClosing(WindowEvent e)
    { adaptee.this_windowClosing(e);
    }
  }
}
