package com.tordetro.util.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Walks a path such as {@code a.b[2].c} (a leading {@code $.} is dropped) through Gson elements.
 * The element found is returned, or null when the path leads nowhere; a string's element prints
 * with its quotes.
 */
public class JsonExtractor {

	public static JsonElement findAttr(String json, String path) {
		return findAttr(JsonParser.parseString(json), path);
	}

	public static JsonElement findAttr(JsonElement element, String path) {
		String trimmedPath = path.trim();
		if (trimmedPath.startsWith("$.")) {
			trimmedPath = trimmedPath.substring(2);
		}
		JsonElement current = element;
		for (String segment : trimmedPath.split("\\.")) {
			int bracket = segment.indexOf('[');
			String name = bracket < 0 ? segment : segment.substring(0, bracket);
			if (!name.isEmpty()) {
				if (current == null || !current.isJsonObject() || !current.getAsJsonObject().has(name)) {
					return null;
				}
				current = current.getAsJsonObject().get(name);
			}
			while (bracket >= 0) {
				int close = segment.indexOf(']', bracket);
				int index = Integer.parseInt(segment.substring(bracket + 1, close).trim());
				if (current == null || !current.isJsonArray() || index < 0 || index >= current.getAsJsonArray().size()) {
					return null;
				}
				current = current.getAsJsonArray().get(index);
				bracket = segment.indexOf('[', close);
			}
		}
		return current;
	}
}
