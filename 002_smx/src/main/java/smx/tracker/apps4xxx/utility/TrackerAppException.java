/*
 * Carries only a message, passed to TrackerException. Code that catches TrackerException catches
 * this too, and TrackerExceptionString shows it the same way.
 */
package smx.tracker.apps4xxx.utility;

import smx.tracker.TrackerException;

/**
 * An error found by a tracker app itself, such as invalid measured data, as opposed to one
 * reported by the tracker. It is a TrackerException, so it travels the same paths to the user.
 */
public class TrackerAppException extends TrackerException {

	public TrackerAppException(String msg) {
		super(msg);
	}
}
