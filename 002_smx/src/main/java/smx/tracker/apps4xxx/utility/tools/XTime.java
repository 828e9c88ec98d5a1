/*
 * Each call makes its own SimpleDateFormat, so no formatter is shared between threads. All texts
 * use the JVM's default time zone.
 */
package smx.tracker.apps4xxx.utility.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Short date and time texts, of now or of a tracker time stamp.
 */
public class XTime {

	/** @return today's date, as 2024-01-31 */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** @return the time now, as 13:05:59 */
	public static String getTime() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/** @param t a tracker time stamp: seconds since 1970-01-01 00:00 UTC */
	public static String getDate(double t) {
		// The seconds become milliseconds truncated to a long: 1.5 gives 1500 ms, and parts below
		// a millisecond are dropped.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) (t * 1000)));
	}

	/** @param t a tracker time stamp: seconds since 1970-01-01 00:00 UTC */
	public static String getTime(double t) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date((long) (t * 1000)));
	}
}
