/*
 * Checks that saving results writes the text to a file, appends to it when the append flag is true
 * and replaces its content when it is false.
 */
package smx.tracker.apps4xxx.utility.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XToolTest {

	@Test
	public void savesThenAppendsThenOverwrites() throws Exception {
		// createTempFile already makes the empty file, so the first save, with append false,
		// writes over a file that exists.
		File f = File.createTempFile("results", ".txt");
		f.deleteOnExit();
		String path = f.getPath();
		XTool.saveResults(null, path, "first" + XTool.lineSeparator(), false, "t", "m");
		XTool.saveResults(null, path, "second", true, "t", "m");
		assertEquals("first" + XTool.lineSeparator() + "second", new String(Files.readAllBytes(f.toPath())));
		XTool.saveResults(null, path, "third", false, "t", "m");
		assertEquals("third", new String(Files.readAllBytes(f.toPath())));
	}
}
