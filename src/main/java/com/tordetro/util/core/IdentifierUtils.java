package com.tordetro.util.core;

import java.util.UUID;

public class IdentifierUtils {

	/**
	 * Every character other than a letter, digit, '.', '_' or '-' becomes '_'; a null or blank
	 * value gives the fallback.
	 */
	public static String sanitizeForFileNamePart(String value, String fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		return value.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}
}
