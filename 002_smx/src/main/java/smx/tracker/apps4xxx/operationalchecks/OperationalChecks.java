/*
 * Runs a tracker's operational checks as a tabbed Swing panel, with pages for the general SMR
 * view, repeatability, backsights and, on ADM-capable trackers only, ADM. The constructor builds
 * the GUI and command thread, and launchApp then reads the thread's first response to choose the
 * pages and to start factory background measurements. Each background-data notification reads a
 * sample from the tracker and queues it. The event thread then decodes it into the shared
 * measurement fields and has the selected page show them. Busy changes enable or disable the tab
 * pane, the selected page's controls and the Close button together.
 */
package smx.tracker.apps4xxx.operationalchecks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import smx.tracker.MeasureData;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.ClosureMath;
import smx.tracker.apps4xxx.utility.TrackerApp4xxx;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTool;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;

//#############################################################################
//#############################################################################

public class OperationalChecks extends TrackerApp4xxx implements Serializable
{
	String				packagePath = new String( "/smx/tracker/apps4xxx/operationalchecks/" );

	/**
	 * Looked up for the default locale; each getString call throws MissingResourceException if its
	 * key is absent from the bundle.
	 */
	public static final ResourceBundle	res = ResourceBundle.getBundle( 
											"smx.tracker.apps4xxx.operationalchecks.OpChecksRes",
											Locale.getDefault() );
	
	private boolean 	trackingOn = true;
	private boolean 	motorsOn = false;
	private boolean 	motorsFailed = true;
	/**
	 * Set by processParam when the parameters contain "-aqbc"; launchApp then opens on tab 2, the
	 * backsights page.
	 */
	private boolean		quickBackSights = false;
	
    JPanel      panel1 = new JPanel();
	OpChecksPanel	jRepeatabilityPanel;
	OpChecksPanel	jBacksightsPane;
	OpChecksPanel	jADMPane;
	/**
	 * Built in launchApp, because it needs the external temperature sensor data from the command
	 * thread's first response.
	 */
	OpChecksPanel	jSMRPane;

	/**
	 * Null until launchApp fills it; its index order matches the tab order, so the selected tab
	 * index picks the page.
	 */
	OpChecksPanel[]		panelGroup;

    GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	int 				oldTabIndex = 0;
	boolean				bTestInProgress = false;
	/**
	 * Guards start and stop so that neither command is sent twice in a row.
	 */
	private boolean				factoryBkndMeasurementInProgress;
	/**
	 * Shared by the tracker notification thread, which adds samples, and the event thread, which
	 * takes them; every access locks the list itself.
	 */
	private ArrayList			bkndDataList = new ArrayList( 1000 );

	FactoryBkndMeasureDataImplementer	factoryBkndDataListener
									  = new FactoryBkndMeasureDataImplementer();
	private JTabbedPane opChecksTabPane;

	private JButton ctrlClose = new JButton();
	private Component component1;
	private Component component2;

	/**
	 * Four pages with ADM, three without.
	 */
	private final int MAX_PANES = 4;
	
	boolean				admCapable;
	boolean				admEnabled;
	long				targetType;
	long				sightMode;
	ClosureMath			closureMath;
	/**
	 * Filled by updateTargetPosition from each sample: angles in radians within plus or minus pi,
	 * distances divided by a million, humidity multiplied by 100.
	 */
	double				azimuthAngle;
	double				zenithAngle;
	double				radialDistance;
	double				radialDistanceUnCorrected;
	double				averageSMRIntensity;
	double				temperature;
	double				pressure;
	double				humidity;
	int					temperatureStatus;
	int					pressureStatus;
	int					humidityStatus;
	/**
	 * Both set once in launchApp; when the flag is false, intensity is shown as half the raw sum
	 * instead of a percentage.
	 */
	double				baselineIntensity;
	boolean				baselineIntensitySet;
	double				measurementTime;
	/**
	 * 2 when any status has bit 2 set, otherwise 1 when any has bit 4 set, otherwise 0.
	 */
	int					overallStatus;
	int					distanceStatus;
	

	/**
	 * Static, so each constructor call replaces them with its own instance and frame.
	 */
	public static OperationalChecks		parentApp;
	public static JFrame						parentAppFrame;

public static OpChecksThread		parentAppCommandThread;


//=============================================================================

private void initialiseGUI()
{
	try 
	{
		opChecksTabPane = new JTabbedPane();
        // Exceptions from jbInit are printed and not rethrown, so construction continues with a
        // partly built GUI.
        jbInit();
	}
	 
	catch(Exception exception) 
	{
		exception.printStackTrace();
	}
}

//=============================================================================

public OperationalChecks( String paramString, Tracker tp, JFrame frame )
{
	super( paramString, tp, frame );
	
	parentAppFrame = frame;		// Update the variable.
	parentApp 		= this;
	
	// The same thread object goes into the superclass field that launchApp reads and into the
	// static field.
	commandThread = parentAppCommandThread = new OpChecksThread( trk, threadCreationComplete,
								trackerAppBusyListener, commandThreadExitListener,
								frame);
	
	jRepeatabilityPanel = new OpChecksRepeatabilityPane( res.getString(
						"Repeatability" ) );
	jBacksightsPane = new OpChecksBacksightsPane( res.getString(
						"Backsights" ) );
	jADMPane = new OpChecksADMPane( "ADM" );
	
	initialiseGUI();
	// Runs after the GUI is built; it only sets quickBackSights, which launchApp reads later.
	processParam( paramString );
}

//=============================================================================

protected Component getAppRootComponent()
{
	// Polls up to 50 times, 100 ms apart (about five seconds), until the tab pane sits inside a
	// window; returns null if it never does.
	Component r = null;
	for( int i = 0 ; ( r == null ) && ( i < 50 ) ; i ++ )
	{
		r = SwingUtilities.getRoot( opChecksTabPane );
		XTool.putToSleep( Thread.currentThread(), 100 );
	}
	return r;
}

//=============================================================================

public Tracker getInterface()
{
	return trk;
}

//=============================================================================

void startFactoryBkndMeasurementForTargetPos()
{	

	// The flag stops a second start command from being sent while one is active; stop is sent
	// only after a start.
	if( factoryBkndMeasurementInProgress ) return;

	// The command code and the listener that will receive the background-data notifications.
	Object[]			params = new Object[ 2 ];

	params[ 0 ] = new Integer( OpChecksThread.START_FACTORY_BKND_MEASUREMENT );
	params[ 1 ] = factoryBkndDataListener;

	doThreadTransaction( params, "", null );
						
	// Set only after the request is handed to doThreadTransaction.
	factoryBkndMeasurementInProgress = true;
	P.rintln( "\tStarting factory bknd measurements" );
		
}

//=============================================================================

void stopFactoryBkndMeasurementForTargetPos()
{	
	if( ! factoryBkndMeasurementInProgress ) return;
	
	Object[]			params = new Object[ 1 ];
	
	params[ 0 ] = new Integer( OpChecksThread.STOP_FACTORY_BKND_MEASUREMENT );
	
	doThreadTransaction( params, "", null );
	factoryBkndMeasurementInProgress = false;
	
	P.rintln( "\tStopping factory bknd measurements" );
}

//=============================================================================

MeasureData extractFactoryBkndDataFromTracker( int numMeasurements )
{
	// Returns only the first sample read, or null when the read throws or returns no array.
	MeasureData[]			data = null;
	
	try
	{
		data = trk.readFactoryBkndMeasureData( numMeasurements );
	}
	
	catch( TrackerException exception )
	{
		exception.printStackTrace();
		return null;
	}
	
	if( data == null ) return null;
	return data[0];
}

//=============================================================================

private void updateTargetPosition( MeasureData md, JPanel panel )
{
	Object[]		data = null;
	int				azimuthStatus = -1, zenithStatus = -1;
	
	int		i = 0;
	
	try
	{
		data = md.getData();
		measurementTime = md.time();
	}
	catch( Exception e )
	{
		e.printStackTrace();
		return;
	}

	// Raw angles are in arc-seconds; the remainder by 1,296,000 folds them into plus or minus
	// 648,000. Example: 1,000,000 becomes -296,000, which is -82.22 degrees or about -1.435
	// radians.
	azimuthAngle = Math.IEEEremainder( 
						((Double) data[ i++ ]).doubleValue(), 360 * 3600 );
	azimuthAngle = Math.toRadians( azimuthAngle / 3600.0 );
							// Restrict value to +/- 180 degrees.

	azimuthStatus = ((Integer) data[ i++ ]).intValue();

	zenithAngle = Math.IEEEremainder( 
						((Double) data[ i++ ]).doubleValue(), 360 * 3600 );
	zenithAngle = Math.toRadians( zenithAngle / 3600.0 );

	zenithStatus = ((Integer) data[ i++ ]).intValue();

	// Both distances are scaled down by a million, and the status sits between them in the array.
	radialDistance = ((Double) data[ i++ ]).doubleValue() / 1000000;
	distanceStatus = ((Integer) data[ i++ ]).intValue();
	radialDistanceUnCorrected = ((Double) data[ i++ ]).doubleValue() / 1000000;

	// OR-ing the three statuses keeps any bit set in one of them.
	int overallStatusRaw = azimuthStatus | zenithStatus | distanceStatus;

	// Bit 2 takes precedence over bit 4 across all three statuses. Example: azimuthStatus = 4 and
	// distanceStatus = 2 give a raw value of 6 and an overall status of 2.
	if( ( overallStatusRaw & 2 ) != 0 )
		overallStatus = 2;
	else if( ( overallStatusRaw & 4 ) != 0 )
		overallStatus = 1;
	else
		overallStatus = 0;

	// The array order is fixed: each read advances i, so a change in the tracker's field order
	// shifts every later value.
	targetType = ((Long) data[ i++ ]).longValue();
	sightMode = ((Long) data[ i++ ]).longValue();

	double rawIntensity1 = ((Double)data[ i++ ]).doubleValue();
	double rawIntensity2 = ((Double)data[ i++ ]).doubleValue();
	double rawIntensity3 = ((Double)data[ i++ ]).doubleValue();
	double rawIntensity4 = ((Double)data[ i++ ]).doubleValue();
	double rawIntensitySum =	rawIntensity1 + rawIntensity2 + rawIntensity3
								+ rawIntensity4;

	if( baselineIntensitySet )
	{
		// The raw sum is divided by 0.85 and taken as a percentage of the baseline, capped at 100.
		// Example: sum 1.7 and baseline 2.5 give 2.0 / 2.5 = 0.8, shown as 80.
		averageSMRIntensity = (rawIntensitySum / 0.85) / baselineIntensity;
		averageSMRIntensity *= 100;
		if( averageSMRIntensity >= 100 )
			averageSMRIntensity = 100;
	}
	else
		averageSMRIntensity = rawIntensitySum / 2;

	// Each environmental reading arrives as a status followed by its value.
	temperatureStatus = ((Integer)(data[ i++ ])).intValue();
	temperature = ( ( Double) data[ i++ ] ).doubleValue();
	pressureStatus = ((Integer)(data[ i++ ])).intValue();
	pressure = ( ( Double) data[ i++ ] ).doubleValue();
	humidityStatus = ((Integer)(data[ i++ ])).intValue();
	humidity = ( ( Double) data[ i++ ] ).doubleValue();
	// Example: 0.45 becomes 45.
	humidity *= 100;

	// The display goes to whichever page is selected when the sample is decoded.
	panelGroup[ opChecksTabPane.getSelectedIndex() ].
														displayTargetPosition();
}

//=============================================================================
//=============================================================================

private void jbInit() throws Exception
{
    // The struts flank the Close button on row 1; the tab pane fills row 0 across all three
    // columns.
    component1 = Box.createHorizontalStrut(8);
    component2 = Box.createHorizontalStrut(8);
    ctrlClose.setMaximumSize(new Dimension(35, 25));
    ctrlClose.setMinimumSize(new Dimension(35, 25));
    ctrlClose.setPreferredSize(new Dimension(35, 25));
    ctrlClose.setMargin(new Insets(2, 2, 2, 2));

    ctrlClose.setToolTipText(res.getString("Close_app"));
    ctrlClose.setMnemonic('C');
    ctrlClose.setText(res.getString("Close"));
    ctrlClose.addActionListener
	(
        new java.awt.event.ActionListener() 
		{
            public void actionPerformed(ActionEvent e) 
			{
                onClose( e );
            }
        }
	);
    // Starts disabled; setBusy and setBusyStateToApp enable it.
    opChecksTabPane.setEnabled(false);
    this.setLayout(gridBagLayout1);
  opChecksTabPane.setDoubleBuffered(true);
  this.setMaximumSize(new Dimension(5000, 4000));
  this.setMinimumSize(new Dimension(550, 450));
  this.setPreferredSize(new Dimension(550, 450));
    this.add(opChecksTabPane, new GridBagConstraints(0, 0, 3, 1, 1.0, .8
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 2, 8), 0, 0));
    this.add(component1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    this.add(ctrlClose, new GridBagConstraints(1, 1, 1, 1, .5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    this.add(component2, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
  }

//=============================================================================

void setSpecialAttribToActivePane( int newTabIndex )
{
	// The new tab is painted black, then the previous tab white with its icon cleared; the index
	// is then stored for the next call.
	opChecksTabPane.setForegroundAt( newTabIndex, Color.black );
	opChecksTabPane.setForegroundAt( oldTabIndex, Color.white );
	opChecksTabPane.setIconAt( oldTabIndex, null );
	oldTabIndex = newTabIndex;
}

//=============================================================================

public void launchApp()
{	
	if( commandThread == null ) return;
	
	Object[]	data;
	
	// Element 0 holds an exception on failure, and element 2 holds the start-up objects.
	data = commandThread.receiveResponse();

	if( ( data[ 0 ] != null ) && ( data[ 0 ] instanceof TrackerException ) )
	{
		showFatalErrorAndCloseApp( TrackerExceptionString.getError(
								(TrackerException) data[ 0 ] ) );
		return;
	}
	
	// Seven start-up objects are read in fixed order; the SMR page needs the seventh.
	Object[]		applicationObjects = ( Object[] ) data[ 2 ];
	int				i = 0;
	
	boolean			factoryBkndMeasInProgressAtInit = ( (Boolean) applicationObjects[ i++ ] ).booleanValue();
	admCapable = ( (Boolean) applicationObjects[ i++ ] ).booleanValue();
	admEnabled = ( (Boolean) applicationObjects[ i++ ] ).booleanValue();
	baselineIntensity = ( (Double) applicationObjects[ i++ ] ).doubleValue();
	baselineIntensitySet = ( (Boolean) applicationObjects[ i++ ] ).booleanValue();
	closureMath = (ClosureMath) applicationObjects[ i++ ];

	jSMRPane = new OpChecksSMRPane( res.getString( "General_page" ) );
	((OpChecksSMRPane)jSMRPane).setupOneTimeExternalTemperatureSensorData( (Object[]) applicationObjects[ i++ ] );
	 
	// The app closes before any page is added if background measurements were already running when
	// it started.
	if( factoryBkndMeasInProgressAtInit )
	{
		showFatalErrorAndCloseApp( res.getString(
								"Factory_bknd_meaurements_in_progress" ) );
		return;
	}
	
	if( admCapable )
	{
		panelGroup = new OpChecksPanel[ MAX_PANES ];
		System.out.println( "This is an ADM tracker" );
	}
	
	else
	{
		panelGroup = new OpChecksPanel[ MAX_PANES - 1 ];
		System.out.println( "This is a non-ADM tracker" );
	}

	// Pages are added in fixed order, SMR, repeatability, backsights, then ADM, so
	// quickBackSights' index 2 is the backsights page.
	opChecksTabPane.removeAll();
	int 	index = 0;
	
	panelGroup[ index++ ] = jSMRPane;
	panelGroup[ index++ ] = jRepeatabilityPanel;
	panelGroup[ index++ ] = jBacksightsPane;
	if( admCapable )
		panelGroup[ index++ ] = jADMPane;

	for( int j = 0 ; j < panelGroup.length ; j ++ )
		opChecksTabPane.add( panelGroup[ j ], panelGroup[ j ].getTitle() );
	
	if( quickBackSights )
		opChecksTabPane.setSelectedIndex( 2 );

	// Starting measurements last means notifications arrive only after panelGroup is filled and
	// the tabs exist.
	startFactoryBkndMeasurementForTargetPos();
}

//=============================================================================

void ok_actionPerformed(ActionEvent e) 
{
}

//=============================================================================

void cancel_actionPerformed(ActionEvent e) 
{
}

//=============================================================================

public void setBusy( boolean state )
{
	// The tab pane is enabled exactly when the app is not busy.
	opChecksTabPane.setEnabled( ! state );
}

//=============================================================================

void writeObject( ObjectOutputStream os ) throws IOException
{
	os.defaultWriteObject();
}

//=============================================================================

void readObject( ObjectInputStream is )
							throws IOException, ClassNotFoundException
{
	is.defaultReadObject();
}

//=============================================================================

public String toString()
{
	return "Operational Checks";
}

//=============================================================================

private void processParam( String paramString )
{
	StringTokenizer		parser;
	
	try
	{
		// Delimiters are returned as tokens. Example: "-aqbc" gives "-" then "aqbc", whose first
		// char 'a' and remainder "qbc" set quickBackSights.
		parser = new StringTokenizer( paramString, "-", true );

		// Only tokens that follow a '-' delimiter are parameters; others are skipped.
		while( true )
		{
			if( parser.nextToken().equals( "-" ) )
			{
				String		parameter;
				
				// Consecutive dashes are skipped, so "--aqbc" works the same way.
				do { parameter = parser.nextToken(); }
				while( parameter.equals( "-" ) );
				
				parameter = parameter.trim();
				// A blank token after a dash is skipped.
				if( parameter.length() == 0 ) continue;
				
				switch( parameter.charAt( 0 ) )
				{
					case( 'a' ):			// Automatic command line arguments.
						
						if( parameter.substring( 1 ).trim().equalsIgnoreCase( "qbc" ) )
							quickBackSights = true;
							
										break;
				}
			}
		}
	}
	
	catch( NoSuchElementException exception ) {}	// Ignore this one! It's expected.
}

//=============================================================================
//=============================================================================

public void setBusyStateToApp( boolean busy )
{
	// While isBusy() reports true, the request is logged and dropped.
	if( isBusy() )
	{
		P.rintln( "\n\tIGNORING setBusyStateToApp() call"
							+ " with flag = " + busy + "\n" );
		return;
	}
	
	P.rintln( "\n\tsetBusyStateToApp() called"
							+ " with flag = " + busy + "\n" );

	opChecksTabPane.setEnabled( ! busy );
	// Only the selected pane's controls are changed; other panes keep their state. While the beam
	// is broken, only Home comes back, as the beam-break handling leaves it.
	OpChecksPanel	pane = panelGroup[ opChecksTabPane.getSelectedIndex() ];
	// While the beam is broken, only Home is enabled again after a busy period.
	pane.enableAllControls( ! busy && ! OpChecksPanel.beamBroken );
	pane.ctrlHome.setEnabled( ! busy );
    ctrlClose.setEnabled(!busy);
}

//=============================================================================
//=============================================================================

private class FactoryBkndMeasureDataImplementer implements
										FactoryBkndMeasureDataListener, Runnable
{
	/**
	 * Runs on the event thread. Only the oldest queued sample is displayed and the rest are
	 * dropped, so a burst of events produces one screen update; the runnables queued for the
	 * dropped samples find the list empty and return. The list is locked while it is read, as the
	 * notification thread adds to it.
	 */
	public void run()
	{
		MeasureData		md;

		synchronized( bkndDataList )
		{
			if( bkndDataList.isEmpty() )		// Already handled by an earlier call.
				return;

			md = ( MeasureData ) bkndDataList.remove( 0 );
			bkndDataList.clear();
		}
		// Decoding runs outside the lock, so new notifications can be queued during the display
		// update.
		updateTargetPosition( md, panelGroup[ opChecksTabPane.getSelectedIndex() ] );
	}
	
	/**
	 * Runs on the tracker's notification thread: it reads the sample there, queues it, and leaves
	 * all GUI work to run.
	 */
	public void dataAvailable( FactoryBkndMeasureDataEvent ev )
	{
		MeasureData		md;
		
		md = extractFactoryBkndDataFromTracker( ev.getNumMeasurements() );
		if( md == null ) return;

		synchronized( bkndDataList )
		{
			bkndDataList.add( md );
		}
		
		// One runnable is queued per sample; run drops all but one of any samples queued together.
		SwingUtilities.invokeLater( this );
	}
}

//=============================================================================
//=============================================================================

}		// End of class.

//#############################################################################
//#############################################################################
