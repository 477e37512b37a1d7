/*
 * Runs one command received as a JSON payload and sends the outcome back over the websocket. API
 * or REST commands go to a Python HTTP service, and JDBC commands run as a query through
 * QueryExecutor. executeCommand drives a fixed pipeline: buildPayloadContext unwraps and validates
 * the payload, executeCommandByType fills an ExecutionResult, buildResponseMessage shapes it, and
 * dispatchResponse wraps it in an envelope, applies size limits and sends it. A result whose text
 * exceeds the character limit is written to a temp JSON file and uploaded to S3 through a
 * pre-signed POST, leaving an s3_ref in its place; a failed upload marks the response failed. The
 * helpers at the end coerce loosely typed values (maps, strings, numbers) into the shapes the
 * pipeline reads.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.core.IdentifierUtils;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose instance fields are the injected beans, the factory and the HTTP client,
 * each set once; per-call state lives in local PayloadContext and ExecutionResult objects.
 */
@Service
public class ExecuteCommandService {

    private static final CustomLogger logger = CustomLogger.getLogger(ExecuteCommandService.class);

    /**
     * Fallback used by both resolveSqlTimeoutSeconds and buildQueryExecutorConnectionConfig when
     * no positive timeout is supplied.
     */
    private static final int DEFAULT_SQL_TIMEOUT_SECONDS = 120;
    /**
     * Limit on the UTF-8 byte size of the whole serialized envelope, checked by
     * isWebsocketMessageTooLarge.
     */
    private static final int WEBSOCKET_BYTES_MAX_LIMIT = 25000;
    /**
     * Limit on the character length of String.valueOf(result) that triggers S3 offload; it counts
     * characters, not bytes, so a result under it can still yield an envelope over the byte limit.
     */
    private static final int RESULT_CHAR_MAX_LIMIT = 20000;
    /**
     * Used as the error message only when the failure reason is null or empty.
     */
    private static final String OVERSIZED_PAYLOAD_S3_OFFLOAD_ERROR =
            "Unable to deliver full result: oversized payload could not be uploaded to S3.";

    /**
     * Per-request timeout for the local loopback call only; the cloud route goes through
     * TLSHttpsRequestor and does not use it.
     */
    private static final Duration PYTHON_SERVICE_TIMEOUT = Duration.ofSeconds(120);
    /**
     * The placeholder receives the URL-encoded command id, so command id "a b" gives
     * "/commands/a+b/execute".
     */
    private static final String PYTHON_COMMAND_ENDPOINT_TEMPLATE = "/commands/%s/execute";

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private PollingUrls pollingUrls;
    
    @Autowired
    private DataSourceConnectionService dataSourceConnectionService;
    
    /**
     * Built in init instead of injected, so it stays null until the post-construct step has run.
     */
    private DataSourceFactory dataSourceFactory;
    
    @PostConstruct
    private void init() {
        this.dataSourceFactory = new DataSourceFactory();
    }
    
    /**
     * One client is reused for every local Python call; it has builder defaults, and each request
     * sets its own timeout.
     */
    private final HttpClient pythonCommandHttpClient = HttpClient.newBuilder().build();

    /**
     * Returns the envelope exactly as sent, including any offload or truncation. A missing command
     * or command_id throws IllegalArgumentException here, before anything executes or is sent.
     */
    public JSONObject executeCommand(JSONObject rawPayload, LogFormat logFormat) {
        PayloadContext context = buildPayloadContext(rawPayload);
        ExecutionResult executionResult = executeCommandByType(context.requestType, context.message);
        JSONObject responseMessage = buildResponseMessage(
                context.operation,
                context.executionId,
                context.commandId,
                context.requestType,
                context.metadata,
                executionResult
        );

        // Both the unwrapped message and the raw payload are passed so the pre-signed upload URL
        // can be found at either nesting level.
        return dispatchResponse(responseMessage, context.message, rawPayload, logFormat);
    }

    /**
     * Order matters: resolveCommandId can throw, so validation failures surface before any
     * execution. Missing metadata becomes an empty object.
     */
    private PayloadContext buildPayloadContext(JSONObject rawPayload) {
        JSONObject payload = unwrapPayload(rawPayload);
        PayloadContext context = new PayloadContext();
        context.message = payload;
        context.operation = safeString(payload.get("operation"));
        context.executionId = safeString(payload.get("execution_id"));
        context.commandId = resolveCommandId(payload);
        // resolveRequestType maps a REST connector_type to API, and normalization maps an explicit
        // "rest" the same way and uppercases the rest, so type "jdbc" becomes "JDBC".
        context.requestType = normalizeRequestType(resolveRequestType(payload));
        context.metadata = defaultIfNull(asJsonObject(payload.get("metadata")));
        return context;
    }

    /**
     * A "message" field that converts to a JSON object replaces the outer payload. A null input
     * yields an empty object, which resolveCommandId then rejects.
     */
    private JSONObject unwrapPayload(JSONObject rawPayload) {
        JSONObject payload = asJsonObject(rawPayload);
        if (payload == null) {
            return new JSONObject();
        }

        // asJsonObject also accepts plain Map values by converting them, so a nested message given
        // as a Map is unwrapped too.
        JSONObject nestedMessage = asJsonObject(payload.get("message"));
        if (nestedMessage != null) {
            return nestedMessage;
        }

        return payload;
    }

    /**
     * Normalizes again so the method gives the same answer whether it receives a raw or an already
     * normalized type.
     */
    private ExecutionResult executeCommandByType(String requestType, JSONObject payload) {
        String normalizedType = normalizeRequestType(requestType);
        if ("API".equalsIgnoreCase(normalizedType)) {
            return executeApiRequest(payload);
        }

        if ("JDBC".equalsIgnoreCase(normalizedType)) {
            return executeSqlRequest(payload);
        }

        // Unknown or empty types run nothing and report 400; an empty type yields the message
        // "Unsupported request type: " with nothing after it.
        ExecutionResult unsupported = new ExecutionResult();
        unsupported.success = false;
        unsupported.statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        unsupported.errorMessage = "Unsupported request type: " + normalizedType;
        unsupported.resultPayload = new JSONObject();
        return unsupported;
    }

    /**
     * A non-empty "type" wins. Otherwise connection.connector_type decides: REST maps to API, and
     * any other value, including null, is returned unchanged.
     */
    private String resolveRequestType(JSONObject payload) {
        String explicitType = safeString(payload.get("type"));
        if (explicitType != null && !explicitType.isEmpty()) {
            return explicitType;
        }

        JSONObject connection = defaultIfNull(asJsonObject(payload.get("connection")));
        String connectorType = safeString(connection.get("connector_type"));
        if ("REST".equalsIgnoreCase(connectorType)) {
            return "API";
        }

        return connectorType;
    }

    /**
     * Requires a non-empty command object and a non-empty root command_id, then prefers
     * command.config_id. Example: command_id "c1" with config_id "cfg9" returns "cfg9", and with
     * no config_id returns "c1".
     */
    private String resolveCommandId(JSONObject payload) {
        JSONObject command = defaultIfNull(asJsonObject(payload.get("command")));
        // A missing or non-object command has already become an empty object here, so it is
        // rejected by the emptiness test.
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("command payload is required");
        }

        String rootCommandId = safeString(payload.get("command_id"));
        if (rootCommandId == null || rootCommandId.isEmpty()) {
            throw new IllegalArgumentException("command_id is required at the root level");
        }

        String commandConfigId = safeString(command.get("config_id"));
        if (commandConfigId != null && !commandConfigId.isEmpty()) {
            return commandConfigId;
        }

        return rootCommandId;
    }

    /**
     * Maps null or empty to "", so callers never receive null from this method.
     */
    private String normalizeRequestType(String requestType) {
        if (requestType == null || requestType.isEmpty()) {
            return "";
        }

        if ("REST".equalsIgnoreCase(requestType)) {
            return "API";
        }

        return requestType.toUpperCase();
    }

    /**
     * s3_upload starts empty and is filled only by a successful offload. An error block is added
     * only on failure, and execution_id and command_id are stored as given, possibly null.
     */
    private JSONObject buildResponseMessage(String operation, String executionId, String commandId,
            String requestType, JSONObject metadata, ExecutionResult executionResult) {
        JSONObject responseMessage = new JSONObject();
        responseMessage.put("operation", operation != null ? operation : "");
        responseMessage.put("execution_id", executionId);
        responseMessage.put("command_id", commandId);
        responseMessage.put("type", requestType != null ? requestType : "");
        responseMessage.put("status_code", executionResult.statusCode);
        responseMessage.put("status", executionResult.success ? "success" : "failed");

        JSONObject output = new JSONObject();
        // normalizeResultPayload guarantees result is a JSON object or array, which the offload
        // and truncation steps depend on.
        output.put("result", normalizeResultPayload(executionResult.resultPayload));
        output.put("s3_upload", new JSONObject());

        JSONObject meta = new JSONObject();
        meta.put("execution_time_ms", executionResult.executionTimeMs);
        // rowsAffected stays null on the API path, so this key appears only for JDBC results,
        // including 0 on a JDBC failure.
        if (executionResult.rowsAffected != null) {
            meta.put("rows_affected", executionResult.rowsAffected);
        }
        // Header map defaults to empty, so the key appears only when the Python service returned
        // headers.
        if (executionResult.responseHeaders != null && !executionResult.responseHeaders.isEmpty()) {
            meta.put("response_headers", executionResult.responseHeaders);
        }

        output.put("meta", meta);
        responseMessage.put("output", output);

        if (!executionResult.success) {
            JSONObject error = new JSONObject();
            error.put("message", executionResult.errorMessage);
            error.put("details", executionResult.errorDetails != null ? executionResult.errorDetails : new JSONObject());
            responseMessage.put("error", error);
        }

        responseMessage.put("metadata", metadata != null ? metadata : new JSONObject());
        return responseMessage;
    }

    /**
     * Each command produces one response, so it is always flagged as the last message. Size
     * handling runs before sending so the sent and returned envelope is the final one.
     */
    private JSONObject dispatchResponse(JSONObject responseMessage, JSONObject sourcePayload,
            JSONObject rawPayload, LogFormat logFormat) {
        responseMessage.put("is_last_msg", true);

        JSONObject websocketEnvelope = new JSONObject();
        websocketEnvelope.put("context", "execute-command");
        websocketEnvelope.put("source", "tordetroConnector");
        websocketEnvelope.put("message", responseMessage);

        handleOversizedResultPayload(websocketEnvelope, sourcePayload, rawPayload, logFormat);
        // Second check catches envelopes that passed the character test but are still too large in
        // bytes, for example because of large metadata, error details or multi-byte characters.
        if (isWebsocketMessageTooLarge(websocketEnvelope)) {
            // getResultCharLength(null) returns 0, so on this path meta.result_char_length is
            // recorded as 0.
            truncateResultPayloadToSafeLimit(websocketEnvelope, getResultCharLength(null));
        }

        logger.info("Sending execute command response for execution_id: {}", responseMessage.get("execution_id"));
        // The same envelope object is sent and returned.
        ConnectionManager.sendWebsocketMessageWithRetry(websocketEnvelope);
        return websocketEnvelope;
    }

    /**
     * Offload starts only when the result text exceeds the limit: 20000 characters stays inline,
     * 20001 is offloaded.
     */
    private void handleOversizedResultPayload(JSONObject websocketEnvelope, JSONObject sourcePayload, 
            JSONObject rawPayload, LogFormat logFormat) {
        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        Object resultPayload = output.get("result");

        int resultCharLength = getResultCharLength(resultPayload);
        if (resultCharLength <= RESULT_CHAR_MAX_LIMIT) {
            return;
        }

        logger.info("execute-command result payload exceeded character limit. result_char_length={}, limit={}",
                resultCharLength, RESULT_CHAR_MAX_LIMIT);

        // A null return means the upload succeeded; any other value is the failure reason.
        String offloadError = handleOversizedWebsocketPayload(websocketEnvelope, sourcePayload, rawPayload, logFormat);
        if (offloadError != null) {
            // On failure the result is nulled, so the envelope normally shrinks below the byte
            // limit without a further check.
            applyOversizedPayloadUploadFailure(websocketEnvelope, offloadError, resultCharLength);
            return;
        }

        // Even after a successful offload the envelope can stay too large; the result is then
        // replaced by a notice that mentions the offload.
        if (isWebsocketMessageTooLarge(websocketEnvelope)) {
            truncateResultPayloadToSafeLimit(websocketEnvelope, resultCharLength);
        }
    }

    /**
     * Reports failure as a string instead of throwing; errors from writing or uploading are caught
     * and turned into the returned reason.
     */
    private String handleOversizedWebsocketPayload(JSONObject websocketEnvelope, JSONObject sourcePayload,
            JSONObject rawPayload, LogFormat logFormat) {
        // Missing or empty upload details end the offload before any file is written.
        JSONObject preSignedPostUrl = resolvePreSignedPostUrl(sourcePayload, rawPayload);
        if (preSignedPostUrl == null || preSignedPostUrl.isEmpty()) {
            logger.warn("Websocket message exceeded {} bytes, but s3_pre_signed_post_url is missing.",
                    WEBSOCKET_BYTES_MAX_LIMIT);
            return "s3_pre_signed_post_url is missing";
        }

        String uploadUrl = safeString(preSignedPostUrl.get("url"));
        if (uploadUrl == null || uploadUrl.isBlank()) {
            logger.warn("Websocket message exceeded {} bytes, but s3_pre_signed_post_url.url is missing.",
                    WEBSOCKET_BYTES_MAX_LIMIT);
            return "s3_pre_signed_post_url.url is missing";
        }

        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        Object resultPayload = output.get("result");
        String executionId = safeString(responseMessage.get("execution_id"));
        String commandId = safeString(responseMessage.get("command_id"));
        
        // The name combines execution id, command id and IdentifierUtils.getUniqueId() into a
        // .json file under the JVM temp directory.
        String fileName = "execute-command-"
                + IdentifierUtils.sanitizeForFileNamePart(
                        executionId, String.valueOf(System.currentTimeMillis())
                ) + "-"
                + IdentifierUtils.sanitizeForFileNamePart(
                        commandId, "cmd"
                ) + "-"
                + IdentifierUtils.getUniqueId() + ".json";
        String tempFilePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;

        try {
            writeResultPayloadToFile(tempFilePath, resultPayload);
            // A null logFormat is replaced by a new LogFormat before the upload call.
            MultipartFileUploader.UploadResult uploadResult = MultipartFileUploader.uploadFileToS3WithDetails(
                    tempFilePath, preSignedPostUrl, logFormat != null ? logFormat : new LogFormat());
            // Success is judged only by a non-empty returned key. A missing key becomes an
            // exception so it shares the catch path, carrying the uploader's message when there is
            // one.
            if (StringUtils.isNullOrEmpty(uploadResult.getKey())) {
                throw new IllegalStateException(
                        StringUtils.isNullOrEmpty(uploadResult.getErrorMessage())
                                ? "Failed to upload execute-command output to S3"
                                : uploadResult.getErrorMessage()
                );
            }

            // The s3_ref record tells the receiver where to fetch the full result; the bucket
            // comes from resolveBucket.
            JSONObject s3Upload = new JSONObject();
            s3Upload.put("_type", "s3_ref");
            s3Upload.put("bucket", resolveBucket(preSignedPostUrl));
            s3Upload.put("key", uploadResult.getKey());
            s3Upload.put("content_type", "application/json");
            // Result is set to null rather than removed, so the JSON carries "result": null. This
            // is what shrinks the envelope.
            output.put("result", null);
            output.put("s3_upload", s3Upload);
            // Re-putting message and output makes the changes reach the envelope even when
            // asJsonObject returned a converted copy.
            responseMessage.put("output", output);
            websocketEnvelope.put("message", responseMessage);
            return null;
        } catch (Exception ex) {
            logger.error("Failed to offload oversized websocket payload to S3", ex);
            return ex.getMessage() != null ? ex.getMessage() : "S3 upload failed";
        } finally {
            // Temp file is removed on both success and failure.
            FileUtil.deleteFileIfExists(tempFilePath);
        }
    }

    /**
     * Turns the whole response into a 500 failure whatever the command's own status was, replaces
     * any existing error block, and records the reason in meta and in error.details.
     */
    private void applyOversizedPayloadUploadFailure(JSONObject websocketEnvelope, String reason, int originalResultCharLength) {
        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));

        responseMessage.put("status", "failed");
        responseMessage.put("status_code", HttpURLConnection.HTTP_INTERNAL_ERROR);
        output.put("result", null);
        output.put("s3_upload", new JSONObject());

        meta.put("s3_upload_failed", true);
        meta.put("s3_upload_error", reason != null ? reason : "S3 upload failed");
        // Length is recorded only when positive; on the offload path it is always above the
        // character limit.
        if (originalResultCharLength > 0) {
            meta.put("result_char_length", originalResultCharLength);
        }
        output.put("meta", meta);
        responseMessage.put("output", output);

        JSONObject error = new JSONObject();
        // An empty or null reason falls back to the generic offload error text.
        error.put("message", !StringUtils.isNullOrEmpty(reason) ? reason : OVERSIZED_PAYLOAD_S3_OFFLOAD_ERROR);
        JSONObject details = new JSONObject();
        details.put("reason", reason != null ? reason : "S3 upload failed");
        details.put("websocket_limit_bytes", WEBSOCKET_BYTES_MAX_LIMIT);
        if (originalResultCharLength > 0) {
            details.put("result_char_length", originalResultCharLength);
        }
        error.put("details", details);
        responseMessage.put("error", error);

        websocketEnvelope.put("message", responseMessage);
    }

    /**
     * Replaces the result with a short notice object and sets meta.result_truncated. The caller
     * passes the original length so the receiver can see how much was dropped.
     */
    private void truncateResultPayloadToSafeLimit(JSONObject websocketEnvelope, int originalResultCharLength) {
        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));

        // A non-empty s3_upload means the offload succeeded, so the notice says so instead of
        // reporting the offload as unavailable.
        String truncatedNotice = output.get("s3_upload") instanceof JSONObject s3Upload && !s3Upload.isEmpty()
                ? "Result offloaded to S3; the websocket frame size limit was still exceeded."
                : "Result truncated because websocket frame size limit was exceeded and S3 offload was unavailable.";
        JSONObject truncatedResult = new JSONObject();
        truncatedResult.put("message", truncatedNotice);
        output.put("result", truncatedResult);

        meta.put("result_truncated", true);
        meta.put("result_char_length", originalResultCharLength);
        output.put("meta", meta);
        responseMessage.put("output", output);
        websocketEnvelope.put("message", responseMessage);
    }

    /**
     * Measures serialized UTF-8 bytes, so "é" counts as two bytes against the limit.
     */
    private boolean isWebsocketMessageTooLarge(JSONObject websocketEnvelope) {
        if (websocketEnvelope == null) {
            return false;
        }
        return websocketEnvelope.toJSONString().getBytes(StandardCharsets.UTF_8).length > WEBSOCKET_BYTES_MAX_LIMIT;
    }

    /**
     * Lookup order: unwrapped message s3_pre_signed_post_url, then pre_signed_post_url, then the
     * same two keys at the raw root, then inside raw.message. Empty objects count as missing, and
     * null means none was found.
     */
    private JSONObject resolvePreSignedPostUrl(JSONObject sourcePayload, JSONObject rawPayload) {
        JSONObject preSigned = asJsonObject(sourcePayload != null ? sourcePayload.get("s3_pre_signed_post_url") : null);
        if (preSigned == null || preSigned.isEmpty()) {
            preSigned = asJsonObject(sourcePayload != null ? sourcePayload.get("pre_signed_post_url") : null);
        }

        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            preSigned = asJsonObject(rawPayload.get("s3_pre_signed_post_url"));
        }

        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            preSigned = asJsonObject(rawPayload.get("pre_signed_post_url"));
        }

        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            JSONObject nestedMessage = asJsonObject(rawPayload.get("message"));
            if (nestedMessage != null) {
                preSigned = asJsonObject(nestedMessage.get("s3_pre_signed_post_url"));
                if (preSigned == null || preSigned.isEmpty()) {
                    preSigned = asJsonObject(nestedMessage.get("pre_signed_post_url"));
                }
            }
        }

        return preSigned;
    }

    /**
     * json-simple objects and arrays stringify as their JSON text, so this is the length of the
     * serialized result; null counts as 0.
     */
    private int getResultCharLength(Object resultPayload) {
        if (resultPayload == null) {
            return 0;
        }
        return String.valueOf(resultPayload).length();
    }

    /**
     * Arrays and objects are written as JSON; any other value is wrapped as {"value": text}, or
     * {"value": null} for null.
     */
    private void writeResultPayloadToFile(String tempFilePath, Object resultPayload) {
        if (resultPayload instanceof JSONArray jsonArray) {
            FileUtil.writeJsonToFile(tempFilePath, jsonArray);
            return;
        }

        if (resultPayload instanceof JSONObject jsonObject) {
            FileUtil.writeJsonToFile(tempFilePath, jsonObject);
            return;
        }

        JSONObject wrappedPayload = new JSONObject();
        wrappedPayload.put("value", resultPayload != null ? String.valueOf(resultPayload) : null);
        FileUtil.writeJsonToFile(tempFilePath, wrappedPayload);
    }

    /**
     * Prefers fields.bucket. Otherwise takes the first label of the URL host, so host "alpha.beta"
     * gives "alpha". A host without a dot, a null host or a malformed URL gives "".
     */
    private String resolveBucket(JSONObject preSignedPostUrl) {
        if (preSignedPostUrl == null) {
            return "";
        }
        JSONObject fields = asJsonObject(preSignedPostUrl.get("fields"));
        String explicitBucket = safeString(fields != null ? fields.get("bucket") : null);
        if (StringUtils.isNotNullOrEmpty(explicitBucket)) {
            return explicitBucket;
        }

        String url = safeString(preSignedPostUrl.get("url"));
        if (StringUtils.isNullOrEmpty(url)) {
            return "";
        }

        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (!StringUtils.isNotNullOrEmpty(host) || !host.contains(".")) {
                return "";
            }
            return host.substring(0, host.indexOf('.'));
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Any exception, including validation errors, becomes a 500 failure carrying its message.
     * Execution time is the Python-reported value when positive, or else the measured wall time.
     */
    private ExecutionResult executeApiRequest(JSONObject payload) {
        ExecutionResult result = new ExecutionResult();
        long startTime = System.currentTimeMillis();

        try {
            JSONObject pythonPayload = preparePythonCommandPayload(payload);
            logger.info("Delegating API command to python service for execution_id: {}",
                    pythonPayload.get("execution_id"));
            JSONObject pythonResponse = invokePythonApi(pythonPayload);
            mapPythonResponseToResult(result, pythonResponse);
        } catch (Exception e) {
            result.success = false;
            result.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            result.errorMessage = e.getMessage();
            result.resultPayload = new JSONObject();
            result.errorDetails = new JSONObject();
            logger.error("Error executing API request", e);
        } finally {
            // executionTimeMs is still 0 unless mapPythonResponseToResult stored a positive Python
            // value.
            if (result.executionTimeMs == 0) {
                result.executionTimeMs = System.currentTimeMillis() - startTime;
            }
        }

        return result;
    }

    /**
     * Builds a new payload with only these six fields, so other source fields such as upload URLs
     * are not forwarded. resolveCommandId runs again and can throw.
     */
    private JSONObject preparePythonCommandPayload(JSONObject sourcePayload) {
        JSONObject payload = new JSONObject();
        payload.put("operation", safeString(sourcePayload.get("operation")));
        payload.put("execution_id", safeString(sourcePayload.get("execution_id")));
        payload.put("command_id", resolveCommandId(sourcePayload));
        String pythonRequestType = safeString(sourcePayload.get("type"));
        if (pythonRequestType == null || pythonRequestType.isEmpty()) {
            pythonRequestType = normalizeRequestType(resolveRequestType(sourcePayload));
        } else {
            pythonRequestType = normalizeRequestType(pythonRequestType);
        }
        payload.put("type", pythonRequestType);
        payload.put("connection", defaultIfNull(asJsonObject(sourcePayload.get("connection"))));
        payload.put("command", defaultIfNull(asJsonObject(sourcePayload.get("command"))));
        payload.put("metadata", defaultIfNull(asJsonObject(sourcePayload.get("metadata"))));
        return payload;
    }

    /**
     * Two routes: the configured cloud endpoint when isCloudSaws is true, otherwise the loopback
     * service on the configured port. command_id must be non-empty for both.
     */
    private JSONObject invokePythonApi(JSONObject payload) throws Exception {
        String commandId = safeString(payload.get("command_id"));
        if (commandId == null || commandId.isEmpty()) {
            throw new IllegalArgumentException("command_id is required for python command execution");
        }

        if (tordeTroProperties.isCloudSaws()) {
            // The encoded id is given to PollingUrls to build the endpoint; an empty result means
            // it is not configured.
            String encodedCommandId = URLEncoder.encode(commandId, StandardCharsets.UTF_8);
            String cloudEndpoint = safeString(pollingUrls.getPythonCommandExecutionUrl(encodedCommandId));
            if (cloudEndpoint == null || cloudEndpoint.isEmpty()) {
                throw new IllegalStateException("python.command.execution.api is not configured");
            }

            String responseBody = TLSHttpsRequestor.postJsonData(
                    cloudEndpoint,
                    payload.toJSONString(),
                    tordeTroProperties
            );
            // The cloud call returns only a body, so HTTP_OK is supplied as the fallback status.
            return parsePythonResponse(responseBody, HttpURLConnection.HTTP_OK);
        }

        String pythonPort = safeString(tordeTroProperties.getPythonServicePort());
        if (pythonPort == null || pythonPort.isEmpty()) {
            throw new IllegalStateException("Python service port is not configured.");
        }

        String encodedCommandId = URLEncoder.encode(commandId, StandardCharsets.UTF_8);
        String endpoint = String.format(PYTHON_COMMAND_ENDPOINT_TEMPLATE, encodedCommandId);
        String url = String.format("http://127.0.0.1:%s%s", pythonPort, endpoint);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(PYTHON_SERVICE_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toJSONString()))
                .build();

        try {
            HttpResponse<String> response = pythonCommandHttpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
            );
            // Non-2xx statuses do not throw here; the body must still be a JSON object, and the
            // HTTP status is used only if the body lacks status_code.
            return parsePythonResponse(response.body(), response.statusCode());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before rethrowing so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new Exception("Python service request interrupted", ie);
        }
    }

    /**
     * An empty body, unparseable JSON or a top-level non-object all throw, and executeApiRequest
     * turns that into a 500.
     */
    private JSONObject parsePythonResponse(String responseBody, int fallbackStatusCode) throws Exception {
        if (responseBody == null || responseBody.isEmpty()) {
            throw new Exception("Python service returned empty response");
        }

        JSONParser parser = new JSONParser();
        Object parsed = parser.parse(responseBody);
        if (!(parsed instanceof JSONObject json)) {
            throw new Exception("Python service returned invalid response format");
        }

        // The body's own status_code wins; an HTTP 502 with body {"status":"failed"} gets
        // status_code 502.
        if (fallbackStatusCode > 0 && !json.containsKey("status_code")) {
            json.put("status_code", fallbackStatusCode);
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    private void mapPythonResponseToResult(ExecutionResult result, JSONObject pythonResponse) {
        result.statusCode = parseStatusCode(pythonResponse.get("status_code"), result.statusCode);
        result.success = "success".equalsIgnoreCase(safeString(pythonResponse.get("status")));

        JSONObject output = defaultIfNull(asJsonObject(pythonResponse.get("output")));
        // A present but null result, or no result key, becomes an empty object.
        if (output.containsKey("result")) {
            Object payload = output.get("result");
            result.resultPayload = payload != null ? payload : new JSONObject();
        } else {
            result.resultPayload = new JSONObject();
        }

        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));
        result.responseHeaders = defaultIfNull(asJsonObject(meta.get("response_headers")));

        long pythonExecutionTime = parseLongValue(meta.get("execution_time_ms"), 0);
        if (pythonExecutionTime > 0) {
            result.executionTimeMs = pythonExecutionTime;
        }

        // Failure takes error_message, or "Request failed" when it is empty, and details; success
        // clears details.
        if (!result.success) {
            String errorMessage = safeString(pythonResponse.get("error_message"));
            result.errorMessage = errorMessage != null && !errorMessage.isEmpty() ? errorMessage : "Request failed";
            result.errorDetails = defaultIfNull(asJsonObject(pythonResponse.get("details")));
        } else {
            result.errorDetails = new JSONObject();
        }
    }

    /**
     * Any failure, including a missing query or connection, yields 500 with an empty array and
     * rowsAffected 0. Unlike the API path, time is always measured here.
     */
    private ExecutionResult executeSqlRequest(JSONObject payload) {
        JSONObject command = defaultIfNull(asJsonObject(payload.get("command")));
        JSONObject connection = defaultIfNull(asJsonObject(payload.get("connection")));
        String executionId = safeString(payload.get("execution_id"));

        ExecutionResult result = new ExecutionResult();
        result.resultPayload = new JSONArray();
        long startTime = System.currentTimeMillis();

        try {
            String query = extractQuery(command);
            if (query == null || query.isEmpty()) {
                throw new Exception("db_query is required for JDBC commands");
            }

            // Command timeout first, then connection.timeout_seconds, then the default.
            int timeoutSeconds = resolveSqlTimeoutSeconds(command, connection);
            SqlCommandResult sqlResult = executeSqlCommand(query, connection, timeoutSeconds, executionId);
            
            result.rowsAffected = sqlResult.rowsAffected;
            result.resultPayload = sqlResult.data != null ? sqlResult.data : new JSONArray();
            result.statusCode = HttpURLConnection.HTTP_OK;
            result.success = true;
        } catch (Exception e) {
            result.success = false;
            result.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            result.errorMessage = e.getMessage(); 
            result.resultPayload = new JSONArray();
            result.rowsAffected = 0;
            logger.error("Error executing SQL command", e);
        } finally {
            result.executionTimeMs = System.currentTimeMillis() - startTime;
        }

        return result;
    }

    /**
     * Resolves a full connection config from the data source service, runs the query and extracts
     * rows affected and result rows; null rows become an empty array.
     */
    private SqlCommandResult executeSqlCommand(String query, JSONObject connection, int timeoutSeconds, String executionId) throws Exception {
        if (connection == null || connection.isEmpty()) {
            throw new Exception("connection details are required for JDBC commands");
        }

        JSONObject normalizedConfig = buildJdbcConnectionConfig(connection);
        // Use QueryExecutor flow for JDBC command execution
        SqlCommandResult result = new SqlCommandResult();
        JSONObject queryResult = executeQueryWithQueryExecutor(query, normalizedConfig, timeoutSeconds, executionId);
        result.rowsAffected = QueryExecutor.getRowsAffected(queryResult);
        JSONArray runJson = QueryExecutor.getRunJson(queryResult);
        result.data = runJson != null ? runJson : new JSONArray();
        return result;
    }

    /**
     * A run status of "0" is treated as success; any other status throws with the reported error
     * or a generic message.
     */
    private JSONObject executeQueryWithQueryExecutor(String query, JSONObject sourceConfig,
                                                     int timeoutSeconds, String executionId) throws Exception {
        JSONObject queryConnection = buildQueryExecutorConnectionConfig(query, sourceConfig, timeoutSeconds, executionId);
        // A new QueryExecutor is created for each command and call() runs synchronously on the
        // calling thread.
        QueryExecutor queryExecutor = new QueryExecutor(
                dataSourceFactory,
                queryConnection,
                false,
                new LogFormat(),
                tordeTroProperties
        );

        JSONObject queryResponse = queryExecutor.call();
        String runStatus = QueryExecutor.getRunStatus(queryResponse);
        if (!"0".equals(runStatus)) {
            String runError = QueryExecutor.getRunError(queryResponse);
            throw new Exception(runError != null && !runError.isEmpty() ? runError : "Query execution failed");
        }

        return queryResponse;
    }

    /**
     * The source id comes from db_connection_props and the base config from
     * DataSourceConnectionService. Props fill only missing keys, so service values win. Source
     * type is written under three keys and source id under two, for readers that expect either
     * spelling.
     */
    private JSONObject buildJdbcConnectionConfig(JSONObject connection) throws Exception {
        JSONObject props = parseDbConnectionProps(connection.get("db_connection_props"));
        String sourceId = resolveJdbcSourceId(props);
        if (StringUtils.isNullOrEmpty(sourceId)) {
            throw new IllegalArgumentException(
                    "db_connection_props.sourceId, db_connection_props.source_id, or db_connection_props.src_id is required for JDBC commands"
            );
        }

        JSONObject config = dataSourceConnectionService.getSourceConnectionConfig(sourceId);
        if (config == null || config.isEmpty()) {
            throw new IllegalArgumentException("Unable to resolve JDBC connection config for source_id: " + sourceId);
        }

        mergeMissingDbConnectionProps(config, props);
        // Source type is read from the connection object, not from the props.
        String srcType = resolveJdbcSourceType(connection);
        if (srcType != null && !srcType.isEmpty()) {
            config.put("db_src_type", srcType);
            config.put("src_type", srcType);
            config.put("source_type", srcType);
        }
        config.put("source_id", sourceId);
        config.put("src_id", sourceId);
        validateJdbcConnectionConfig(config);
        return config;
    }

    @SuppressWarnings("unchecked")
    private void mergeMissingDbConnectionProps(JSONObject config, JSONObject props) {
        if (props == null || props.isEmpty()) {
            return;
        }

        for (Object keyObject : props.keySet()) {
            String key = String.valueOf(keyObject);
            if (!config.containsKey(key)) {
                config.put(key, props.get(key));
            }
        }
    }

    /**
     * First non-empty of sourceId, source_id, src_id; blank values and the text "null" are
     * skipped.
     */
    private String resolveJdbcSourceId(JSONObject props) {
        String sourceId = firstNonEmpty(
                props != null ? props.get("sourceId") : null,
                props != null ? props.get("source_id") : null,
                props != null ? props.get("src_id") : null
        );
        return normalizeNullableString(sourceId);
    }

    private String resolveJdbcSourceType(JSONObject connection) {
        String srcType = firstNonEmpty(connection.get("source_type"), connection.get("src_type"));
        return normalizeNullableString(srcType);
    }

    private void validateJdbcConnectionConfig(JSONObject config) {
        if (config == null) {
            throw new IllegalArgumentException("JDBC connection config is required");
        }
    }

    @SuppressWarnings("unchecked")
    private JSONObject buildQueryExecutorConnectionConfig(String sqlQuery, JSONObject sourceConfig, 
            int timeoutSeconds, String executionId) {
        JSONObject queryConnection = new JSONObject();
        if (sourceConfig != null) {
            queryConnection.putAll(sourceConfig);
        }
        String sourceId = safeString(queryConnection.get("source_id"));
        if (sourceId == null || sourceId.isEmpty()) {
            sourceId = safeString(queryConnection.get("src_id"));
        }
        if (sourceId != null && !sourceId.isEmpty()) {
            queryConnection.put("source_id", sourceId);
        }
        queryConnection.put("queryType", "execute-command");
        queryConnection.put("queryId", "execute-command");
        queryConnection.put("query_id", "execute-command");
        queryConnection.put("runQuery", sqlQuery);
        // Execution id is added only when non-blank and not the literal text "null", trimmed under
        // both key spellings.
        if (executionId != null && !executionId.trim().isEmpty() && !"null".equalsIgnoreCase(executionId.trim())) {
            queryConnection.put("execution_id", executionId.trim());
            queryConnection.put("executionId", executionId.trim());
        }
        // A non-positive timeout falls back to the default, so 0 becomes 120.
        int effectiveTimeout = timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_SQL_TIMEOUT_SECONDS;
        queryConnection.put("query_timeout", String.valueOf(effectiveTimeout));
        queryConnection.put("timeout_sec", effectiveTimeout);
        return queryConnection;
    }

    @SuppressWarnings("unchecked")
    private JSONObject parseDbConnectionProps(Object rawProps) {
        if (rawProps == null) {
            return new JSONObject();
        }
        if (rawProps instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        if (rawProps instanceof Map) {
            Object converted = convertToJson(rawProps);
            if (converted instanceof JSONObject jsonObject) {
                return jsonObject;
            }
        }
        if (rawProps instanceof String text) {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                return new JSONObject();
            }

            JSONObject parsed = tryParseJson(trimmed);
            if (parsed != null) {
                return parsed;
            }

            // Second attempt for text written with single quotes instead of double quotes.
            String normalized = normalizeSingleQuotedJson(trimmed);
            if (normalized != null) {
                parsed = tryParseJson(normalized);
                if (parsed != null) {
                    return parsed;
                }
            }

            // The raw props may hold connection credentials, so only the length is logged
            logger.warn("Unable to parse db_connection_props payload (length={})", trimmed.length());
        }
        return new JSONObject();
    }

    private JSONObject tryParseJson(String jsonText) {
        try {
            return JsonUtil.parseToJsonObject(jsonText);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when there is no single quote. Otherwise each single quote not preceded by a
     * backslash becomes a double quote, so {'a':'b'} becomes {"a":"b"}.
     */
    private String normalizeSingleQuotedJson(String jsonText) {
        if (!jsonText.contains("'")) {
            return null;
        }

        StringBuilder normalized = new StringBuilder(jsonText.length());
        for (int i = 0; i < jsonText.length(); i++) {
            char current = jsonText.charAt(i);
            // A backslash and the character after it are copied unchanged, so an escaped quote is
            // not converted.
            if (current == '\\') {
                normalized.append(current);
                if (i + 1 < jsonText.length()) {
                    normalized.append(jsonText.charAt(i + 1));
                    i++;
                }
                continue;
            }

            if (current == '\'') {
                normalized.append('"');
                continue;
            }

            normalized.append(current);
        }

        return normalized.toString();
    }
    /**
     * Recursively turns Maps into JSONObjects and Lists into JSONArrays. Map keys are kept as they
     * are, and other values are returned unchanged.
     */
    private Object convertToJson(Object obj) {
        if (obj instanceof Map<?, ?> map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put(entry.getKey(), convertToJson(entry.getValue()));
            }
            return json;
        }
        if (obj instanceof List<?> list) {
            JSONArray json = new JSONArray();
            for (Object item : list) {
                json.add(convertToJson(item));
            }
            return json;
        }
        return obj;
    }

    /**
     * Objects and arrays pass through, null becomes an empty object, and any other value is
     * wrapped as {"value": text}, so 5 becomes {"value":"5"}.
     */
    private Object normalizeResultPayload(Object payload) {
        if (payload instanceof JSONObject || payload instanceof JSONArray) {
            return payload;
        }
        if (payload == null) {
            return new JSONObject();
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("value", String.valueOf(payload));
        return wrapper;
    }

    /**
     * Examples: command timeout "30" gives 30; command timeout 0 with connection timeout_seconds
     * 45 gives 45; neither gives 120.
     */
    private int resolveSqlTimeoutSeconds(JSONObject command, JSONObject connection) {
        Integer timeout = extractTimeout(command);
        if (timeout == null || timeout <= 0) {
            if (connection != null) {
                timeout = parseInteger(connection.get("timeout_seconds"));
            }
        }

        if (timeout != null && timeout > 0) {
            return timeout;
        }
        return DEFAULT_SQL_TIMEOUT_SECONDS;
    }
    
    /**
     * "timeout" takes precedence: if present but not numeric, null is returned and timeout_seconds
     * is not consulted. Numbers are truncated, so 12.9 gives 12. When both are missing, parsing
     * "null" fails and null is returned.
     */
    private Integer extractTimeout(JSONObject command) {
        if (command == null) {
            return null;
        }

        Object timeoutObj = command.get("timeout");
        if (timeoutObj == null) {
            timeoutObj = command.get("timeout_seconds");
        }

        if (timeoutObj instanceof Number number) {
            return number.intValue();
        }

        try {
            return Integer.parseInt(String.valueOf(timeoutObj));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Numbers are truncated to int, so 7.8 gives 7; non-numeric text or null gives null.
     */
    private Integer parseInteger(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to the given default for null or non-numeric text, so "abc" with default 200
     * gives 200.
     */
    private int parseStatusCode(Object value, int defaultValue) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Same rules as parseStatusCode but for long values; Python execution time "15" gives 15.
     */
    private long parseLongValue(Object value, long defaultValue) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private String extractQuery(JSONObject command) {
        if (command == null) {
            return null;
        }
        return safeString(command.get("db_query"));
    }

    /**
     * Non-string values are stringified, so 42 becomes "42"; only null stays null.
     */
    private String safeString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first value that is non-null, non-blank and not "null", trimmed; null when none
     * qualifies.
     */
    private String firstNonEmpty(Object... values) {
        if (values == null) {
            return null;
        }

        for (Object value : values) {
            String text = normalizeNullableString(safeString(value));
            if (text != null) {
                return text;
            }
        }

        return null;
    }

    /**
     * Treats blank and the text "null", in any case, as missing, so " NULL " gives null.
     */
    private String normalizeNullableString(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * JSONObjects pass through, other Maps are converted to new JSONObjects, and anything else
     * gives null.
     */
    private JSONObject asJsonObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        Object converted = convertToJson(value);
        if (converted instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        return null;
    }

    private JSONObject defaultIfNull(JSONObject value) {
        return value != null ? value : new JSONObject();
    }

    /**
     * Starts as success with 200 and empty payloads; each execution path overwrites what it sets.
     */
    private static class ExecutionResult {
        private boolean success = true;
        private int statusCode = HttpURLConnection.HTTP_OK;
        private Object resultPayload = new JSONObject();
        private Integer rowsAffected;
        /**
         * Defaults to empty, so the response includes headers only when the Python path stored
         * some.
         */
        private JSONObject responseHeaders = new JSONObject();
        private long executionTimeMs;
        private String errorMessage;
        private JSONObject errorDetails = new JSONObject();
    }
    
    /**
     * Holds the row data and count extracted from the QueryExecutor response for executeSqlRequest
     * to copy.
     */
    private static class SqlCommandResult {
        private Object data;
        private Integer rowsAffected;
    }

    /**
     * Values read once from the unwrapped payload and reused to build the response; message is the
     * unwrapped payload itself.
     */
    private static class PayloadContext {
        private JSONObject message;
        private String executionId;
        private String commandId;
        private String operation;
        private String requestType;
        private JSONObject metadata;
    }
}
