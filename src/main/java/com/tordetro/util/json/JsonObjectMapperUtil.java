package com.tordetro.util.json;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts between json-simple objects and Java beans with one Jackson ObjectMapper that ignores
 * unknown properties. Failures are unchecked.
 */
public class JsonObjectMapperUtil {

	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Read through the JSON text, so untyped numbers become Integer where they fit (callers cast
	 * map values to Integer). Null gives null; a value that does not fit the class throws an
	 * IllegalArgumentException.
	 */
	public static <T> T getObjectFromJsonObject(JSONObject jsonObject, Class<T> clazz) {
		if (jsonObject == null) {
			return null;
		}
		try {
			return objectMapper.readValue(jsonObject.toJSONString(), clazz);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Nested objects and arrays come back as JSONObject and JSONArray. Null gives null.
	 */
	public static JSONObject getJsonObjectFromObject(Object object) {
		return (JSONObject) JSONValue.parse(getJsonStringFromObject(object));
	}

	/**
	 * A serialisation failure is thrown as an IllegalStateException, so a concurrent change of the
	 * object while it is written (which Jackson wraps) counts among DynamicParamExtractor's
	 * transient failures.
	 */
	public static String getJsonStringFromObject(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
