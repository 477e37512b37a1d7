/*
 * Resolves placeholder strings against a running workflow. A value starting with "$$.context.",
 * "$$." or "$$$." names a path inside the workflow's data store, its outputs or the workflow
 * itself; that object is serialized to JSON and read with JsonExtractor. fetchDynamicParam
 * resolves a single value, resolveMap walks nested maps, and generateResponseByOutputMapping
 * builds a JSON response in which "[]" paths expand into one object per array element. Each lookup
 * serializes the target again, so results reflect its state at call time.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Workflow;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.ParseException;

public class DynamicParamExtractor {

	private static final CustomLogger logger = CustomLogger.getLogger(DynamicParamExtractor.class);
	private static final int DYNAMIC_PARAM_MAX_ATTEMPTS = 3;
	private static final long DYNAMIC_PARAM_RETRY_BACKOFF_MILLIS = 10L;
	/**
	 * Matches either a whole double-quoted string (with backslash escapes) or one of the three
	 * bare literals. A word like true inside "is true" is consumed by the string branch and never
	 * rewritten.
	 */
	private static final Pattern JSON_STRING_OR_LITERAL = Pattern.compile("\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"|null|true|false");

	/**
	 * Rewrites the JSON literals as Python ones, e.g. {"a":true,"b":null} becomes
	 * {"a":True,"b":None}; text inside strings stays. A value that is null or not JSON is returned
	 * as it is.
	 */
	public static String fetchPythonFriendlyDynamicParam(Workflow workflow, String mappingVal) {
		String dynamicParam = fetchDynamicParam(workflow, mappingVal);
		if (dynamicParam == null || JsonUtil.parseToJsonOrReturn(dynamicParam) instanceof String) {
			return dynamicParam;
		}
		return JSON_STRING_OR_LITERAL.matcher(dynamicParam).replaceAll(literal -> switch (literal.group()) {
			case "null" -> "None";
			case "true" -> "True";
			case "false" -> "False";
			// replaceAll reads $ and \ in a replacement as group references and escapes, so a
			// string such as "cost $1" must be quoted to come back unchanged.
			default -> Matcher.quoteReplacement(literal.group());
		});
	}

	/**
	 * Returns null for null inputs or an absent attribute, and returns the original untrimmed
	 * mappingVal when it has no recognised prefix. E.g. "$$.step1.body" reads "step1.body" from
	 * the outputs, and "$$.context.user" reads "context.user" from the data store.
	 */
	public static String fetchDynamicParam(Workflow workflow, String mappingVal) {
		if (workflow == null || mappingVal == null) {
			logger.error("Invalid null input provided.");
			return null;
		}

		String trimmedVal = mappingVal.trim();
		Object objToParse = determineTargetObject(workflow, trimmedVal);
		if (objToParse == null) {
			return mappingVal;
		}

		trimmedVal = trimPrefix(trimmedVal);
		return extractJsonAttribute(objToParse, trimmedVal);
	}

	// "$$.context." targets the data store, "$$." its outputs and "$$$." the workflow itself
	private static Object determineTargetObject(Workflow workflow, String mappingVal) {
		// This test must run first, because such values also start with "$$.". "$$$." never
		// matches "$$." since its third character is "$".
		if (mappingVal.startsWith("$$.context.")) {
			return workflow.getWorkflowDataStore();
		} else if (mappingVal.startsWith("$$.")) {
			return workflow.getWorkflowDataStore().getOutputs();
		} else if (mappingVal.startsWith("$$$.")) {
			return workflow;
		}
		return null;
	}

	private static String trimPrefix(String mappingVal) {
		if (mappingVal.startsWith("$$.")) {
			return mappingVal.substring(3);
		} else if (mappingVal.startsWith("$$$.")) {
			return mappingVal.substring(4);
		}
		return mappingVal;
	}

	/**
	 * Makes up to three attempts, 10 ms apart, when serializing or parsing throws
	 * ConcurrentModificationException, IllegalStateException or JsonSyntaxException; any other
	 * exception returns null at once. A missing attribute returns null without a retry, and a
	 * found one is stringified and passed through QuoteRemover.
	 */
	private static String extractJsonAttribute(Object objToParse, String attributePath) {
		Exception lastException = null;
		for (int attempt = 1; attempt <= DYNAMIC_PARAM_MAX_ATTEMPTS; attempt++) {
			try {
				String jsonString;
				// Holding the target's monitor keeps serialization from interleaving with code
				// that changes the object while synchronized on the same instance.
				synchronized (objToParse) {
					jsonString = JsonObjectMapperUtil.getJsonStringFromObject(objToParse);
				}
				JsonElement jsonElement = JsonParser.parseString(jsonString);
				Object fetchedAttr = JsonExtractor.findAttr(jsonElement, attributePath);
				if (fetchedAttr == null) {
					logger.info("Attribute", attributePath, "not found.");
					return null;
				}
				return QuoteRemover.removeQuotes(String.valueOf(fetchedAttr));
			} catch (ConcurrentModificationException | IllegalStateException | JsonSyntaxException e) {
				lastException = e;
				logger.warn("Transient failure while resolving dynamic parameter (attempt ", attempt, "/",
						DYNAMIC_PARAM_MAX_ATTEMPTS, "). Param: ", attributePath, " ExceptionType: ",
						e.getClass().getSimpleName(), " Error: ", e.getMessage());
				if (attempt < DYNAMIC_PARAM_MAX_ATTEMPTS) {
					try {
						Thread.sleep(DYNAMIC_PARAM_RETRY_BACKOFF_MILLIS);
					} catch (InterruptedException interruptedException) {
						// Restores the interrupt flag and gives up the remaining attempts, ending
						// in the final error log and a null result.
						Thread.currentThread().interrupt();
						break;
					}
				}
			} catch (Exception e) {
				logger.error("Error while fetching dynamic parameter from state machine. Param: " + attributePath
						+ " ExceptionType: " + e.getClass().getSimpleName(), e);
				return null;
			}
		}
		if (lastException != null) {
			logger.error("Failed to resolve dynamic parameter after retries. Param: ", attributePath,
					" ExceptionType: ", lastException.getClass().getSimpleName(), " Error: ", lastException.getMessage());
		}
		return null;
	}

	/**
	 * Builds a new map and leaves the input untouched; a null map or workflow gives an empty map.
	 * Lists and other non-string, non-map values are copied as they are, so placeholders inside
	 * lists stay unresolved.
	 */
	public static Map<String, Object> resolveMap(Map<String, Object> map, Workflow workflow) {
		Map<String, Object> updatedPayload = new HashMap<>();

		if (map == null || workflow == null) {
			return updatedPayload;
		}

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof String) {
				updatedPayload.put(key, processStringValue((String) value, workflow));
			} else if (value instanceof Map nestedMap) {
				updatedPayload.put(key, resolveMap(nestedMap, workflow));
			} else {
				updatedPayload.put(key, value);
			}
		}

		return updatedPayload;
	}

	private static Object processStringValue(String value, Workflow workflow) {
		try {
			if (!isDynamicParameter(value)) {
				return value;
			}
			String replacedValue = null;
			// Each "$$.execution_id" generates a fresh ID from the data store and reports it to
			// the UI log instead of being looked up as a path.
			if ("$$.execution_id".equals(value)) {
				replacedValue = workflow.getWorkflowDataStore().generateContextExecutionId();
				LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Execution ID: " + replacedValue);
			} else {
				replacedValue = fetchDynamicParam(workflow, value);
			}
			// An unresolved placeholder keeps its original text; a resolved value goes through
			// JsonUtil.parseToJsonOrReturn before it is stored.
			return replacedValue != null ? JsonUtil.parseToJsonOrReturn(replacedValue) : value;
		} catch (Exception e) {
			logger.error("Error while processing string value when resolving map. Error: " + e.getMessage(), e);
			return value;
		}
	}

	private static boolean isDynamicParameter(String value) {
		return value.startsWith("$$.") || value.startsWith("$$$.");
	}

	/**
	 * Returns a JSON array when any string value contains "[]", otherwise a JSON object. If every
	 * string value has "[]", the list length comes from the data; if only some do, one element is
	 * built with index iteration - 1. A null length skips the array branch and returns "{}". In
	 * the array branch, values that are neither strings nor maps are dropped.
	 */
	public static String generateResponseByOutputMapping(Map<String, Object> responseMapping, Workflow workflow,
			Integer previousArrayIndex, Integer iteration) throws ParseException {
		Map<String, Object> updatedPayload = new HashMap<>();
		boolean containsBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String)
				.anyMatch(s -> String.valueOf(s).contains("[]"));
		boolean containsMap = responseMapping.values().stream().anyMatch(obj -> obj instanceof Map);
		boolean allContainsBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String)
				.allMatch(s -> String.valueOf(s).contains("[]"));
		if (containsBrackets) {
			Integer arrayLength = 1;
			if (allContainsBrackets) {
				arrayLength = getArrayJsonLength(responseMapping, workflow, previousArrayIndex);
			}
			if (arrayLength != null) {
				List<Map<String, Object>> listOfMap = new ArrayList<>();
				for (int index = 0; index < arrayLength; index++) {
					updatedPayload = new HashMap<>();
					for (String key : responseMapping.keySet()) {
						if (responseMapping.get(key) instanceof String) {
							String attributePath = String.valueOf(responseMapping.get(key));
							if (attributePath.contains("[]")) {
								// Splitting on "[" fills the brackets in order: "$$.items[].name"
								// at index 2 becomes "$$.items[2].name", and "$$.a[].b[].c" with
								// previousArrayIndex 1 and index 0 becomes "$$.a[1].b[0].c".
								String[] splittedValue = attributePath.split("\\[");
								if (splittedValue.length > 2) {
									attributePath = splittedValue[0] + "[" + previousArrayIndex + splittedValue[1] + "["
											+ index + splittedValue[2];
								} else if (allContainsBrackets) {
									attributePath = splittedValue[0] + "[" + index + splittedValue[1];
								} else {
									attributePath = splittedValue[0] + "[" + (iteration - 1) + splittedValue[1];
								}
							}
							String resolvedValue = fetchDynamicParam(workflow, attributePath);
							updatedPayload.put(key, resolvedValue);
						} else if (responseMapping.get(key) instanceof Map) {
							Map<String, Object> nestedMap = (Map<String, Object>) responseMapping.get(key);
							// The current index becomes the nested call's previousArrayIndex, so a
							// two-bracket path inside it picks the outer element being built.
							String nestedResponse = generateResponseByOutputMapping(nestedMap, workflow, index,
									iteration);
							updatedPayload.put(key, JsonUtil.parseToJsonOrReturn(nestedResponse));
						}
					}
					listOfMap.add(updatedPayload);
				}
				return new Gson().toJson(listOfMap);
			}
		} else if (containsMap) {
			updatedPayload = resolveMap(responseMapping, workflow);
		} else {
			for (String key : responseMapping.keySet()) {
				String resolvedValue = fetchDynamicParam(workflow, String.valueOf(responseMapping.get(key)));
				updatedPayload.put(key, resolvedValue);
			}
		}
		return new Gson().toJson(updatedPayload);
	}

	/**
	 * Walks the path of one bracketed string chosen by findAny through the serialized target,
	 * skipping missing keys. The first array is entered at previousArrayIndex when that index is
	 * in range, and the size of a second array is returned. For example, "$$.orders[].items[].sku"
	 * returns 4 when orders[1].items has 4 elements. An empty first array returns 0, and any
	 * exception returns null.
	 */
	private static Integer getArrayJsonLength(Map<String, Object> responseMapping, Workflow workflow,
			Integer previousArrayIndex) {
		Optional<String> stringWithBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String)
				.map(String::valueOf).filter(s -> s.contains("[]")).findAny();
		int lastArraySize = 0;
		boolean doubleArray = false;
		if (stringWithBrackets.isPresent()) {
			String dynamicString = stringWithBrackets.get().trim();
			try {
				Object objToParse = determineTargetObject(workflow, dynamicString);
				dynamicString = trimPrefix(dynamicString);
				String[] keys = dynamicString.split("\\.");
				if (objToParse != null) {
					JsonElement jsonElement = JsonParser
							.parseString(JsonObjectMapperUtil.getJsonStringFromObject(objToParse));
					for (String key : keys) {
						if (key.contains("[]")) {
							String[] listKey = key.split("\\[");
							lastArraySize = 0;
							if (jsonElement.getAsJsonObject().has(listKey[0])) {
								jsonElement = jsonElement.getAsJsonObject().get(listKey[0]);
								if (jsonElement.isJsonArray()) {
									lastArraySize = jsonElement.getAsJsonArray().size();
									if (doubleArray || lastArraySize == 0) {
										return lastArraySize;
									} else {
										doubleArray = true;
									}
									if (previousArrayIndex < lastArraySize) {
										jsonElement = jsonElement.getAsJsonArray().get(previousArrayIndex);
									}
								}
							}
						} else if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has(key)) {
							jsonElement = jsonElement.getAsJsonObject().get(key);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error while fetching json array size from given by dynamic reponse param. Param: "
						+ dynamicString + " Error: " + e.getMessage(), e);
				return null;
			}
		}
		return lastArraySize;
	}

}
