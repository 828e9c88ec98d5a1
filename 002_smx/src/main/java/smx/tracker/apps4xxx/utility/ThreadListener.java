package smx.tracker.apps4xxx.utility;

/**
 * Told by a worker thread that the command it was given has completed. It is called on the
 * worker thread, so an implementer that touches the GUI moves to the Swing thread itself.
 */
public interface ThreadListener {

	/** Called when the command is complete. */
	void commandComplete();
}
