package com.tordetro.util.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONAware;

import com.tordetro.logger.CustomLogger;

public class FileUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(FileUtil.class);

	/**
	 * Writes the JSON text of a JSONObject or JSONArray, creating parent folders.
	 */
	public static void writeJsonToFile(String filePath, JSONAware json) {
		writeToFile(filePath, json.toJSONString());
	}

	/**
	 * Writes the text as UTF-8, creating parent folders. An I/O failure is thrown as an
	 * UncheckedIOException.
	 */
	public static void writeToFile(String filePath, String content) {
		try {
			Path path = Paths.get(filePath);
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.writeString(path, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to write " + filePath, e);
		}
	}

	/**
	 * A failure is logged, not thrown: callers delete in finally blocks.
	 */
	public static void deleteFileIfExists(String filePath) {
		try {
			Files.deleteIfExists(Paths.get(filePath));
		} catch (IOException e) {
			logger.warn("Failed to delete file", filePath, e);
		}
	}

	/**
	 * Keeps letters, digits, '.', '_' and '-' and drops every other character.
	 */
	public static String cleanFileNameForScan(String fileName) {
		return fileName.replaceAll("[^\\p{L}\\p{N}._-]", "");
	}
}
