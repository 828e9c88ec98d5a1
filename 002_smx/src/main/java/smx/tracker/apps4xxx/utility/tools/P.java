/*
 * One static method, called as P.rintln, that writes a line to System.out.
 */
package smx.tracker.apps4xxx.utility.tools;

/**
 * Debug trace of the apps: prints one line on standard output.
 */
public class P {

	public static void rintln(String s) {
		System.out.println(s);
	}
}
