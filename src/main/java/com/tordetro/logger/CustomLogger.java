/*
 * Wraps an SLF4J logger so that callers pass loose pieces that are joined into one line,
 * optionally with {} placeholders. Each level method checks that its level is on, takes the first
 * Throwable among the arguments as the logged exception and builds the text with format. The
 * gateway-metadata methods bypass format and log a JSON object built from the source id, the
 * connector id and optional properties.
 */
package com.tordetro.logger;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps SLF4J. A call's parts are joined with spaces ({@code info("Attribute", path, "not found.")});
 * from the first part holding {@code {}} on, the following arguments fill the placeholders. So a
 * {@link LogFormat} prefix may come first. A {@link Throwable} argument is logged as the exception.
 */
public class CustomLogger {

	public final Logger logger;

	private CustomLogger(Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	public static CustomLogger getLogger(Class<?> clazz) {
		return new CustomLogger(clazz);
	}

	public void info(String message, Object... args) {
		// Checking the level first means no text is built when the level is off.
		if (logger.isInfoEnabled()) {
			Throwable thrown = findThrowable(args);
			logger.info(format(message, args), thrown);
		}
	}

	public void warn(String message, Object... args) {
		if (logger.isWarnEnabled()) {
			Throwable thrown = findThrowable(args);
			logger.warn(format(message, args), thrown);
		}
	}

	public void error(String message, Object... args) {
		if (logger.isErrorEnabled()) {
			Throwable thrown = findThrowable(args);
			logger.error(format(message, args), thrown);
		}
	}

	public void debug(String message, Object... args) {
		if (logger.isDebugEnabled()) {
			Throwable thrown = findThrowable(args);
			logger.debug(format(message, args), thrown);
		}
	}

	public void infoWithGatewayMetadata(String event, String sourceId, String sawsConnectorId, JSONObject metadata) {
		logger.info("{} {}", event, gatewayMetadata(sourceId, sawsConnectorId, metadata).toJSONString());
	}

	public void errorWithGatewayMetadata(String event, String sourceId, String sawsConnectorId, JSONObject extra,
			String message) {
		logger.error("{} {} {}", event, gatewayMetadata(sourceId, sawsConnectorId, extra).toJSONString(), message);
	}

	@SuppressWarnings("unchecked")
	private JSONObject gatewayMetadata(String sourceId, String sawsConnectorId, JSONObject properties) {
		JSONObject metadata = new JSONObject();
		metadata.put("source_id", sourceId);
		metadata.put("saws_connector_id", sawsConnectorId);
		if (properties != null) {
			metadata.put("properties", properties);
		}
		return metadata;
	}

	private static Throwable findThrowable(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof Throwable throwable) {
				return throwable;
			}
		}
		return null;
	}

	static String format(String message, Object[] args) {
		List<Object> parts = new ArrayList<>();
		parts.add(message);
		for (Object arg : args) {
			if (!(arg instanceof Throwable)) {
				parts.add(arg);
			}
		}
		StringBuilder text = new StringBuilder();
		int index = 0;
		for (; index < parts.size(); index++) {
			String part = String.valueOf(parts.get(index));
			append(text, part);
			// Parts up to and including the first one that holds {} are joined with spaces; index
			// then moves past that template, so the parts after it fill its placeholders.
			if (part.contains("{}")) {
				index++;
				break;
			}
		}
		int placeholder = 0;
		while (index < parts.size() && (placeholder = text.indexOf("{}", placeholder)) >= 0) {
			String value = String.valueOf(parts.get(index++));
			text.replace(placeholder, placeholder + 2, value);
			// The search resumes after the inserted value, so a value that itself contains {} is
			// not filled in turn. For example, "Execution {} reached {}:" with e1, scan and x
			// gives "Execution e1 reached scan: x". With too few values, the remaining {} stay in
			// the text.
			placeholder += value.length();
		}
		for (; index < parts.size(); index++) {
			append(text, String.valueOf(parts.get(index)));
		}
		return text.toString();
	}

	private static void append(StringBuilder text, String part) {
		// Empty parts add no space, so an unset LogFormat prefix leaves no leading blank.
		if (part.isEmpty()) {
			return;
		}
		if (text.length() > 0) {
			text.append(' ');
		}
		text.append(part);
	}
}
