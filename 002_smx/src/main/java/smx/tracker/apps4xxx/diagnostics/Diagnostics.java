package smx.tracker.apps4xxx.diagnostics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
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

import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.TrackerApp4xxx;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.apps4xxx.utility.tools.P;
import smx.tracker.apps4xxx.utility.tools.XTool;

/**
 * <p>Title: Diagnostics</p>
 * <p>Description: Checks results for backsights and laser tests </p>
 */
public class Diagnostics extends TrackerApp4xxx implements Serializable {
	String packagePath = new String ("/smx/tracker/apps4xxx/diagnostics/");
	JPanel panel1 = new JPanel();	
	public static final ResourceBundle res = ResourceBundle.getBundle(
		"smx.tracker.apps4xxx.diagnostics.DiagnosticsRes", 
		Locale.getDefault()
	);

	DiagnosticsPanel jBacksightsPane;
	DiagnosticsPanel jLaserPane;
	DiagnosticsPanel panelGroup [];
	GridBagLayout gridBagLayout1 = new GridBagLayout();	
	int                    oldTabIndex                  = 0;
	boolean                factoryBkndMeasurementStarted           = false;
	boolean                factoryBkndLaserMeasurementStarted      = false;
	boolean                bTestInProgress              = false;
	private JTabbedPane dynamicTabPane;
	/**
	 * Sized for the laser and backsights panes added in launchApp.
	 */
	private final int MAX_PANES = 2;
	boolean admCapable;
	boolean admEnabled;
	
	//public connector to the app
	public static Diagnostics parentApp;
	//public connector to the app
	public static DiagnosticsThread parentAppCommandThread;
	//For standalone dialog boxes 	
	public static JFrame parentAppFrame;
	
	private boolean trackingOn = true;
	private boolean motorsOn = false;
	private boolean motorsFailed = true;
	private boolean quickBackSights = false;
	private Component leftStrut;
	private Component rightStrut;
	private JButton ctrlClose = new JButton();
	boolean baseLineIntensitySet = false;
	Object[] tempSensorData;
	
	private void initialiseGUI(){
		try{
				dynamicTabPane = new JTabbedPane();
				jbInit();
		}catch (Exception e){
				e.printStackTrace();
		}	
	}
	
	public Diagnostics(String runTimeParmeters, Tracker tracker, JFrame parentAppFrame){
				super(runTimeParmeters, tracker, parentAppFrame);
				Diagnostics.parentAppFrame = parentAppFrame;

	    //*******************************************************************
	    //static reference to the current instance of the app
	    //*******************************************************************
	    parentApp = this;
	    panelGroup = new DiagnosticsPanel [MAX_PANES];
						
	    //creating a TrackerAppCommandThread for this application
	    commandThread = new DiagnosticsThread (
	    	trk, 
	    	threadCreationComplete, 
	    	trackerAppBusyListener, 
	    	commandThreadExitListener,
	    	parentAppFrame
	    );
				
	    parentAppCommandThread =(DiagnosticsThread) commandThread;
	    // The tab pane must exist before enableUI below, which calls setEnabled on it.
	    // processParam runs last so that quickBackSights is set before launchApp reads it.
	    initialiseGUI();
		//disabling the UI until the application is initialized
		enableUI(false);
		//processing the runtime parameters		
		processParam(runTimeParmeters);
	}
				
				/**
				* Enable/Disable the UI
				*/
				public void enableUI(boolean enabled) {
					dynamicTabPane.setEnabled(enabled);
					ctrlClose.setEnabled(enabled);
				}

				/**
				 * Get the GUI root component of the application
				 * @param None
				 * @return the root component 
				 */
				protected Component getAppRootComponent(){
					Component root = null;
					// Polls up to 50 times and sleeps 100 ms after every try, including the one
					// that finds the root. A call therefore takes from 100 ms to about 5 s, and
					// returns null if the pane is still not in a window.
					for(int index = 0; root == null && index < 50; index ++){
							root = SwingUtilities.getRoot(dynamicTabPane);
							XTool.putToSleep(Thread.currentThread(), 100);
					}
					return root;
				}


				/**
				 * This method returns the Tracker interface member of "this" class. 
				 * @param None
				 * @return trk - a reference to the top level interface member
				 * injected into this module  
				 */
				public Tracker getInterface() { return trk; }

	private void jbInit() throws Exception {
		leftStrut = Box.createHorizontalStrut(8);
		rightStrut = Box.createHorizontalStrut(8);
	    ctrlClose.setMaximumSize(new Dimension(35, 25));
	    ctrlClose.setMinimumSize(new Dimension(35, 25));
	    ctrlClose.setPreferredSize(new Dimension(35, 25));
	    ctrlClose.setMargin(new Insets(2, 2, 2, 2));
	    ctrlClose.setToolTipText(res.getString("Close_app"));
	    ctrlClose.setMnemonic('C');
	    ctrlClose.setText(res.getString("Close"));
	    ctrlClose.addActionListener(
									new ActionListener()
									{
										public void actionPerformed(ActionEvent e)
										{
											onClose(e);
										}
									});
					// Stays disabled until enableUI(true) is called; panels call it when they
					// start factory bknd measurement.
					dynamicTabPane.setEnabled(false);
					setLayout(gridBagLayout1);
					dynamicTabPane.setDoubleBuffered(true);
					this.setMaximumSize(new Dimension(5000, 4000));
					this.setMinimumSize(new Dimension(550, 450));
					this.setPreferredSize(new Dimension(550, 450));
					// The tab pane spans all three columns and takes 0.80 of the vertical weight;
					// the button row gets no extra height.
					this.add(dynamicTabPane, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.80, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0));
	    this.add(leftStrut, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
											GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	    // The button has half the horizontal weight of the struts on either side, so extra width
	    // goes mostly to the struts and the button stays centred.
	    this.add(ctrlClose, new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0, 
											GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	    this.add(rightStrut, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 
											GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	}

	//User action events
	void ok_actionPerformed(ActionEvent e) {
	}

	void cancel_actionPerformed(ActionEvent e) {
	}

	/**
	 * This method overrides the launchApp() of the parent app class. 
	 * It reads the initial state from the command thread and builds the tabs.
	 * @param None
	 * @return None 
	 */			 
	//************************************************************************** 
	//definition of abstract method - launchApp
	//************************************************************************** 			
	public void launchApp() {
		Object response[];
		Object laserMeasureDetails[];
		boolean laserOff;

		if(commandThread == null)
			return;

		// In the response, [0] holds a TrackerException on failure or null on success. [2] is an
		// Object[] holding, in order: the factory bknd in-progress flag, the laser off flag, the
		// baseline intensity flag, the temperature sensor data, admCapable and admEnabled.
		response = commandThread.receiveResponse();
		if(response[0] != null){
							if(response[0] instanceof TrackerException)
							{
												showFatalErrorAndCloseApp(
															TrackerExceptionString.getError(
																(TrackerException) response[0]
															)
												);
											 return;
							}
		}

		laserMeasureDetails = (Object[]) response[2];

		// If factory bknd measurements are already running, the app shows a fatal error and closes
		// without building any tabs.
		if(((Boolean) laserMeasureDetails[0]).booleanValue()) {
			showFatalErrorAndCloseApp(res.getString("Factory_bknd_measurements_in_progress"));
			return;
		}
		
		laserOff = ((Boolean) laserMeasureDetails[1]).booleanValue();
		baseLineIntensitySet = ((Boolean) laserMeasureDetails[2]).booleanValue();
		tempSensorData = (Object[]) laserMeasureDetails[3];

		jLaserPane = new DiagnosticsLaserPane(
							res.getString("Laser"), 
							laserOff, 							
							baseLineIntensitySet
				);

		((DiagnosticsLaserPane) jLaserPane).updateTempSensorData(tempSensorData);
		admCapable = ((Boolean) laserMeasureDetails[4]).booleanValue();
		admEnabled = ((Boolean) laserMeasureDetails[5]).booleanValue();
 
		jBacksightsPane = new DiagnosticsBacksightsPane(res.getString("Backsights"));

		//disabling other panels (UI) until the default tab is initialized
		jLaserPane.enableAllControls(false);

		//adding the other GUI TABs.
		int i = 0;
		// Array order is tab order: index 0 is the laser tab and index 1 the backsights tab.
		// setBusy, setBusyStateToApp and the quickBackSights selection below all index panelGroup
		// by the selected tab, so this order and those indexes must stay in step.
		panelGroup[i++] = jLaserPane;
		panelGroup[i++] = jBacksightsPane;

		// Every slot up to MAX_PANES must be filled, since each one is read for its title.
		for(int j = 0; j < panelGroup.length; j++){
									dynamicTabPane.add(panelGroup[j], panelGroup[j].getTitle());
		}

		if(quickBackSights) {
							dynamicTabPane.setSelectedIndex(1);
		}		
	}

	public void setBusy(boolean state) {
		dynamicTabPane.setEnabled(!state);

		int currentTabIndex = dynamicTabPane.getSelectedIndex();

		// getSelectedIndex returns -1 while no tabs exist, that is, before launchApp has added
		// them.
		if(currentTabIndex < 0) return;

		panelGroup[currentTabIndex].enableControls(!state);
	}

	void writeObject(ObjectOutputStream oos) throws IOException{
		 oos.defaultWriteObject();
	}

	void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		ois.defaultReadObject();
	}

	//**********************************************************************
	//definition of method - toString
	//**********************************************************************
	/**
	 * This method is used to return the name of this application. It overrides 
	 * the toString method of Object class.  
	 * @return the name of this application
	 */
	//**********************************************************************		
	public String toString (){
				return "Diagnostics";
	} 

	/**
	 * Tokens are split on '-' with the dashes kept, so "-aqbc" gives "-" then "aqbc". Only option
	 * 'a' with value "qbc" has any effect; case is ignored and spaces are trimmed. That option
	 * sets quickBackSights, and other options are skipped. The loop has no exit test: it ends when
	 * nextToken runs out and throws NoSuchElementException, which is caught below.
	 */
	private void processParam(String input){
		try{
			StringTokenizer st = new StringTokenizer(input, "-", true);
			String tk;
			String rmToken;
			while(true) {
				if((st.nextToken()).equals("-")) {
					// Runs of dashes such as "--a" are skipped until a token that is not a dash.
					do{
								tk = st.nextToken();
					} while (tk.equals("-"));					
					rmToken = tk.trim();					
					if(rmToken.length() == 0) continue;
	
					switch(rmToken.charAt(0)){
						case 'a':
							String tmp = rmToken.substring(1).trim();								
							if(tmp.equalsIgnoreCase("qbc")) {
									quickBackSights = true;
							}
						break;
					}
				}
			}
		} catch (NoSuchElementException nse){

		}
	}

	public void setBusyStateToApp(boolean flag) {
		// Calls made while the app is busy are logged and dropped.
		if(isBusy()) {
					P.rintln("\n\tIGNORING setBusyStateToApp() call with flag = " + flag + "\n");
					return;
		}

		P.rintln("\n\tsetBusyStateToApp() called with flag = " + flag + "\n");

		dynamicTabPane.setEnabled(!flag);
		panelGroup[dynamicTabPane.getSelectedIndex()].enableAllControls(!flag);
		ctrlClose.setEnabled(!flag);
	}
}
