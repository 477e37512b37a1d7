package com.tordetro.websocket;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.services.FileReplacementService;
import com.tordetro.services.GatewayRestartService;
import com.tordetro.services.NetworkAnalysisWorkflowExecutionService;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;

/**
 * The gateway's socket to the control plane. Each incoming {"context": .., "message": {..}} is
 * handed to its service on the given executor, so the socket's read thread never waits on a job.
 */
public class APIGatewayWebsocketClient extends WebSocketClient {

    private static final CustomLogger logger = CustomLogger.getLogger(APIGatewayWebsocketClient.class);

    /** The id the control plane gave the open socket; null while there is none. */
    public static volatile String connectionId;

    private final ConnectionManager connectionManager;
    private final AnalyticsQueryExecutorService analyticsQueryExecutorService;
    private final RuleExecutionService ruleExecutionService;
    private final WorkflowExecutionService workflowExecutionService;
    private final DataSourceConnectionService dataSourceConnectionService;
    private final ExecuteCommandService executeCommandService;
    private final NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService;
    private final FileReplacementService fileReplacementService;
    private final GatewayRestartService gatewayRestartService;
    private final ExecutorService executorService;

    /** The id the control plane gave this socket; stays null for a probe. */
    private volatile String ownConnectionId;

    /**
     * The services may be null for a probe that only opens the socket. The properties are taken
     * for the callers' sake; a wss handshake trusts the JVM's certificate store.
     */
    public APIGatewayWebsocketClient(URI serverUri, ConnectionManager connectionManager,
            AnalyticsQueryExecutorService analyticsQueryExecutorService,
            RuleExecutionService ruleExecutionService, WorkflowExecutionService workflowExecutionService,
            DataSourceConnectionService dataSourceConnectionService, ExecuteCommandService executeCommandService,
            NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService,
            FileReplacementService fileReplacementService, GatewayRestartService gatewayRestartService,
            TordeTroProperties tordeTroProperties, ExecutorService executorService) {
        super(serverUri);
        this.connectionManager = connectionManager;
        this.analyticsQueryExecutorService = analyticsQueryExecutorService;
        this.ruleExecutionService = ruleExecutionService;
        this.workflowExecutionService = workflowExecutionService;
        this.dataSourceConnectionService = dataSourceConnectionService;
        this.executeCommandService = executeCommandService;
        this.networkAnalysisWorkflowExecutionService = networkAnalysisWorkflowExecutionService;
        this.fileReplacementService = fileReplacementService;
        this.gatewayRestartService = gatewayRestartService;
        this.executorService = executorService;
    }

    /**
     * Starts the handshake without waiting for it; onOpen or onError tells the outcome.
     */
    public void connectToApiGatewayWebsocket() {
        logger.info("Connecting to websocket:", getURI());
        connect();
    }

    public void sendMessage(String message) {
        send(message);
    }

    /**
     * Sends {"context": context, "source": "tordetroConnector", "message": message} with
     * ConnectionManager's retries.
     */
    public static void sendReply(String context, JSONObject message) {
        JSONObject envelope = new JSONObject();
        envelope.put("context", context);
        envelope.put("source", "tordetroConnector");
        envelope.put("message", message);
        ConnectionManager.sendWebsocketMessageWithRetry(envelope);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        logger.info("Websocket connection opened. Status:", handshakedata.getHttpStatus());
    }

    @Override
    public void onMessage(String message) {
        executorService.execute(() -> handleMessage(message));
    }

    /**
     * Clears the connection id only when it is this socket's own, so a probe or an older socket
     * closing late leaves the current one's id alone.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Websocket connection closed. Code:", code, "Reason:", reason, "Closed by server:", remote);
        if (ownConnectionId != null && ownConnectionId.equals(connectionId)) {
            connectionId = null;
        }
    }

    @Override
    public void onError(Exception ex) {
        logger.error("Websocket error:", ex.getMessage(), ex);
    }

    private void handleMessage(String text) {
        try {
            JSONObject json = JsonUtil.parseToJsonObject(text);
            if (json == null) {
                logger.error("Websocket message is not a JSON object. Length:", text == null ? 0 : text.length());
                return;
            }
            String context = String.valueOf(json.get("context"));
            JSONObject message = json.get("message") instanceof JSONObject m ? m : new JSONObject();
            logger.info("Websocket message received. Context:", context);

            switch (context) {
                case "connection-id" -> storeConnectionId(json);
                case "execute-command" -> executeCommandService.executeCommand(json, new LogFormat());
                case "execute-workflow" -> workflowExecutionService.startExecution(message);
                case "webhook" -> workflowExecutionService.resumeExecution(message);
                case "network-analysis" -> networkAnalysisWorkflowExecutionService.startNetworkAnalysis(message);
                case "test-connection" -> dataSourceConnectionService.testConnection(message);
                case "analytics-query" -> analyticsQueryExecutorService.executeAnalyticsQuery(message);
                case "execute-job" -> executeJob(message);
                case "replace-file" -> fileReplacementService.replaceFile(message);
                case "restart-gateway" -> gatewayRestartService.restartGateway();
                default -> logger.warn("Unknown websocket message context:", context);
            }
        } catch (Exception e) {
            logger.error("Error while handling websocket message.", e);
        }
    }

    /**
     * A probe without a ConnectionManager does not take over the gateway's connection id.
     */
    private void storeConnectionId(JSONObject json) {
        String id = json.get("connection_id") == null ? null : String.valueOf(json.get("connection_id"));
        if (StringUtils.isNullOrEmpty(id)) {
            logger.warn("connection-id message without connection_id.");
            return;
        }
        if (connectionManager != null) {
            ownConnectionId = id;
            connectionId = id;
            logger.info("Websocket connection id:", id);
        }
    }

    /**
     * The control plane sends the job's work back to the socket named in the payload, so this
     * socket's id is added as the poller adds it.
     */
    private void executeJob(JSONObject message) throws Exception {
        String jobId = message.get("job_id") == null ? null : String.valueOf(message.get("job_id"));
        if (StringUtils.isNullOrEmpty(jobId)) {
            logger.error("execute-job message without job_id.");
            return;
        }
        JSONObject payload = new JSONObject(message);
        payload.putIfAbsent("saws_websocket_connection_id", connectionId);
        ruleExecutionService.executeJob(jobId, payload);
    }
}
