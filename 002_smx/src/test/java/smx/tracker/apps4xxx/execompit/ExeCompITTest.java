/*
 * Drives the ExeCompIT app on a simulated tracker and checks what it sends, the external program
 * it runs and the restore that follows. Each test waits for the app to stop itself and then reads
 * the recorded tracker commands and log. The last three log entries must always be the release of
 * exclusive access, the end of blocking and the stop. The first test plants a program where the
 * app looks for one by pointing user.dir at a temporary folder. The others leave that path empty
 * or make one restore step fail.
 */
package smx.tracker.apps4xxx.execompit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import smx.tracker.Tracker;
import smx.tracker.TrackerAppHost;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.AppDriver;

public class ExeCompITTest {

	/** J17: the compensation program runs with the tracker's address between the sign-in and the restore, then the app stops itself. */
	@Test
	public void runsTheCompensationProgramAndStopsItself() throws Exception {
		// The app runs user.dir + "\bin\compit.exe": here one file name holding backslashes.
		Path dir = Files.createTempDirectory(Paths.get("target"), "compit").toAbsolutePath();
		// Where paths use forward slashes, user.dir ending in compit plus the backslashed tail
		// names this single file inside dir.
		Path program = dir.resolve("compit\\bin\\compit.exe");
		Files.copy(Paths.get("../stubs/compit\\bin\\compit.exe"), program);
		assertTrue(program.toFile().setExecutable(true));
		String userDir = System.getProperty("user.dir");
		// user.dir is JVM-wide, so the finally block restores it even when the launch or the wait
		// fails.
		System.setProperty("user.dir", dir.resolve("compit").toString());
		AppDriver app;
		try {
			app = AppDriver.launchCmd(ExeCompIT.class, "CompIT", "CompIT");
			assertTrue("the app stops itself", app.host.awaitClosed(15000));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// The stand-in refuses the factory sign-in, so "ignorelock on" is skipped and the restore still runs.
		assertEquals(Arrays.asList("user factory", "pass FACTORY_PASSWORD", "ignorelock off", "user user"), app.commands());
		// compit.out in dir must hold the loopback address, which the app hands to the program.
		assertEquals("127.0.0.1", new String(Files.readAllBytes(dir.resolve("compit.out"))).trim());
		List<String> log = app.log();
		// Exclusive access is taken before the first command of the sign-in.
		assertTrue(log.indexOf("setExclusiveAccess") < log.indexOf("command user factory"));
		assertEquals(Arrays.asList("clearExclusiveAccess", "setBlocking false", "stopApplication CompIT"), log.subList(log.size() - 3, log.size()));
	}

	/** With no program at the path, the restore runs and the app stops itself, as after the program's end. */
	@Test
	public void aMissingProgramStillRestoresAndStops() throws Exception {
		AppDriver app = AppDriver.launchCmd(ExeCompIT.class, "ADMComp", "ADMComp");
		assertTrue("the app stops itself", app.host.awaitClosed(15000));
		assertEquals(Arrays.asList("user factory", "pass FACTORY_PASSWORD", "ignorelock off", "user user"), app.commands());
		List<String> log = app.log();
		assertEquals(Arrays.asList("clearExclusiveAccess", "setBlocking false", "stopApplication ADMComp"), log.subList(log.size() - 3, log.size()));
		// stop() as the host calls it: there is no program to destroy, and it must not throw
		app.host.app().stop();
	}

	/** A failing restore step leaves the next ones to run, and the app still stops. */
	@Test
	public void aFailedRestoreStepStillRestoresTheRestAndStops() throws Exception {
		Tracker trk = new Tracker(new Properties());
		// Makes the ignorelock off command throw; the log tail below shows that the next restore
		// step, user user, still ran before the three closing entries.
		trk.failNext("command ignorelock off", new TrackerException("Operator failure: command ignorelock off"));
		TrackerAppHost host = TrackerAppHost.launch(ExeCompIT.class.getName(), "ADMComp", "ADMComp", trk);
		assertTrue("the app stops itself", host.awaitClosed(15000));
		List<String> log = trk.log();
		assertEquals(Arrays.asList("command user user", "clearExclusiveAccess", "setBlocking false", "stopApplication ADMComp"), log.subList(log.size() - 4, log.size()));
	}
}
