package com.tordetro.util.json;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.google.gson.JsonElement;

public class JsonUtil {

	private boolean keyToLowercase = true;

	/**
	 * Whether updateJsonWithResult lower-cases the column labels (the default).
	 */
	public void setKeyToLowercase(boolean keyToLowercase) {
		this.keyToLowercase = keyToLowercase;
	}

	/**
	 * Reads the rows into queryResult's runJson = {results: [{column: value}], keysOrder: [columns],
	 * runResult: row count} and sets runStatus "0". At most maxResultToJsonLimit rows are read when
	 * queryResult carries it. Numbers and booleans stay JSON numbers and booleans; every other value
	 * (dates too) is its text. With convertResultToList, each row's JSON text is also added to
	 * resultList. isAnalyticsQuery changes nothing here.
	 */
	@SuppressWarnings("unchecked")
	public void updateJsonWithResult(JSONObject queryResult, ResultSet resultSet, boolean convertResultToList,
			ArrayList<String> resultList, boolean isAnalyticsQuery) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();
		JSONArray keysOrder = new JSONArray();
		for (int column = 1; column <= columnCount; column++) {
			String label = metaData.getColumnLabel(column);
			keysOrder.add(keyToLowercase ? label.toLowerCase() : label);
		}
		Object limitValue = queryResult.get("maxResultToJsonLimit");
		long maxRows = limitValue != null ? Long.parseLong(String.valueOf(limitValue)) : Long.MAX_VALUE;

		JSONArray results = new JSONArray();
		while (results.size() < maxRows && resultSet.next()) {
			JSONObject row = new JSONObject();
			for (int column = 1; column <= columnCount; column++) {
				Object value = resultSet.getObject(column);
				if (value != null && !(value instanceof Number) && !(value instanceof Boolean)) {
					value = resultSet.getString(column);
				}
				row.put(keysOrder.get(column - 1), value);
			}
			results.add(row);
			if (convertResultToList) {
				resultList.add(row.toJSONString());
			}
		}
		JSONObject runJson = new JSONObject();
		runJson.put("results", results);
		runJson.put("keysOrder", keysOrder);
		runJson.put("runResult", results.size());
		queryResult.put("runJson", runJson);
		queryResult.put("runStatus", "0");
	}

	/**
	 * Null when the text is not a JSON object.
	 */
	public JSONObject parseStringToJsonObject(String text) {
		try {
			return parseToJsonObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object parseToJson(String text) throws ParseException {
		return new JSONParser().parse(text);
	}

	/**
	 * Null when the text is JSON but not an object; a ParseException when it is not JSON.
	 */
	public static JSONObject parseToJsonObject(String text) throws ParseException {
		Object parsed = parseToJson(text);
		return parsed instanceof JSONObject jsonObject ? jsonObject : null;
	}

	/**
	 * Null when the text is JSON but not an array; a ParseException when it is not JSON.
	 */
	public static JSONArray parseToJsonArray(String text) throws ParseException {
		Object parsed = parseToJson(text);
		return parsed instanceof JSONArray jsonArray ? jsonArray : null;
	}

	/**
	 * The parsed value, or the text itself when it is not JSON.
	 */
	public static Object parseToJsonOrReturn(String text) {
		try {
			return parseToJson(text);
		} catch (Exception e) {
			return text;
		}
	}

	public static String mapToJsonString(Map<String, Object> map) {
		return JSONObject.toJSONString(map);
	}

	/**
	 * Null when the parent is null or the value is absent or not an object.
	 */
	public static JSONObject getSafeJsonObject(JSONObject parent, String key) {
		if (parent == null) {
			return null;
		}
		return parent.get(key) instanceof JSONObject jsonObject ? jsonObject : null;
	}

	/**
	 * An empty array when the parent is null or the value is absent or not an array.
	 */
	public static JSONArray getSafeJsonArray(JSONObject parent, String key) {
		if (parent != null && parent.get(key) instanceof JSONArray jsonArray) {
			return jsonArray;
		}
		return new JSONArray();
	}

	/**
	 * The value at a JsonExtractor path (such as {@code $.data.items[0].id}) as a json-simple value:
	 * JSONObject, JSONArray, String, Long, Double or Boolean; null when absent.
	 */
	public static Object extractValueAtJsonPath(Object data, String path) {
		JsonElement found = JsonExtractor.findAttr(JSONValue.toJSONString(data), path);
		if (found == null || found.isJsonNull()) {
			return null;
		}
		return JSONValue.parse(found.toString());
	}
}
