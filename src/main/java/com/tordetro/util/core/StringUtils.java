/*
 * Null-or-empty checks; text of only spaces counts as not empty.
 */
package com.tordetro.util.core;

public class StringUtils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
