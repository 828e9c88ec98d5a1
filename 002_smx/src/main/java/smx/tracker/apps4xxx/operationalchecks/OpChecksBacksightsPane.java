/*
 * Runs a backsight operational check and shows live instrument readings. The top half holds large
 * read-only fields with the target's azimuth, zenith and radial distance, plus the 3D deviation of
 * the last test. The bottom half holds a results table and the test buttons. Pressing Start sets
 * btestInProgress, disables Start and Home, and sends START_BACKSIGHT_TEST through
 * parentTabPane.doThreadTransaction. When the command thread finishes,
 * StartStopTestCompleteListener takes the response and moves to the Swing event thread. There
 * SetDeviationResults compares the initial sight with the back sight, adds a table row, and the
 * controls are enabled again.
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import smx.tracker.apps4xxx.utility.ThreadListener;
import smx.tracker.apps4xxx.utility.XMath;
import smx.tracker.apps4xxx.utility.tools.XTime;
import smx.tracker.apps4xxx.utility.tools.XTool;

public class OpChecksBacksightsPane extends OpChecksPanel
{
	/**
	 * The order here must match the cells SetDeviationResults builds: reference position, date,
	 * time, then the 3D deviation. The last column holds right-aligned deviation text 75 pixels
	 * wide.
	 */
	public final OpChecksTableColumnData[] columns = 
	{
		referencePositionColumn,
		dateColumn, 
		timeColumn,
		new OpChecksTableColumnData(res.getString("3D"), 75, SwingConstants.RIGHT)
	};

	String resultHeading;

	/**Data of the initial sight in spherical coordinates.*/
	double[] initialSightSpherData = new double[3];

	/**Data of the second (back) sight in spherical coordinates.*/
	double[] backSightSpherData = new double[3];

	private DecimalFormat posForm;
	private DecimalFormat resultsFormat;

	/**
	 * Created on the first Start click and reused for every later test, so one listener object
	 * serves all transactions.
	 */
	StartStopTestCompleteListener startStopTestListener;

	/**Layouts*/
	GridLayout gridLayout2 = new GridLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	Border border1;
	TitledBorder titledBorder2;
	Border border2;
	Border border3;
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();

	/**Grid bag layouts*/
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();

	/**The display area of the target position (azimuth angle).*/
	JTextField ctrlAz = new JTextField();
	/**The display area of the target position (zenith angle).*/
	JTextField ctrlZe = new JTextField();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel1Units = new JLabel();
	JLabel jLabel2Units = new JLabel();
	JLabel jLabel3Units = new JLabel();
	JLabel jLabel4Units = new JLabel();
	/**The display area of the target position (radial distance).*/
	JTextField ctrlInter = new JTextField();
	/**The display area of the total deviation.*/
	JTextField ctrlTotal = new JTextField();
	/**Grid bag layouts*/
	GridBagLayout gridBagLayout3 = new GridBagLayout();

	Border border4;
	TitledBorder titledBorder1;
	Border border5;
	JPanel jPanel6 = new JPanel();
	GridLayout gridLayout3 = new GridLayout();
	JButton ctrlStartStop = new JButton();
	/**
	 * True from the Start click until the listener's run method executes on the event thread.
	 * While it is true, displayTargetPosition does not call handleBeamBreak.
	 */
	private boolean btestInProgress = false;


	/**
	 * The parent application and command thread are read from OperationalChecks before jbInit,
	 * because jbInit reads the unit settings through parentTabPane. If jbInit throws, the trace is
	 * printed and the panel is left only partly built.
	 */
	public OpChecksBacksightsPane(String title)
	{
		super(title);
		parentTabPane = OperationalChecks.parentApp;
		opChecksThread = OperationalChecks.parentAppCommandThread;
		/**Init the GUI.*/
		try		
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * resultsPanel is created here with this class's columns, so the table shows the four
	 * backsight columns rather than any default set.
	 */
	private void jbInit() throws Exception
	{
		/**Make the whole GUI*/
		super.initialize();
		resultsPanel = new OpChecksTableDisplay(null, columns, null);

		/**Create the various borders used in the GUI*/
		border3 = 
			BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.
				createEtchedBorder(Color.white,new Color(134, 134, 134)),
			res.getString("Position_Monitor")), 
			BorderFactory.createEmptyBorder(2, 2, 2, 2));
		border1 = BorderFactory.createLineBorder(Color.white, 1);
		titledBorder2 = new TitledBorder(border1,res.getString("Tests_Detailed"));
		border2 = BorderFactory.createCompoundBorder(titledBorder2, 
					BorderFactory.createEmptyBorder(2, 2, 2, 2));
		border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,
							new Color(134, 134, 134));
		titledBorder1 = new TitledBorder(border4,res.getString("Tests"));
		border5 = BorderFactory.createCompoundBorder(titledBorder1, 
												BorderFactory.createEmptyBorder(2, 2, 2, 2));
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
		
		StringBuffer angularName = new StringBuffer(100);
		angularName.append(parentTabPane.localAngularUnits.displayName());

		StringBuffer linearName = new StringBuffer(100);
		linearName.append(parentTabPane.localLinearUnits.displayName());

		StringBuffer angularLabel = new StringBuffer(100);
		
		// Unit names longer than four characters are cut to their first four. For example, a
		// seven-letter name "abcdefg" becomes "(abcd)", while a two-letter name "ab" stays whole
		// as "(ab)".
		if (angularName.length() > 4)
		{
			angularLabel.append("(").append(angularName.substring(0, 4)).append(")");
		}
		else
		{
			angularLabel.append("(").append(angularName).append(")");
		}

		StringBuffer linearLabel = new StringBuffer(100);
		if (linearName.length() > 4)
		{
			linearLabel.append("(").append(linearName.substring(0, 4)).append(")");
		}
		else
		{
			linearLabel.append("(").append(linearName).append(")");
		}

		jLabel1Units.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel1Units.setVerticalTextPosition(SwingConstants.TOP);
		jLabel2Units.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel2Units.setVerticalTextPosition(SwingConstants.TOP);
		jLabel3Units.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel3Units.setVerticalTextPosition(SwingConstants.TOP);
		jLabel4Units.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel4Units.setVerticalTextPosition(SwingConstants.TOP);

		// The angular label goes under Az and Ze; the linear label goes under Ra and the 3D
		// deviation.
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

		this.setMaximumSize(new Dimension(5000, 4000));
		this.setMinimumSize(new Dimension(550, 425));
		this.setPreferredSize(new Dimension(550, 425));

		// Every resize fits the display font again, so the large numbers grow or shrink with the
		// panel.
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				onComponentResized(e);
			}
		});

		jPanel6.setLayout(gridLayout3);
		gridLayout3.setColumns(1);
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

		// Two rows: the position monitor on top, the results table and buttons below.
		gridLayout2.setRows(2);
		this.add(jPanel1, null);

		jPanel1.add(jPanel3, null);
		// Each value field sits in column 1 and spans two rows. This lines it up with its name
		// label (row 0 or 2) and the unit label just under it (row 1 or 3).
		jPanel3.add(ctrlAz, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(2, 2, 2, 2), 15, 15));
		jPanel3.add(ctrlZe, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(2, 2, 2, 2), 15, 15));
		jPanel3.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(2, 2, 2, 3), 5, 5));
		jPanel3.add(jLabel1Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			new Insets(0, 2, 2, 3), 0, 0));
		jPanel3.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(2, 2, 2, 3), 5, 5));
		jPanel3.add(jLabel2Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			new Insets(0, 2, 2, 3), 0, 0));

		jPanel1.add(jPanel4, null);
		jPanel4.add(ctrlInter, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 15, 15));
		jPanel4.add(ctrlTotal, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 15, 15));
		jPanel4.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 3), 5, 5));
		jPanel4.add(jLabel3Units, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(0, 2, 2, 3), 0, 0));
		jPanel4.add(jLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 3), 5, 5));
		jPanel4.add(jLabel4Units, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(0, 2, 2, 3), 0, 0));

		this.add(jPanel2, null);

		jPanel2.add(resultsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(2, 2, 2, 2), 200, 100));
		jPanel2.add(jPanel6, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
			new Insets(2, 5, 2, 2), 0, 25));
		// jPanel6's grid has five rows, one for each button added here, all stacked in a single
		// column.
		jPanel6.add(ctrlStartStop, null);
		jPanel6.add(ctrlHome, null);
		jPanel6.add(ctrlClear, null);
		jPanel6.add(ctrlSave, null);
		jPanel6.add(ctrlSaveAs, null);
		
	}

	/**
	 * Measures the current texts of Az, Ze and Ra with Ra's font metrics and picks the field with
	 * the widest text. It asks XTool.calculateMaxFontThatFits for a font that fits that field
	 * within oldDimension, then gives that same font to all four fields so they stay uniform.
	 * ctrlTotal's text is not measured. Ties go to Az first, then Ze. For example, widths 80, 95
	 * and 60 choose Ze. The event argument is not read, so displayTargetPosition passes null.
	 */
	final void onComponentResized(ComponentEvent e)
	{
		String azText = ctrlAz.getText();
		String zeText = ctrlZe.getText();
		String interText = ctrlInter.getText();

		Font currentFont = ctrlInter.getFont();
		FontMetrics fm = ctrlInter.getFontMetrics(currentFont);
		int azTextWidth = fm.stringWidth(azText);
		int zeTextWidth = fm.stringWidth(zeText);
		int interTextWidth = fm.stringWidth(interText);

		int maxValue = Math.max(Math.max(azTextWidth,zeTextWidth),interTextWidth);

		// When all three fields are empty, every width is 0 and the fonts are left unchanged.
		if (maxValue == 0)
		{
			return;
		}
		
		Font finalFont = null;
		if (maxValue == azTextWidth)
		{
			finalFont = XTool.calculateMaxFontThatFits(ctrlAz, oldDimension);
		}
		else if (maxValue == zeTextWidth)
		{
			finalFont = XTool.calculateMaxFontThatFits(ctrlZe, oldDimension);
		}
		else
		{
			finalFont = XTool.calculateMaxFontThatFits(ctrlInter, oldDimension);
		}

		if (finalFont == null) 
		{
			return;
		}

		ctrlAz.setFont(finalFont);
		ctrlZe.setFont(finalFont);
		ctrlInter.setFont(finalFont);
		ctrlTotal.setFont(finalFont);
	}

	/**
	 * Reads radialDistance, azimuthAngle and zenithAngle from parentTabPane and formats them in
	 * the local units. The order r, az, ze matches sphere[0..2] in SetDeviationResults.
	 */
	public void displayTargetPosition()
	{
		double[] position = new double[3];

		position[0] = parentTabPane.radialDistance; 
		position[1] = parentTabPane.azimuthAngle; 
		position[2] = parentTabPane.zenithAngle;

		ctrlInter.setText(parentTabPane.localLinearUnits.convertToDisplayStr(position[0]));
		ctrlAz.setText(parentTabPane.localAngularUnits.convertToDisplayStr(position[1]));
		ctrlZe.setText(parentTabPane.localAngularUnits.convertToDisplayStr(position[2]));
		
		// The fields have text only after the first call, so the font is fitted once here. After
		// that, refits happen only on resize events.
		if (!fontCalculatedOnce)
		{
			onComponentResized(null);
			fontCalculatedOnce = true;
		}

		// A status of 0 shows the values in white. Any other value turns them red and runs
		// beam-break handling, unless a test is running. During a test the text still turns red,
		// but handleBeamBreak is skipped.
		if(parentTabPane.overallStatus == 0)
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
			
			if (!btestInProgress)
			{
				super.handleBeamBreak();
			}
		}
	
	}


	/**
	 * Converts the 3D results of the deviation check to
	 * the selected units at the method of calling and add
	 * them to the display results balckboard.
	 * @param sphere a 7-sized array, conatining the spherical
	 * coordinates of the initial sight (elements 0-2) and the back
	 * sight (elements 3-5), as well as the 
	 * time stamp of the plan coordinates. (The initial sight 
	 * coordinates are the REFERENCE POINT of the test)
	 */
	void SetDeviationResults(double[] sphere)
	{
		// This method writes back into sphere[4] and sphere[5], so after it returns the caller's
		// array holds the corrected back-sight angles. sphere[3], the back-sight distance, is
		// never read. Only the initial distance sphere[0] scales the deviation.
		String totalDevStr;
		
		//correct the results of the back sight
		sphere[4] = (sphere[4] >= 0) ? (sphere[4]-Math.PI) : (sphere[4]+Math.PI);
		// The line above shifts the back azimuth by PI toward zero. For example, 3.0 becomes about
		// -0.1416, -3.0 becomes about 0.1416, and 0 becomes -PI. Negating the vertical angle means
		// a back value of -1.5 becomes 1.5, which against an initial 1.5 gives verticalDev 0.
		sphere[5] *= -1;		//invert the vertical angle
		
		//calculate the horizontal, vertical and total deviations
		double horizontalDev, verticalDev, totalDev;
		// Both differences are in radians and keep their sign. The squares in totalDev remove the
		// sign, so either order of subtraction gives the same total.
		horizontalDev = sphere[1] - sphere[4];
		verticalDev = sphere[2] - sphere[5];
		// The deviation is sphere[0] * sqrt(dH^2 * sin^2(sphere[2]) + dV^2), in the linear units
		// of sphere[0]: an azimuth arc at zenith ze is r * sin(ze) * dH long. For example, r=10,
		// dH=0.001, dV=0.002 and ze=PI/2 give 10*sqrt(5e-6), about 0.02236. Identical sights give 0.
		totalDev = sphere[0] * Math.sqrt(horizontalDev*horizontalDev*Math.sin(sphere[2])*Math.sin(sphere[2])+verticalDev*verticalDev);
		//convert total deviation to string
		totalDevStr = parentTabPane.localLinearUnits.convertToDisplayStr(totalDev);
		// The big 3D field shows the same string that goes into the table's last column.
		ctrlTotal.setText(totalDevStr);

		//Convert the initial sight coordinates to cartesian
		double[] cart = new double[3];
		// Only the initial sight, the test's reference point, is copied. pointSphereToCart then
		// converts the copy and leaves sphere unchanged, so the table records the reference
		// position and not the back sight.
		cart[0] = sphere[0];
		cart[1] = sphere[1];
		cart[2] = sphere[2];
		XMath.pointSphereToCart(cart);

		/**Convert the initial sight's cartesian info to string and add them
		to the table.*/
		String sX = parentTabPane.localLinearUnits.convertToDisplayStr(cart[0]);
		String sY = parentTabPane.localLinearUnits.convertToDisplayStr(cart[1]);
		String sZ = parentTabPane.localLinearUnits.convertToDisplayStr(cart[2]);

		StringBuffer buffer = new StringBuffer(512);
		// X, Y and Z, separated by two spaces, form one cell. Date and time both come from the
		// timestamp in sphere[6]. Every cell, including the last, ends with dataTokenizer.
		buffer.append(sX).append("  ").append(sY).append("  ").append(sZ).append(dataTokenizer);
		buffer.append(XTime.getDate(sphere[6])).append(dataTokenizer);
		buffer.append(XTime.getTime(sphere[6])).append(dataTokenizer);
		buffer.append(totalDevStr).append(dataTokenizer);	//3D

		updateResults(buffer.toString());
	
	}


	/**
	 * The flag is set before the command is sent, so a beam break reported while the test runs
	 * does not trigger handleBeamBreak. Start and Home stay disabled until the listener's run
	 * method enables them again.
	 */
	void ctrlStartStop_actionPerformed(ActionEvent e)
	{
		btestInProgress = true;
		ctrlStartStop.setEnabled(false);
		ctrlHome.setEnabled(false);		
		Object[] params = new Object[1];
		params[0] = new Integer(OpChecksThread.START_BACKSIGHT_TEST);
		if (startStopTestListener == null) 
		{
			startStopTestListener = new StartStopTestCompleteListener();
		}
		parentTabPane.doThreadTransaction(params, "", startStopTestListener);
	}


	/**
	 * Only Start and Home are switched here. Clear, Save and Save As are enabled by the listener
	 * once the table has data.
	 */
	protected void enableAllControls(boolean bEnable)
	{
		ctrlStartStop.setEnabled(bEnable);
		ctrlHome.setEnabled(bEnable);
	}

	/**
	 * commandComplete runs on whichever thread reports completion. It stores the peeked response
	 * in data and queues this object with invokeLater, so all Swing updates happen in run on the
	 * event thread. The data field carries the response from one call to the other, so a second
	 * completion before run executes would overwrite it.
	 */
	private class StartStopTestCompleteListener implements ThreadListener, Runnable
	{
		private Object[] data;

		public void commandComplete()
		{
			data = opChecksThread.peekResponse();
			SwingUtilities.invokeLater(this);
		}


		public void run()
		{
			// A null data[0] is taken as success, with data[2] holding the seven-element sphere
			// array. In any other case no row is added, but the controls below are still enabled
			// again so the test can be repeated.
			if (data[0] == null)
			{
				if (data[2] != null)
				{
					SetDeviationResults((double[]) data[2]);
				}
			}
			btestInProgress = false;
			ctrlStartStop.setEnabled(true);
			ctrlHome.setEnabled(true);

			// These buttons are only ever enabled here, never disabled, so they stay on after a
			// failed test if an earlier test left data in the table.
			if (resultsPanel.isDataAvailable())
			{
				ctrlClear.setEnabled(true);
				ctrlSave.setEnabled(true);
				ctrlSaveAs.setEnabled(true);
			}
		}
	}

}
