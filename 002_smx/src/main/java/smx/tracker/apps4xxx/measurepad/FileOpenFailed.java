/*
 * A single callback with no arguments; openFile calls it once for each open that fails.
 */
package smx.tracker.apps4xxx.measurepad;

/**
 * Told by DataThread that the output file could not be opened. It is called on the data thread,
 * so an implementer that touches the GUI moves to the Swing thread itself.
 */
public interface FileOpenFailed
{
	void failedToOpenFile();
}
