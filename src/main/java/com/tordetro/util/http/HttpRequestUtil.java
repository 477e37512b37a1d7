/*
 * Sends HTTP requests through HttpURLConnection and returns the status together with the body as
 * UTF-8 text. The public helpers each fix the method and body encoding: no body for GET, JSON with
 * a default Content-Type for POST, and URL-encoded pairs for forms. All of them go through send,
 * which other classes of this package also call directly; withQuery builds query strings for them.
 */
package com.tordetro.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.tordetro.model.HttpResponseData;

/**
 * Plain HTTP requests; error statuses keep their body. Also holds the request code the other
 * classes of this package share.
 */
public class HttpRequestUtil {

	/**
	 * Trusts any server certificate. On Java 17 the "TLS" context offers only TLS 1.3 and 1.2 (1.0
	 * and 1.1 are disabled in java.security), as does the default one used otherwise.
	 */
	private static final SSLSocketFactory SELF_SIGNED_FACTORY = selfSignedFactory();

	public static HttpResponseData sendGetRequest(String url, Map<String, Object> headers, int connectTimeoutMs,
			int readTimeoutMs) throws IOException {
		return send("GET", url, headers, null, false, connectTimeoutMs, readTimeoutMs);
	}

	public static HttpResponseData sendPostRequest(String url, String jsonBody, Map<String, Object> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		// Content-Type goes in first, so a caller's own Content-Type header replaces it.
		Map<String, Object> allHeaders = new LinkedHashMap<>();
		allHeaders.put("Content-Type", "application/json");
		if (headers != null) {
			allHeaders.putAll(headers);
		}
		// A null jsonBody throws NullPointerException here, before any connection is opened.
		return send("POST", url, allHeaders, jsonBody.getBytes(StandardCharsets.UTF_8), false, connectTimeoutMs,
				readTimeoutMs);
	}

	public static HttpResponseData sendFormPostRequest(String url, Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		// Joins the pairs in the map's own order; {a=1, b="x y"} gives "a=1&b=x+y", since
		// URLEncoder writes a space as '+'. A null value is sent as "null".
		form.forEach((name, value) -> body.append(body.length() > 0 ? "&" : "")
				.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
		// Both timeouts are 0, so a form post waits without limit.
		return send("POST", url, Map.of("Content-Type", "application/x-www-form-urlencoded"),
				body.toString().getBytes(StandardCharsets.UTF_8), false, 0, 0);
	}

	/**
	 * Sends one request; headers whose value is null are left out, a timeout of 0 waits without limit.
	 * The body is read whatever the status.
	 */
	static HttpResponseData send(String method, String url, Map<String, ?> headers, byte[] body,
			boolean acceptSelfSigned, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		// A URL string that URI.create cannot parse throws IllegalArgumentException, not
		// IOException.
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		try {
			if (acceptSelfSigned && connection instanceof HttpsURLConnection https) {
				https.setSSLSocketFactory(SELF_SIGNED_FACTORY);
				https.setHostnameVerifier((host, session) -> true);
			}
			// Method, timeouts and headers must be set before getOutputStream or getResponseCode
			// connects; after that HttpURLConnection rejects the changes.
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (headers != null) {
				headers.forEach((name, value) -> {
					if (value != null) {
						connection.setRequestProperty(name, String.valueOf(value));
					}
				});
			}
			// setDoOutput must come before getOutputStream; the stream is closed before the status
			// is read so the whole body is sent.
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			// A status of 400 or above is read from getErrorStream, so a 404 or 500 yields its
			// body instead of throwing; that stream can be null, which gives the empty-text
			// result.
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return new HttpResponseData(status, "");
			}
			try (in) {
				return new HttpResponseData(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// Runs whether the exchange succeeded or threw.
			connection.disconnect();
		}
	}

	/** Appends the names and values, URL-encoded, as query parameters. */
	static String withQuery(String url, Object[] names, Object[] values) {
		StringBuilder query = new StringBuilder(url);
		for (int i = 0; i < names.length; i++) {
			query.append(i == 0 ? (url.contains("?") ? "&" : "?") : "&")
					.append(URLEncoder.encode(String.valueOf(names[i]), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(values[i]), StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	private static SSLSocketFactory selfSignedFactory() {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
