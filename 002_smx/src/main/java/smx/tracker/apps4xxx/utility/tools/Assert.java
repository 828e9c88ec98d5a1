/*
 * A failed check prints and returns. A true condition does nothing, but the caller still builds
 * the message argument.
 */
package smx.tracker.apps4xxx.utility.tools;

/**
 * Checks a condition the code relies on. A failed check is reported on standard error with the
 * message and the stack trace, and the caller carries on: it never throws.
 */
public class Assert {

	public static void isTrue(boolean cond, String msg) {
		if(!cond)
			new Throwable("Assertion failed: " + msg).printStackTrace();
	}
}
