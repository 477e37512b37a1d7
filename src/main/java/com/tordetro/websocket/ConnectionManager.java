/*
 * Keeps one shared websocket client to the API gateway open and offers helpers around it. The
 * scheduler runs connect, which builds a new client only when none is open and an API key is
 * configured. It resolves the server address from configuration or a lookup endpoint, and it
 * passes the request-handling services and the websocket thread pool to the client. The client
 * sits in a static volatile field, so the static send-with-retry helper and the instance send,
 * close and reconnect methods all use whichever client the last connect created. checkConnection
 * stands apart: it opens a throwaway client to a given URL only to report whether the handshake
 * succeeds.
 */
package com.tordetro.websocket;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.services.FileReplacementService;
import com.tordetro.services.GatewayRestartService;
import com.tordetro.services.NetworkAnalysisWorkflowExecutionService;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.TaskMetadataService;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ConnectionManager {

    /**
     * Null before the first connect and after close; volatile so that threads which send see a
     * client swapped in by the scheduler thread.
     */
    public static volatile APIGatewayWebsocketClient client;

    @Autowired
    private AnalyticsQueryExecutorService analyticsQueryExecutorService;

    @Autowired
    private RuleExecutionService ruleExecutionService;

    @Autowired
    private WorkflowExecutionService workflowExecutionService;

    @Autowired
    private DataSourceConnectionService cdataTestConnectionService;

    @Autowired
    private ExecuteCommandService executeCommandService;

    @Autowired
    private NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService;

    @Autowired
    private FileReplacementService fileReplacementService;

    @Autowired
    private GatewayRestartService gatewayRestartService;

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    /**
     * Each new client that connect builds receives the ThreadPoolExecutor underlying this bean.
     */
    @Autowired
    @Qualifier("websocketExecutor")
    private ThreadPoolTaskExecutor websocketExecutor;

    private static final CustomLogger logger = CustomLogger.getLogger(ConnectionManager.class);

    /**
     * fixedDelay counts the 60 s from the end of the previous run, so runs of this job never
     * overlap even when connecting is slow.
     */
    @Scheduled(fixedDelay = 60000)
    public void connect() {
        // Returns without connecting if the scheduler thread has been interrupted.
        if (Thread.currentThread().isInterrupted()) {
            logger.info("Interrupted, exiting scheduled job.");
            return;
        }
        String apiKey = tordeTroProperties.getApiKey();
        // A client is built only when there is none or the old one is no longer open, and only
        // with a non-empty API key; an open client is left untouched.
        if ((client == null || !client.isOpen()) && StringUtils.isNotNullOrEmpty(apiKey)) {
            // getServerURI returns null when resolution fails, and that null is passed to the
            // client as is.
            client = new APIGatewayWebsocketClient(getServerURI(), this,
                    analyticsQueryExecutorService,
                    ruleExecutionService, workflowExecutionService, cdataTestConnectionService,
                    executeCommandService,
                    networkAnalysisWorkflowExecutionService,
                    fileReplacementService, gatewayRestartService,tordeTroProperties,
                    websocketExecutor.getThreadPoolExecutor());
            client.addHeader("x-api-key", apiKey);
            // The header value is the text "true" or "false" from shouldSaveConnectionIdInDb.
            client.addHeader("save_conn_id_in_db", String.valueOf(shouldSaveConnectionIdInDb(tordeTroProperties)));
            client.connectToApiGatewayWebsocket();
        } else {
            logger.info("Socket is connected .... ");
        }
    }

    /**
     * Probes a websocket URL and returns true only if the handshake opens within about 30 s; a
     * timeout, an error callback or any exception gives false. The probe client gets null for the
     * manager and for every service, and the shared static client is never touched.
     */
    public static boolean checkConnection(String websocketUrl, TordeTroProperties tordeTroProperties) {
        // Atomic flags because the anonymous client's callbacks can only capture effectively final
        // locals, and they write the result from the websocket's threads while this one polls.
        final AtomicBoolean isConnected = new AtomicBoolean(false);
        final AtomicBoolean connectionAttemptComplete = new AtomicBoolean(false);

        // Declared outside the try so the finally block can shut it down; it stays null only when
        // the URL cannot be parsed.
        ExecutorService tempExecutor = null; // initialize null

        try {
            URI serverURI = new URI(websocketUrl);
            tempExecutor = Executors.newCachedThreadPool();

            // The anonymous subclass lets the base class handle each callback first, then records
            // the outcome in the two flags.
            APIGatewayWebsocketClient websocketClient = new APIGatewayWebsocketClient(
                    serverURI,
                    null, // connectionManager
                    null, null, null, null,
                    null, null, null, null,
                    tordeTroProperties,
                    tempExecutor
            ) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    super.onOpen(handshakedata);
                    isConnected.set(true);
                    connectionAttemptComplete.set(true);
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    isConnected.set(false);
                    connectionAttemptComplete.set(true);
                    ConnectionManager.logger.error("WebSocket connection error: " + ex.getMessage());
                }
            };

            // Unlike connect, a missing API key does not stop the probe; the request is simply
            // sent without the x-api-key header.
            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                websocketClient.addHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            websocketClient.addHeader("save_conn_id_in_db", String.valueOf(shouldSaveConnectionIdInDb(tordeTroProperties)));
            websocketClient.connectToApiGatewayWebsocket();

            // Wait for connection attempt to complete (max 30 seconds)
            long startTime = System.currentTimeMillis();
            long timeout = 30000; // 30 seconds

            // Polls once a second, so the outcome may be noticed up to a second after the
            // callback, and the whole wait can run slightly past 30 s.
            while (!connectionAttemptComplete.get() && (System.currentTimeMillis() - startTime) < timeout) {
                Thread.sleep(1000);
            }

            // Neither callback fired in time, so the attempt counts as not connected.
            if (!connectionAttemptComplete.get()) {
                logger.error("WebSocket connection attempt timed out");
                isConnected.set(false);
            }

            // The probe's connection is closed once the outcome is known, whether or not it
            // succeeded.
            if (websocketClient.isOpen()) {
                logger.info("Closing WebSocket connection.");
                websocketClient.close();
            }

        } catch (Exception e) {
            // Covers a bad URL, a failed connect and an interrupted sleep; each of these reports
            // false.
            isConnected.set(false);
            logger.error("Error while building connection to WebSocket. Error: " + e.getMessage(), e);
        } finally {
            // --- Always shut down the executor ---
            if (tempExecutor != null) {
                // shutdownNow also interrupts any task the client left running on this private
                // pool.
                tempExecutor.shutdownNow(); // force shutdown
            }
        }

        return isConnected.get();
    }

    /**
     * Returns true outside cloud SAWS mode or when the properties are null; in cloud SAWS mode the
     * result is whether this task is the primary service task.
     */
    private static boolean shouldSaveConnectionIdInDb(TordeTroProperties tordeTroProperties) {
        if (tordeTroProperties != null && tordeTroProperties.isCloudSaws()) {
            boolean isPrimaryServiceTask = TaskMetadataService.isPrimaryServiceTask();
            logger.info("Cloud SAWS task classification. isPrimaryServiceTask: " + isPrimaryServiceTask);
            return isPrimaryServiceTask;
        }
        return true;
    }

    /**
     * Sends through the shared static client with up to 5 attempts 30 s apart, so a caller can
     * block for about two minutes. Any exception, including one from a null client, counts as a
     * failed attempt. After the last attempt the failure is only logged, never thrown.
     */
    public static void sendWebsocketMessageWithRetry(JSONObject websocketMessage)  {
        final int maxRetries = 5;
        final int retryDelayMillis = 30000;

        for (int retry = 1; retry <= maxRetries; retry++) {
            try {
                client.sendMessage(websocketMessage.toJSONString());
                break;
            } catch (Exception e) {
                if (retry < maxRetries) {
                    logger.error("Error while sending the websocket message. Retrying (Attempt " + retry + " of " + maxRetries + ")", e);
                    try {
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException ex) {
                        // With the flag restored, each later sleep in this loop throws at once, so
                        // the remaining attempts run without waiting.
                        Thread.currentThread().interrupt(); // restore interrupt status
                    }
                } else {
                    logger.error("Failed to send websocket message after " + maxRetries + " retries. Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The configured websocket URL wins. Only when it is empty is the URL fetched from the lookup
     * endpoint's "websocket_connection_url". Any failure, a missing URL too, returns null.
     */
    private URI getServerURI() {
        try {
            String socketURL = pollingUrls.getWebsocketURL();
            String websocketApiUrl = pollingUrls.getGetWebsocketUrl();
            if (StringUtils.isNullOrEmpty(socketURL)) {
                String response = TLSHttpsRequestor.executeGet(websocketApiUrl, new Object[]{}, new Object[]{}, tordeTroProperties, true);
                if (StringUtils.isNotNullOrEmpty(response)) {
                    JSONObject responseJson = JsonUtil.parseToJsonObject(response);
                    socketURL = (String) responseJson.get("websocket_connection_url");
                }
            }
            logger.info("websocket URL: " + socketURL);
            return new URI(socketURL);
        } catch (Exception e) {
            logger.error("Error while resolving websocket server URI", e);
            return null;
        }
    }

    /**
     * close clears the static client first, so connect always builds a fresh one, as long as an
     * API key is set.
     */
    public void reconnect() {
        close();
        connect();
    }

    /**
     * Uses whichever client is current; nothing here checks that it exists or is open.
     */
    public void sendMessage(String websocketMessage) throws Exception {
        client.sendMessage(websocketMessage);
    }

    /**
     * The reference is cleared after closing so that connect's null check builds a new client on
     * its next run.
     */
    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
