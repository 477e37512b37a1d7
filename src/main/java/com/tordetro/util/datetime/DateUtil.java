/*
 * Milliseconds since the Unix epoch by the wall clock, which can jump when it is reset.
 */
package com.tordetro.util.datetime;

public class DateUtil {

	public static long getCurrentEpochTimeInMillis() {
		return System.currentTimeMillis();
	}
}
