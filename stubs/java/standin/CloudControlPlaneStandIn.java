/*
 * Stand-in for the cloud control plane the gateway talks to: its REST API, its API Gateway
 * websocket (StandInSocketServer), the S3 pre-signed POST uploads and GETs, the step-function and
 * Glue callbacks, Lambda (forwarded to the python service stand-in), ECS task metadata and the
 * Azure AD token endpoint. Not part of the gateway: it only lets the gateway run and be tested on
 * one machine. Jobs, scan metadata and workflows come from a data folder of JSON files
 * (scan_jobs/, ready_jobs/); uploads are kept under a store folder.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudControlPlaneStandIn {

	private static final Pattern COMMAND_PATH = Pattern.compile("/gateway/commands/[^/]+/execute");
	private static final Pattern AZURE_TOKEN_PATH = Pattern.compile("/azure/([^/]+)/oauth2/v2\\.0/token");

	private final int httpPort;
	private final int wsPort;
	private final Path dataDir;
	private final Path storeDir;
	private final String pythonServiceUrl;
	private final String taskId = UUID.randomUUID().toString().replace("-", "");
	private final Set<String> startedScanJobs = ConcurrentHashMap.newKeySet();
	private final Set<String> executedJobs = ConcurrentHashMap.newKeySet();
	private final Set<String> crawlersAsked = ConcurrentHashMap.newKeySet();
	private final List<Object> returnControls = Collections.synchronizedList(new ArrayList<>());
	private final HttpClient client = HttpClient.newHttpClient();
	private HttpServer http;
	private ExecutorService httpThreads;
	private StandInSocketServer ws;

	/** Port 0 takes a free port. */
	public CloudControlPlaneStandIn(int httpPort, int wsPort, Path dataDir, Path storeDir, String pythonServiceUrl) {
		this.httpPort = httpPort;
		this.wsPort = wsPort;
		this.dataDir = dataDir;
		this.storeDir = storeDir;
		this.pythonServiceUrl = pythonServiceUrl;
	}

	public static void main(String[] args) throws Exception {
		CloudControlPlaneStandIn standIn = new CloudControlPlaneStandIn(
				args.length > 0 ? Integer.parseInt(args[0]) : 9090,
				args.length > 1 ? Integer.parseInt(args[1]) : 9091,
				Paths.get(args.length > 2 ? args[2] : "stubs/data"),
				Paths.get(args.length > 3 ? args[3] : "stubs/store"),
				args.length > 4 ? args[4] : "http://127.0.0.1:8000");
		standIn.start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("[stand-in] cloud control plane on http://127.0.0.1:" + standIn.getHttpPort()
				+ " and ws://127.0.0.1:" + standIn.getWsPort());
		new CountDownLatch(1).await();
	}

	public void start() throws Exception {
		ws = new StandInSocketServer(wsPort);
		ws.startAndWait();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		httpThreads = Executors.newCachedThreadPool();
		http.setExecutor(httpThreads);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			httpThreads.shutdownNow();
		}
		try {
			if (ws != null) {
				ws.stop(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getWsPort() {
		return ws.getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + getHttpPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean get = "GET".equals(method);
			Matcher azure = AZURE_TOKEN_PATH.matcher(path);
			if (get && path.equals("/gateway/scan-jobs")) {
				reply(ex, 200, scanJobIds());
			} else if (!get && path.equals("/gateway/scan-jobs/start")) {
				startScanJob(ex, parse(body));
			} else if (get && path.startsWith("/scan-metadata/")) {
				scanMetadata(ex, path.substring("/scan-metadata/".length()));
			} else if (!get && path.equals("/gateway/scan-jobs/return-control")) {
				returnControls.add(parseOrText(body));
				reply(ex, 200, "{\"status\":\"ok\"}");
			} else if (get && path.equals("/admin/return-control")) {
				reply(ex, 200, JSONArray.toJSONString(new ArrayList<>(returnControls)));
			} else if (!get && path.equals("/gateway/crawler-status")) {
				// The first query for a crawler name reports RUNNING and every later one READY,
				// whatever was started, whereas AWS Glue reports the crawler's actual state.
				String state = crawlersAsked.add(String.valueOf(parse(body).get("crawler-name"))) ? "RUNNING" : "READY";
				reply(ex, 200, "{\"body\":{\"State\":\"" + state + "\"}}");
			} else if (!get && path.equals("/gateway/workflow-state-url")) {
				workflowStateUrl(ex, parse(body));
			} else if (get && path.equals("/gateway/websocket-url")) {
				reply(ex, 200, "{\"websocket_connection_url\":\"ws://127.0.0.1:" + getWsPort() + "\"}");
			} else if (get && path.equals("/gateway/jobs/ready")) {
				reply(ex, 200, readyJobs().toJSONString());
			} else if (!get && path.equals("/gateway/jobs/execute")) {
				executeJob(ex, parse(body));
			} else if (!get && COMMAND_PATH.matcher(path).matches()) {
				forward(ex, ex.getRequestURI().getRawPath().substring("/gateway".length()), body);
			} else if (!get && path.equals("/lambda")) {
				forward(ex, "/code/execute", body);
			} else if (!get && path.equals("/s3")) {
				storeUpload(ex, body);
			} else if (get && path.startsWith("/s3/")) {
				// Any stored key is served with no signature or expiry in the URL and with no
				// Content-Type set, unlike an S3 pre-signed GET; a missing key gets a JSON error
				// where S3 answers with an XML NoSuchKey error.
				Path file = storeDir.resolve(path.substring("/s3/".length()));
				if (Files.isRegularFile(file)) {
					reply(ex, 200, Files.readAllBytes(file));
				} else {
					reply(ex, 404, "{\"error\":\"no such key\"}");
				}
			} else if (get && path.equals("/ecs/task")) {
				// Only TaskARN is returned, with a fixed account and cluster and a task id that is
				// random per run; the ECS task metadata endpoint also returns the cluster, family,
				// revision and container details.
				reply(ex, 200, "{\"TaskARN\":\"arn:aws:ecs:local:000000000000:task/local-cluster/" + taskId + "\"}");
			} else if (!get && azure.matches()) {
				azureToken(ex, azure.group(1), new String(body, StandardCharsets.UTF_8));
			} else if (!get && path.equals("/admin/send")) {
				reply(ex, 200, "{\"sent\":" + ws.sendToAll(new String(body, StandardCharsets.UTF_8)) + "}");
			} else if (get && path.equals("/admin/received")) {
				reply(ex, 200, ws.receivedMessages().toJSONString());
			} else if (get && path.equals("/admin/connections")) {
				reply(ex, 200, ws.connections().toJSONString());
			} else if (!get && path.equals("/admin/drop")) {
				reply(ex, 200, "{\"closed\":" + ws.dropAll() + "}");
			} else {
				reply(ex, 404, "{\"error\":\"no such path\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, error(String.valueOf(e)));
		}
	}

	/** "id1","id2" for the scan jobs not yet started; "" when none. */
	private String scanJobIds() throws IOException {
		List<String> ids = new ArrayList<>();
		for (Path file : list(dataDir.resolve("scan_jobs"))) {
			String name = file.getFileName().toString();
			String id = name.replaceAll("\\.json$", "");
			if (name.endsWith(".json") && !name.endsWith(".existing.json") && !startedScanJobs.contains(id)) {
				ids.add("\"" + id + "\"");
			}
		}
		return ids.isEmpty() ? "\"\"" : String.join(",", ids);
	}

	@SuppressWarnings("unchecked")
	private void startScanJob(HttpExchange ex, JSONObject posted) throws Exception {
		String jobId = String.valueOf(posted.get("job_id"));
		Path jobFile = dataDir.resolve("scan_jobs").resolve(jobId + ".json");
		if (!Files.isRegularFile(jobFile)) {
			reply(ex, 404, error("no scan job " + jobId));
			return;
		}
		startedScanJobs.add(jobId);
		JSONObject answer = new JSONObject();
		answer.put("scan_source_metadata_url", base() + "/scan-metadata/" + jobId);
		Path existing = jobFile.resolveSibling(jobId + ".existing.json");
		if (Files.isRegularFile(existing)) {
			String key = "existing-scans/" + jobId + ".json";
			Files.createDirectories(storeDir.resolve(key).getParent());
			Files.write(storeDir.resolve(key), Files.readAllBytes(existing));
			answer.put("existing_scan_metadata_url", base() + "/s3/" + key);
		}
		reply(ex, 200, answer.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private void scanMetadata(HttpExchange ex, String jobId) throws Exception {
		Path jobFile = dataDir.resolve("scan_jobs").resolve(jobId + ".json");
		if (!Files.isRegularFile(jobFile)) {
			reply(ex, 404, error("no scan job " + jobId));
			return;
		}
		JSONObject meta = parse(Files.readAllBytes(jobFile));
		Object executionId = meta.get("execution_id") != null ? meta.get("execution_id") : jobId;
		meta.put("execution_id", executionId);
		meta.put("s3_pre_signed_post_url", preSignedPost("scans/" + executionId + "/"));
		meta.put("task_token", UUID.randomUUID().toString());
		reply(ex, 200, meta.toJSONString());
	}

	/** {url, fields{key, policy}}: the key's ${filename} is replaced by the uploaded file's name. */
	@SuppressWarnings("unchecked")
	private JSONObject preSignedPost(String keyPrefix) {
		JSONArray startsWith = new JSONArray();
		startsWith.add("starts-with");
		startsWith.add("$key");
		startsWith.add(keyPrefix);
		JSONArray conditions = new JSONArray();
		conditions.add(startsWith);
		JSONObject policy = new JSONObject();
		policy.put("expiration", Instant.now().plusSeconds(3600).toString());
		policy.put("conditions", conditions);
		// The form carries only the key and an unsigned policy; an S3 pre-signed POST also carries
		// algorithm, credential, date and signature fields. Nothing in this stub checks the
		// policy's condition or its one-hour expiration.
		JSONObject fields = new JSONObject();
		fields.put("key", keyPrefix + "${filename}");
		fields.put("policy", Base64.getEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8)));
		JSONObject form = new JSONObject();
		form.put("url", base() + "/s3");
		form.put("fields", fields);
		return form;
	}

	private void workflowStateUrl(HttpExchange ex, JSONObject posted) throws Exception {
		String suffix = "/" + posted.get("execution_id") + "/workflow_state.json";
		String key = null;
		if (Files.isDirectory(storeDir)) {
			try (Stream<Path> files = Files.walk(storeDir)) {
				key = files.filter(Files::isRegularFile)
						.map(file -> storeDir.relativize(file).toString().replace('\\', '/'))
						.filter(relative -> ("/" + relative).endsWith(suffix))
						.findFirst().orElse(null);
			}
		}
		if (key == null) {
			reply(ex, 404, error("no stored workflow state for execution " + posted.get("execution_id")));
		} else {
			reply(ex, 200, "{\"url\":\"" + base() + "/s3/" + key + "\"}");
		}
	}

	@SuppressWarnings("unchecked")
	private JSONArray readyJobs() throws Exception {
		JSONArray jobs = new JSONArray();
		for (Path file : list(dataDir.resolve("ready_jobs"))) {
			String name = file.getFileName().toString();
			String jobId = name.replaceAll("\\.json$", "");
			if (!name.endsWith(".json") || executedJobs.contains(jobId)) {
				continue;
			}
			JSONObject job = parse(Files.readAllBytes(file));
			JSONObject listed = new JSONObject();
			listed.put("job_id", jobId);
			for (String key : List.of("job_category", "job_sub_category", "account_id", "workflow_id")) {
				listed.put(key, job.get(key));
			}
			jobs.add(listed);
		}
		return jobs;
	}

	@SuppressWarnings("unchecked")
	private void executeJob(HttpExchange ex, JSONObject posted) throws Exception {
		String jobId = String.valueOf(posted.get("job_id"));
		Path jobFile = dataDir.resolve("ready_jobs").resolve(jobId + ".json");
		if (!Files.isRegularFile(jobFile) || executedJobs.contains(jobId)) {
			reply(ex, 404, error("no ready job " + jobId));
			return;
		}
		JSONObject workflow = (JSONObject) parse(Files.readAllBytes(jobFile)).get("workflow");
		JSONObject dataStore = child(workflow, "workflow_data_store");
		JSONObject context = child(dataStore, "context");
		if (context.get("execution_id") == null) {
			context.put("execution_id", UUID.randomUUID().toString());
		}
		workflow.put("s3_pre_signed_url_info", preSignedPost("workflows/" + context.get("execution_id") + "/"));
		JSONObject message = new JSONObject();
		message.put("context", "execute-workflow");
		message.put("message", workflow);
		String connectionId = String.valueOf(posted.get("saws_websocket_connection_id"));
		if (!ws.sendTo(connectionId, message.toJSONString())) {
			reply(ex, 404, error("no open websocket with connection id " + connectionId));
			return;
		}
		executedJobs.add(jobId);
		reply(ex, 200, "{\"status\":\"ok\"}");
	}

	@SuppressWarnings("unchecked")
	private static JSONObject child(JSONObject parent, String key) {
		if (!(parent.get(key) instanceof JSONObject)) {
			parent.put(key, new JSONObject());
		}
		return (JSONObject) parent.get(key);
	}

	private void forward(HttpExchange ex, String pythonPath, byte[] body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(pythonServiceUrl + pythonPath))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body))
				.build();
		HttpResponse<byte[]> answer;
		try {
			answer = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			reply(ex, 502, error("python service not reachable: " + e));
			return;
		}
		reply(ex, answer.statusCode(), answer.body());
	}

	private void storeUpload(HttpExchange ex, byte[] body) throws IOException {
		Map<String, String> fields = new HashMap<>();
		MultipartForm.Part file = null;
		for (MultipartForm.Part part : MultipartForm.parse(body, ex.getRequestHeaders().getFirst("Content-Type"))) {
			if (part.filename != null) {
				file = part;
			} else {
				fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
			}
		}
		if (file == null || fields.get("key") == null) {
			reply(ex, 400, error("a key field and a file part are required"));
			return;
		}
		// Writes wherever the key points, without checking the starts-with condition, the
		// expiration or a signature as S3 does for a pre-signed POST.
		Path target = storeDir.resolve(fields.get("key").replace("${filename}", file.filename));
		Files.createDirectories(target.getParent());
		Files.write(target, file.data);
		ex.sendResponseHeaders(204, -1);
		ex.close();
	}

	@SuppressWarnings("unchecked")
	private void azureToken(HttpExchange ex, String tenant, String form) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		// Any client_id and client_secret are accepted, even empty ones, and grant_type is never
		// read, whereas Azure AD checks the credentials and requires grant_type.
		if (values.get("client_id") == null || values.get("client_secret") == null) {
			reply(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"client_id and client_secret are required\"}");
			return;
		}
		JSONObject claims = new JSONObject();
		claims.put("tid", tenant);
		claims.put("appid", values.get("client_id"));
		claims.put("scp", values.get("scope"));
		claims.put("iat", Instant.now().getEpochSecond());
		JSONObject token = new JSONObject();
		// The token is "standin." followed by the base64url of the claims, not a signed JWT as
		// Azure AD issues, and expires_in is always 3599.
		token.put("access_token", "standin." + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8)));
		token.put("token_type", "Bearer");
		token.put("expires_in", 3599);
		reply(ex, 200, token.toJSONString());
	}

	private static List<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(Files::isRegularFile).sorted().toList();
		}
	}

	private static JSONObject parse(byte[] body) throws Exception {
		return (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
	}

	private static Object parseOrText(byte[] body) {
		try {
			return parse(body);
		} catch (Exception notJson) {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private static String error(String message) {
		return "{\"error\":\"" + JSONObject.escape(message) + "\"}";
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
