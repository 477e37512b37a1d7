package com.tordetro.util.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;

/**
 * HTTPS (or plain HTTP) requests. Control-plane calls send the API key as header {@code x-api-key};
 * the workflow variants and the pre-signed download do not. A self-signed server certificate is
 * accepted unless the call asks for a CA-signed one and {@code https.cert.type} is {@code caSigned}.
 * The String forms give the response body whatever its status, and {@code "error"} when the request
 * fails.
 */
public class TLSHttpsRequestor {

	private static final CustomLogger logger = CustomLogger.getLogger(TLSHttpsRequestor.class);

	public static String executeGet(String url, Object[] paramNames, Object[] paramValues,
			TordeTroProperties props, boolean caSigned) {
		return controlPlane("GET", HttpRequestUtil.withQuery(url, paramNames, paramValues), null, props, caSigned,
				Map.of(), null);
	}

	public static String postJsonData(String url, String body, TordeTroProperties props) {
		return controlPlane("POST", url, body, props, true, Map.of(), null);
	}

	@SuppressWarnings("unchecked")
	public static String executePostScanSource(String url, String jobId, TordeTroProperties props) {
		JSONObject body = new JSONObject();
		body.put("job_id", jobId);
		return controlPlane("POST", url, body.toJSONString(), props, true, Map.of(), null);
	}

	/** The crawler's AWS keys go as headers {@code accessKey} and {@code secretKey}, beside the body. */
	public static String executePost(String url, String body, TordeTroProperties props, String accessKey,
			String secretKey, LogFormat logFormat) {
		Map<String, Object> keys = new LinkedHashMap<>();
		keys.put("accessKey", accessKey);
		keys.put("secretKey", secretKey);
		return controlPlane("POST", url, body, props, true, keys, logFormat);
	}

	/** Gives null on any failure, also for a non-2xx status or a URL that is not one (e.g. "null"). */
	public static String downloadWithPresignedUrl(String url, TordeTroProperties props) {
		try {
			HttpResponseData response = HttpRequestUtil.send("GET", url, null, null, acceptSelfSigned(props, true),
					0, 0);
			if (response.getStatusCode() / 100 == 2) {
				return response.getResponseBody();
			}
			logger.warn("Download from pre-signed URL failed with status", response.getStatusCode());
		} catch (Exception e) {
			logger.warn("Download from pre-signed URL failed:", e.toString());
		}
		return null;
	}

	public static HttpResponseData executeGetWorkflow(String url, String[] qpNames, String[] qpValues,
			Object[] headerNames, Object[] headerValues, TordeTroProperties props, long timeoutMs) throws IOException {
		int timeout = (int) Math.min(timeoutMs, Integer.MAX_VALUE);
		return HttpRequestUtil.send("GET", HttpRequestUtil.withQuery(url, qpNames, qpValues),
				headers(headerNames, headerValues), null, acceptSelfSigned(props, true), timeout, timeout);
	}

	public static HttpResponseData executePostWorkflow(String url, String body, Object[] headerNames,
			Object[] headerValues, TordeTroProperties props, long timeoutMs) throws IOException {
		int timeout = (int) Math.min(timeoutMs, Integer.MAX_VALUE);
		Map<String, Object> headers = new LinkedHashMap<>();
		headers.put("Content-Type", "application/json");
		headers.putAll(headers(headerNames, headerValues));
		return HttpRequestUtil.send("POST", url, headers, body.getBytes(StandardCharsets.UTF_8),
				acceptSelfSigned(props, true), timeout, timeout);
	}

	private static String controlPlane(String method, String url, String body, TordeTroProperties props,
			boolean caSigned, Map<String, Object> extraHeaders, LogFormat logFormat) {
		String prefix = logFormat != null ? logFormat.getFormattedLog() : "";
		Map<String, Object> headers = new LinkedHashMap<>();
		headers.put("x-api-key", props.getApiKey());
		if (body != null) {
			headers.put("Content-Type", "application/json");
		}
		headers.putAll(extraHeaders);
		try {
			HttpResponseData response = HttpRequestUtil.send(method, url, headers,
					body != null ? body.getBytes(StandardCharsets.UTF_8) : null, acceptSelfSigned(props, caSigned), 0, 0);
			if (response.getStatusCode() / 100 != 2) {
				logger.warn(prefix, method, url, "answered status", response.getStatusCode(), response.getResponseBody());
			}
			return response.getResponseBody();
		} catch (Exception e) {
			logger.error(prefix, method, url, "failed:", e);
			return "error";
		}
	}

	private static boolean acceptSelfSigned(TordeTroProperties props, boolean caSigned) {
		return !caSigned || !"caSigned".equalsIgnoreCase(props.getHttpsCertType());
	}

	private static Map<String, Object> headers(Object[] names, Object[] values) {
		Map<String, Object> headers = new LinkedHashMap<>();
		for (int i = 0; i < names.length; i++) {
			headers.put(String.valueOf(names[i]), values[i]);
		}
		return headers;
	}
}
