package smx.tracker.apps4xxx.execompit;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

import smx.tracker.InterfaceBusyException;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;

/**
 * Runs an external compensation executable against the tracker's IP address. Around the run it
 * holds exclusive access, factory privilege and ignorelock, and it closes the app when the program
 * exits.
 */
public class ExeCompIT extends TrackerApp {


	private volatile Process child = null;
	private String appName = "";
	private String ipAddress = "";
	
	// Application thread 
	private SetupAppThread appThread = null;
	private boolean normalExit = false;

	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();

	public ExeCompIT(String appName, Tracker trk, JFrame topFrame, String appCmd, String ip ) {
		super(appName, trk, topFrame);

		// appName holds appCmd, not the name given to super. It selects the executable and is also
		// passed to stopApplication.
		this.appName = appCmd;
		this.ipAddress = ip;

		// Perfrom standard initializtion as specified by the user interface
		// builder.
		try {
			// initialize the instance of this class as specified by the user
			// interface builder
			jbInit();
			padInit(); // initialize this object further for this application
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a null tracker, exitApplication returns without doing anything.
	 */
	public ExeCompIT() {
		this("", null, null, "", "");
	}

	//Component initialization
	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
	}

	private void padInit() {

		// Create and start the application single thread of control.
		appThread = new SetupAppThread();
	}

	private void launchExe() {
		// Take exclusive access, switch to factory privilege and ignore the lock,
		// run the external program and wait for it, then restore the settings.
		boolean blocking = trk.getBlocking();
		// Whether the tracker had factory privilege before the app asked for it: if not, the
		// restore asks for user privilege again.
		boolean factory = true;
		try{
				// if not in factory mode, set factory mode on
			trk.setBlocking(true);
			setExclusiveAccess();
			factory = trk.factoryPrivilege();
			if(!factory)
			{
				try{
					trk.command("user factory", 2000);
				} catch (TrackerException te) {
					String eeText = te.toString();
					// An error whose text, taken two characters past the first colon, starts with
					// 331 is tolerated. Any other error is rethrown.
					if(!((eeText.substring(eeText.indexOf(":")+2)).startsWith("331")))
						throw te;
				}
				try{
					trk.command("pass FACTORY_PASSWORD", 2000);
				} catch (TrackerException te) {
					String eeText = te.toString();
					if(!((eeText.substring(eeText.indexOf(":")+2)).startsWith("230")))
						throw te;
				}
			}
			trk.command("ignorelock on", 2000);
			
			}catch (TrackerException te){te.printStackTrace();}

			try {
				String userDir = System.getProperty("user.dir");
				if (appName.equals("CompIT")) {
					child = Runtime.getRuntime().exec(userDir + "\\bin\\compit.exe " + ipAddress);
				} else if (appName.equals("ADMComp")) {
					child = Runtime.getRuntime().exec(userDir + "\\bin\\admcomp.exe " + ipAddress);
				}
				// Blocks until the program exits. IO and interrupt errors are ignored so that the
				// restore steps below still run.
				if (child != null)
					child.waitFor();
		
			} catch (IOException e) {
			} catch (InterruptedException e) {
			} 
			// reset the ignorelock flag and compensation states; a step that fails leaves the next
			// ones to run
			try{
					trk.command("ignorelock off", 2000);
				}catch (TrackerException te) {}
			try{
					if(!factory)
					{
						try{
							trk.command("user user", 2000);
						} catch (TrackerException te) {
							String eeText = te.toString();
							if(!((eeText.substring(eeText.indexOf(":")+2)).startsWith("230")))
								throw te;
						}
						
					}
				}catch (TrackerException te) {}
			try{
					clearExclusiveAccess();
				}catch (TrackerException te) {}
			try{
					// return to previous settings
					trk.setBlocking(blocking);
				}catch (TrackerException te) {}
			// This notify pairs with the wait in stop(). Setting normalExit under the same
			// lock means a stop() that arrives later does not wait.
			synchronized (this) {
				if (!normalExit) { // If stop() hasn't been requested
					// Remember that we're no longer running
					normalExit = true;
					// and wake any threads waiting for that to happen
					this.notifyAll();
				}
			}
	}

	private void exitApplication() {

		if (trk == null)
			return;

		try {
			trk.stopApplication(appName);
		} catch (TrackerException tme) {
			// There's nothing intelligent we can do about this here.
		}
	}
	
	/**
	 * Tries up to 10 times, sleeping 100 ms after each busy failure (about 1 s in total). An 11th
	 * attempt is made whose exception propagates.
	 */
	private void setExclusiveAccess() throws TrackerException {
        int retries = 0;
        for (retries = 0; retries < 10; retries++) {
            try {
                trk.setExclusiveAccess();
                break;
            } catch (InterfaceBusyException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignoreSleepAbort) {
                }
            }
        }
        if (10 == retries) {
            trk.setExclusiveAccess();
        }
    }

    private void clearExclusiveAccess() throws TrackerException {
        trk.clearExclusiveAccess();
    }
	
	public void stop() {
		// Detach the thread state variable and kill the external program
		appThread = null;
		// Killing the process makes waitFor return, which lets the worker thread reach its restore
		// steps and notify.
		if (child != null)
			child.destroy();
		// Now wait for the thread to exit before running stop() itself
		synchronized (this) {
			// Checked under the lock, so a notify that already happened is not waited for.
			if (!normalExit) { // if the thread hasn't exited
				try {
					this.wait(); // wait for notification from it
				} catch (InterruptedException e) {
				}
			}
		}
		super.stop();
	}

	// The application's dedicated thread of control
	private class SetupAppThread implements Runnable {

		public SetupAppThread() {
			Thread t = new Thread(this, "Start Old CompIT Thread");
			t.setDaemon(true);
			t.start();
		}

		public void run() {

			// The application is stopped only after the external program has ended and the
			// settings have been restored.
			launchExe();
			exitApplication();
		}
	}


}
