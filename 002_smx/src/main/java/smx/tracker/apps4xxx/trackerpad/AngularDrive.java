/*
 * Shows the tracker's current azimuth, zenith and distance in display units and lets the user
 * enter new values, then asks the pad thread to set the distance and move, or starts a target
 * search. While the dialog is open, a background measurement of both motors' output and status
 * runs through DriveOptUtil. Each data event is handed to the Swing thread, which reads the new
 * measurements and closes the dialog if either encoder status shows bit 0x02. A move registers a
 * one-shot thread listener, sends one command and shows a wait state that the listener's
 * completion clears. Closing the window goes through Close, so the background measurement is
 * stopped before disposal.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class AngularDrive extends JDialog
{
    private Frame frame = new Frame();
    private UnitsConversion angularUnits = null;
    private UnitsConversion lengthUnits = null;
    private TrackerPadThread padThread = null;
    /**
     * Reading array handed in by the caller; jbInit reads Doubles from indices 0 (azimuth), 2
     * (zenith) and 4 (distance), so these must be filled before construction.
     */
    private Object [] response = null;
    
    // Variables to keep track of background measurements
    
    private BkndMeasureData bkndListener = new BkndMeasureData();
    
    private Tracker trk = null;

    // Error flag
    private boolean error = false;

    // Motor Encoder Status
    private int azStatus = 0;
    private int zeStatus = 0;
    
    // Command completion handler
    
    private moveCmdComplete moveListener = new moveCmdComplete();
    
    JPanel panel1 = new JPanel();
    JLabel jLabel1 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JTextField azReading = new JTextField();
    JTextField zeReading = new JTextField();
    JButton move = new JButton();
    JButton search = new JButton();
    JButton close = new JButton();
    JLabel azUnit = new JLabel();
    JLabel zeUnit = new JLabel();
    JLabel jLabel3 = new JLabel();
    JTextField distReading = new JTextField();
    JLabel distUnit = new JLabel();
    JCheckBox setDistance = new JCheckBox();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    
    //Handler for background measurements
    
    private class BkndMeasureData implements FactoryBkndMeasureDataListener, Runnable 
    {
        /**
         * Holds the latest event; a newer event that arrives before a queued run executes
         * overwrites it, so that run works on the newer event.
         */
        FactoryBkndMeasureDataEvent data;
        
        public void dataAvailable(FactoryBkndMeasureDataEvent e)
        {
            this.data = e;
            // The tracker read and any message dialog must happen on the Swing thread, so the
            // event is only stored here.
            SwingUtilities.invokeLater(this);
        }
        
        public void run() 
        {
          //read the new measure data and update the screen
          updateDisplay(data);
        }
    }
    	
	/**
	 * Reads as many measurements as the event reports and checks only the first one. Element
	 * indices follow the tag order in startBkndMeasure: 1 is the azimuth status and 3 the
	 * elevation status. For example, a status of 6 gives 6 & 0x02 = 2, so the error path runs.
	 */
	private void updateDisplay(FactoryBkndMeasureDataEvent data)
	  {
	    try
	    {
	        MeasureData [] measData =
	        	trk.readFactoryBkndMeasureData(data.getNumMeasurements());
	        
			// The measurements are still read after an error, which keeps the background buffer
			// drained; only the check is skipped.
			if (error)
				return;

			azStatus =
				((Integer) measData[0].getDataElement(1)).intValue();
				
			zeStatus =
				((Integer) measData[0].getDataElement(3)).intValue();
	        
		    if ( ((azStatus & 0x02L) != 0) || ((zeStatus & 0x02L) != 0) )
			{
	        	error = true;
				JOptionPane.showMessageDialog(this,
					TrackerPad.res.getString("Encoder_Error"), 
					TrackerPad.res.getString("Error"), 
					JOptionPane.ERROR_MESSAGE);
				// Measurement is stopped before dispose, as in close_actionPerformed, so no more
				// events reach a closed dialog.
				stopBkndMeasure();
				dispose();
				return;
			}
		} 
		catch (TrackerException ex)
		{
			ex.printStackTrace();
		}
    }
    
    /**
     * Used by the move completion handler when the pad thread reports a failure.
     */
    private void showErrorDialog()
    {
        JOptionPane.showMessageDialog(this, 
            TrackerPad.res.getString("Move_Failure"), 
            TrackerPad.res.getString("Error"), 
            JOptionPane.ERROR_MESSAGE);
    }
    
    /**
	  Restores the normal mouse pointer.
	*/
	
	public void restoreCursor()
	{
    	// Clears the wait state set by setCursor; windowClosing relies on the glass pane being
    	// hidden again before the window can be closed.
    	GlassComponent.setWaitState(false, this);
	}
	
	// Constructor
	
    public AngularDrive(Frame frame, String title, 
    					UnitsConversion distUnits, UnitsConversion angUnits,
    					TrackerPadThread thd, Object [] reading, Tracker inst, boolean modal)
    {
        super(frame, title, modal);

        this.frame = frame;
        lengthUnits = distUnits;
        angularUnits = angUnits;
        padThread = thd;
        response = reading;
        trk = inst;
        
        // Installed before jbInit so setCursor, restoreCursor and the windowClosing check all work
        // on this glass pane.
        setGlassPane(new GlassComponent());

        try
        {
            jbInit();
        	pack();
			setLocationRelativeTo(frame);
        	
        	// Started before setVisible, because a modal dialog blocks in setVisible until it
        	// closes. A failed start has disposed the dialog already.
        	startBkndMeasure(bkndListener);
        	
            // startBkndMeasure disposes the dialog on failure, which makes it no longer
            // displayable, so the dialog is not shown at all.
            if (isDisplayable()) setVisible(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    

    public AngularDrive()
    {
        this(null, "", null, null, null, null, null, false);
    }       
    
    //////////////////////////////////////////////	
	//
	//  Subclass to veto the TAB traversal key
	//
	//////////////////////////////////////////////            
	private class MyFocusManager extends DefaultFocusManager
	{
        /**
         * Only TAB is dropped; every other key goes through the normal focus handling.
         */
        public void processKeyEvent(Component focusedComp, KeyEvent e) 
        {
        	if( e.getKeyCode() == KeyEvent.VK_TAB ) return;
        	
        	super.processKeyEvent( focusedComp,  e );
        }
	}

    void jbInit() throws Exception
    {
		panel1.setLayout(gridBagLayout2);
		jLabel1.setText(TrackerPad.res.getString("Az"));
		jLabel2.setText(TrackerPad.res.getString("Ze"));
		move.setText(TrackerPad.res.getString("Move"));
		search.setText(TrackerPad.res.getString("Search"));
		close.setText(TrackerPad.res.getString("Close"));
		azUnit.setText(TrackerPad.res.getString("Radians"));
		zeUnit.setText(TrackerPad.res.getString("Radians"));
		jLabel3.setText(TrackerPad.res.getString("Dist"));
		distUnit.setText(TrackerPad.res.getString("Meters"));
		setDistance.setText(TrackerPad.res.getString("Use_Estimated_Distance"));
		
        // The current focus manager is not limited to this dialog, so TAB is ignored in other
        // windows as well while it is installed. The closed dialog gives back the one before.
        final FocusManager previousManager = FocusManager.getCurrentManager();
        FocusManager.setCurrentManager( new MyFocusManager() );
        
		// Closing the window goes through Close so the background measurement is stopped; like
		// Close, not while the wait state of a move covers the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					if (!getGlassPane().isVisible()) close_actionPerformed(null);
				}

				public void windowClosed(WindowEvent e)
				{
					FocusManager.setCurrentManager( previousManager );
				}
			}
		);

		// Move is enabled only when azimuth has text and the distance either has text or is
		// disabled. The distance field counts as filled while the checkbox leaves it disabled.
		// Focus is put back on this field after the button changes state.
		azReading.addKeyListener(new KeyListener()
			{
				public void keyReleased(KeyEvent e)
				{
					if (!move.isEnabled() &&
					    azReading.getText().trim().length() != 0 &&
						(distReading.getText().trim().length() != 0 ||
						 distReading.isEnabled() == false)) {
						move.setEnabled(true);
						azReading.requestFocus();
					} else if (move.isEnabled() &&
						(azReading.getText().trim().length() == 0 ||
						 (distReading.getText().trim().length() == 0 &&
						  distReading.isEnabled()))) {
						move.setEnabled(false);
						azReading.requestFocus();
					}
				}

				public void keyTyped(KeyEvent e)
				{
				}	

				public void keyPressed(KeyEvent e)
				{
				}
			}
		);

		// Same rule as the azimuth field, applied to the zenith text.
		zeReading.addKeyListener(new KeyListener()
			{
				public void keyReleased(KeyEvent e)
				{
					if (!move.isEnabled() &&
					    zeReading.getText().trim().length() != 0 &&
						(distReading.getText().trim().length() != 0 ||
						 distReading.isEnabled() == false)) {
						move.setEnabled(true);
						zeReading.requestFocus();
					} else if (move.isEnabled() &&
						(zeReading.getText().trim().length() == 0 ||
						 (distReading.getText().trim().length() == 0 &&
						  distReading.isEnabled()))) {
						move.setEnabled(false);
						zeReading.requestFocus();
					}
				}

				public void keyTyped(KeyEvent e)
				{
				}	

				public void keyPressed(KeyEvent e)
				{
				}
			}
		);

		// This listener only receives keys while the distance field is enabled, so all three
		// fields must have text for Move to be enabled.
		distReading.addKeyListener(new KeyListener()
			{
				public void keyReleased(KeyEvent e)
				{
					if (!move.isEnabled() &&
					    distReading.getText().trim().length() != 0 &&
						azReading.getText().trim().length() != 0 &&
						zeReading.getText().trim().length() != 0) {
						move.setEnabled(true);
						distReading.requestFocus();
					} else if (move.isEnabled() &&
						(distReading.getText().trim().length() == 0 ||
						 azReading.getText().trim().length() == 0 ||
						 zeReading.getText().trim().length() == 0)) {
						move.setEnabled(false);
						distReading.requestFocus();
					}
				}

				public void keyTyped(KeyEvent e)
				{
				}	

				public void keyPressed(KeyEvent e)
				{
				}
			}
		);

		// The checkbox switches the distance field between read-only and editable.
		setDistance.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setDistance_actionPerformed(e);
				}
			}
		);
		
		move.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					move_actionPerformed(e);
				}
			}
		);
		

		search.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					search_actionPerformed(e);
				}
			}
		);

		close.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					close_actionPerformed(e);
				}
			}
		);
		
		// The raw zenith is wrapped into one turn of 1296000 (360 × 3600), divided by 3600 to
		// degrees, then converted to radians. For example, 1300000 wraps to 4000, which is about
		// 1.111 degrees or 0.01939 radians.
		double rads = Math.toRadians(Math.IEEEremainder(
			((Double) response[2]).doubleValue(), 1296000.0) / 3600);
		zeReading.setMaximumSize(new Dimension(4, 21));
		zeReading.setText(angularUnits.convertToDisplayStr(rads));

		rads = Math.toRadians(Math.IEEEremainder(
			((Double) response[0]).doubleValue(), 1296000.0) / 3600);
		azReading.setMaximumSize(new Dimension(4, 21));
		azReading.setText(angularUnits.convertToDisplayStr(rads));
		
		// The raw distance is divided by one million before being formatted in the current length
		// units.
		double dist = ((Double) response[4]).doubleValue() / 1000000;	
			
		distReading.setEnabled(false);
		distReading.setMaximumSize(new Dimension(4, 21));
		distReading.setEditable(false);
		distReading.setText(lengthUnits.convertToDisplayStr(dist));

		// A larger bold font is used when the angular unit label is the degree symbol.
		if (angularUnits.displayName().equals(TrackerPad.res.getString("Angular_Degree_Symbol")))
		{
			azUnit.setFont(new Font("Dialog", Font.BOLD, 18));
			zeUnit.setFont(new Font("Dialog", Font.BOLD, 18));
		}

		azUnit.setMaximumSize(new Dimension(4, 21));
		azUnit.setMinimumSize(new Dimension(4, 21));
		azUnit.setPreferredSize(new Dimension(4, 21));
		azUnit.setText(angularUnits.displayName());

		zeUnit.setMaximumSize(new Dimension(4, 21));
		zeUnit.setMinimumSize(new Dimension(4, 21));
		zeUnit.setPreferredSize(new Dimension(4, 21));
		zeUnit.setText(angularUnits.displayName());

		distUnit.setMaximumSize(new Dimension(4, 21));
		distUnit.setMinimumSize(new Dimension(4, 21));
		distUnit.setPreferredSize(new Dimension(4, 21));
		distUnit.setText(lengthUnits.displayName());
		panel1.setMinimumSize(new Dimension(359, 245));
		panel1.setPreferredSize(new Dimension(359, 245));
		jPanel1.setLayout(gridBagLayout1);
		getContentPane().add(panel1);
		// Rows 0 to 2 hold label, field and unit for azimuth, zenith and distance. Row 3 holds the
		// checkbox across all three columns, and row 4 holds the button panel with Move, Search
		// and Close.
		panel1.add(azReading, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(34, 0, 0, 0), 88, 1));
		panel1.add(zeReading, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(13, 0, 0, 0), 88, 0));
		panel1.add(zeUnit, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(13, 12, 0, 50), 85, 0));
		panel1.add(distReading, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(14, 0, 0, 0), 88, 0));
		panel1.add(distUnit, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(13, 12, 0, 50), 85, 1));
		panel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(34, 54, 0, 0), 19, 5));
		panel1.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(13, 54, 0, 0), 28, 4));
		panel1.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(13, 54, 0, 0), 13, 5));
		panel1.add(setDistance, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(16, 54, 0, 73), 76, 0));
		panel1.add(jPanel1, new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 13, 31, 20), 0, -3));
		jPanel1.add(move, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 2, 0), 21, 0));
		jPanel1.add(search, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 23, 2, 0), 1, 0));
		jPanel1.add(close, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 22, 2, 12), 17, 0));
		panel1.add(azUnit, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(34, 12, 0, 50), 85, 1));
    }


	/**
	 * All three fields are parsed, including the distance when it is disabled; it then still holds
	 * the distance shown when the dialog opened. An invalid field shows one message and sends
	 * nothing.
	 */
	void move_actionPerformed(ActionEvent e)
	{
        String [] strings = { azReading.getText().trim(),
        					  zeReading.getText().trim(),
        					  distReading.getText().trim() };
        	        
        Object [] values = new Object [strings.length];
        
        Object [] command = new Object [5];
        
        for (int i = 0; i < strings.length; i++)
        {
	        try
	        {
	        	char [] charray = strings[i].toCharArray();
	        	
	        	for (int j = 0; j < charray.length; j++)
	        	{
	        		// Any letter anywhere in the text rejects the field before the formatted parse
	        		// is tried.
	        		if (Character.isLetter(charray[j]))
	        			throw new ParseException("", j);
	        	}
	                
	            values[i] = new Double(TrackerPad.form.parse(strings[i]).doubleValue());
	        }
	        catch (ParseException pe)
	        {
	            JOptionPane.showMessageDialog(this, 
	                TrackerPad.res.getString("Enter_Number"), 
	                TrackerPad.res.getString("Error"), 
	                JOptionPane.ERROR_MESSAGE);
	            return;     
	        }
        }
        
        // Command layout: opcode, end-of-command access flag, then azimuth, zenith and distance as
        // strings converted from display units by convertFrom.
        command[0] = new Integer(TrackerPadThread.SET_DISTANCE_THEN_MOVE);
        command[1] = new Integer(TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END);
        command[2] = angularUnits.convertFrom(((Double) values[0]).doubleValue()) + "";
        command[3] = angularUnits.convertFrom(((Double) values[1]).doubleValue()) + "";
        command[4] = lengthUnits.convertFrom(((Double) values[2]).doubleValue()) + "";
        
        try
        {
        	// Only one thread listener can be registered, so this fails while another listener is
        	// still registered, for example a move in progress; then no command is sent and no
        	// wait state is shown.
        	padThread.addThreadListener(moveListener);
        }
        catch (TooManyListenersException ex)
        {
			JOptionPane.showMessageDialog(this, 
	            TrackerPad.res.getString("Too_Many_Listener"), 
	            TrackerPad.res.getString("Internal_Error"), 
	            JOptionPane.ERROR_MESSAGE);
	        return;     
        }
        
        // The wait state goes up before the command is sent; moveCmdComplete.run takes it down
        // again.
        setCursor();
		
        padThread.sendCommand(command);
	}
	
	public void setCursor()
	{
		GlassComponent.setWaitState(true, this);
	}
	
	void search_actionPerformed(ActionEvent e)
	{
	 	// The search uses this dialog as its parent, and the checkbox decides whether the
	 	// estimated range is used.
	 	DriveOptUtil.setParentDialog(this);
	 	
	 	if (setDistance.isSelected())
	 		DriveOptUtil.setUseEstimatedRangeFlag(true);
	 	else
	 		DriveOptUtil.setUseEstimatedRangeFlag(false);
	 		
		DriveOptUtil.searchTarget(padThread, frame, trk, lengthUnits);
	}

	void close_actionPerformed(ActionEvent e)
	{
		// Stopping first removes this dialog's listener from the background measurement before the
		// window goes away.
		stopBkndMeasure();
		dispose();
	}
	
	/////////////////////////////////////////////////
	//
	// Background measurement methods.
	//
	/////////////////////////////////////////////////
	
	private void startBkndMeasure(FactoryBkndMeasureDataListener listener)
	{
        // The order of these tags fixes the element indices that updateDisplay reads: 1 for the
        // azimuth status and 3 for the elevation status.
        DataTag [] bkndTags = { 
        	new DataTagDouble("az_motor_in.output"),
        	new DataTagUnsigned16("az_motor_in.status"),
        	new DataTagDouble("el_motor_in.output"),
        	new DataTagUnsigned16("el_motor_in.status")
        };
        
        Object [] response =
        	DriveOptUtil.startBkndMeasure(padThread, bkndTags, listener);
        
        // A non-null first element of the response means the start failed.
        if (response[0] != null)
        {
			JOptionPane.showMessageDialog(this,
				TrackerPad.res.getString("Start_Measure_Failure"), 
				TrackerPad.res.getString("Error"), 
				JOptionPane.ERROR_MESSAGE);
			// Disposing here, during construction, is what makes the constructor skip setVisible.
			dispose();
        }
	}

	private void stopBkndMeasure()
	{
        // The listener passed is the same bkndListener field that the constructor registered.
        Object [] response =
        	DriveOptUtil.stopBkndMeasure(padThread, bkndListener);
    
        if (response[0] != null)
        {
			JOptionPane.showMessageDialog(this, 
				TrackerPad.res.getString("Stop_Measure_Failure"),
				TrackerPad.res.getString("Error"),
				JOptionPane.ERROR_MESSAGE); 
        }
	}
	
	
	// Move command completion handler
	
	private class moveCmdComplete 
		implements ThreadListener, Runnable
	{
		/**
		 * Runs on the pad thread. Removing the listener first lets the next Move register again,
		 * and the GUI work is passed to the Swing thread.
		 */
		public void commandComplete()
		{
			padThread.removeThreadListener(this);
			
			// Execute on GUI thread to update GUI
			
			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			// A non-null first element of the response means the move failed; the cursor is
			// restored in either case.
			Object [] response = padThread.receiveResponse();
			
			if (response[0] != null)
			{
			    //Move failed
				showErrorDialog(); //inform the user by dialog
			}	
			
			restoreCursor();
		}
	}
    
    /**
     * Enabling the field also lets the distance key listener run and makes its text required for
     * Move.
     */
    void setDistance_actionPerformed(ActionEvent e)
    {
        if (!setDistance.isSelected()) 
        {
            distReading.setEditable(false);
            distReading.setEnabled(false);
        } 
        else 
        {           
            distReading.setEditable(true);
            distReading.setEnabled(true);
        }
    }
}
