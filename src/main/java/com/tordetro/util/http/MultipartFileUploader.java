/*
 * Posts a local file to S3 through a pre-signed POST and reports the stored key.
 * uploadFileToS3WithDetails reads the whole file into memory and builds the multipart body. It
 * sends the body through HttpRequestUtil.send with no timeouts and turns the outcome into an
 * UploadResult. uploadFileToS3 only logs when that result has no key.
 */
package com.tordetro.util.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;

/**
 * Uploads a file through an S3 pre-signed POST {@code {url, fields{key, policy, ...}}}: a
 * multipart/form-data request with every field, then the file part last.
 */
public class MultipartFileUploader {

	private static final CustomLogger logger = CustomLogger.getLogger(MultipartFileUploader.class);

	public static void uploadFileToS3(String filePath, JSONObject preSignedPost, LogFormat logFormat) {
		UploadResult result = uploadFileToS3WithDetails(filePath, preSignedPost, logFormat);
		// A null key is the only sign of failure; nothing is thrown to the caller.
		if (result.getKey() == null) {
			logger.error(logFormat.getFormattedLog(), "Upload of", filePath, "to S3 failed:", result.getErrorMessage());
		}
	}

	/**
	 * The key is the stored key ({@code ${filename}} in the form's key becomes the file name) on a
	 * 2xx answer; otherwise it is null and the error message says why.
	 */
	public static UploadResult uploadFileToS3WithDetails(String filePath, JSONObject preSignedPost,
			LogFormat logFormat) {
		try {
			Path file = Path.of(filePath);
			String fileName = file.getFileName().toString();
			// Without a fields entry the loop below throws, and the catch turns that into a failed
			// result.
			Map<?, ?> fields = (Map<?, ?>) preSignedPost.get("fields");
			// Each request gets a fresh random boundary, so the boundary text is unlikely to occur
			// inside the file.
			String boundary = "----" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<?, ?> field : fields.entrySet()) {
				write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
						+ "\"\r\n\r\n" + field.getValue() + "\r\n");
			}
			write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.write(Files.readAllBytes(file));
			// The leading CRLF ends the file part, and the trailing "--" marks the end of the
			// form.
			write(body, "\r\n--" + boundary + "--\r\n");

			HttpResponseData response = HttpRequestUtil.send("POST", String.valueOf(preSignedPost.get("url")),
					Map.of("Content-Type", "multipart/form-data; boundary=" + boundary), body.toByteArray(), false,
					0, 0);
			// Any 2xx counts as success, including S3's default 204 No Content.
			if (response.getStatusCode() / 100 == 2) {
				// With the key "uploads/${filename}" and the file a_input.json, the result key is
				// "uploads/a_input.json".
				return new UploadResult(String.valueOf(fields.get("key")).replace("${filename}", fileName), null);
			}
			return new UploadResult(null,
					"S3 upload failed with status " + response.getStatusCode() + ": " + response.getResponseBody());
		} catch (Exception e) {
			// Logged only at debug level here; the error text goes back to the caller inside the
			// result.
			logger.debug(logFormat.getFormattedLog(), "S3 upload of", filePath, "failed", e);
			return new UploadResult(null, "S3 upload failed: " + e);
		}
	}

	private static void write(ByteArrayOutputStream body, String text) {
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	public static class UploadResult {

		private final String key;
		private final String errorMessage;

		private UploadResult(String key, String errorMessage) {
			this.key = key;
			this.errorMessage = errorMessage;
		}

		public String getKey() {
			return key;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
