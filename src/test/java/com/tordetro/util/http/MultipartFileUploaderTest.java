/*
 * Uploads one file through MultipartFileUploader using the pre-signed POST form that
 * CloudControlPlaneStandIn hands out when a scan job starts. It then reads the file back through
 * the /s3 path to check both the key and the content. The server runs on free ports over a JUnit
 * temp directory and is stopped in finally, even when an assertion fails.
 */
package com.tordetro.util.http;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tordetro.logger.LogFormat;

import standin.CloudControlPlaneStandIn;

class MultipartFileUploaderTest {

	private final HttpClient client = HttpClient.newHttpClient();

	@TempDir
	Path dir;

	@Test
	void uploadedFileIsReadBackFromTheStandInByItsKey() throws Exception {
		Files.createDirectories(dir.resolve("data/scan_jobs"));
		// The job's execution_id sets the key prefix, so the upload is expected under scans/exec1/
		// followed by the file name.
		Files.writeString(dir.resolve("data/scan_jobs/job1.json"), "{\"execution_id\":\"exec1\"}");
		CloudControlPlaneStandIn standIn = new CloudControlPlaneStandIn(0, 0, dir.resolve("data"),
				dir.resolve("store"), "http://127.0.0.1:1");
		standIn.start();
		try {
			String base = "http://127.0.0.1:" + standIn.getHttpPort();
			JSONObject urls = json(send(HttpRequest.newBuilder(URI.create(base + "/gateway/scan-jobs/start"))
					.POST(HttpRequest.BodyPublishers.ofString("{\"job_id\":\"job1\"}"))));
			JSONObject scanMeta = json(get((String) urls.get("scan_source_metadata_url")));
			// The é makes the round trip cover non-ASCII text, written as UTF-8 by
			// Files.writeString.
			Path file = Files.writeString(dir.resolve("catalog_output.json"), "{\"tables\":[\"public.t\u00e9\"]}");

			MultipartFileUploader.UploadResult result = MultipartFileUploader.uploadFileToS3WithDetails(
					file.toString(), (JSONObject) scanMeta.get("s3_pre_signed_post_url"), new LogFormat());

			assertThat(result.getKey()).isEqualTo("scans/exec1/catalog_output.json");
			assertThat(get(base + "/s3/" + result.getKey())).isEqualTo(Files.readString(file));
		} finally {
			standIn.stop();
		}
	}

	private String get(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)));
	}

	private String send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static JSONObject json(String text) throws Exception {
		return (JSONObject) new JSONParser().parse(text);
	}
}
