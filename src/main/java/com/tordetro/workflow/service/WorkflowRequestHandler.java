package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends REST action requests and turns HTTP statuses into action errors.
 */
public class WorkflowRequestHandler {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowRequestHandler.class);

    /**
     * @param workflow object
     * @param state object of STE
     * @param action object of the function
     * @param headers in which the request is to be send
     * @param payload to be sent in request
     * @return the response received after the execution of the http request
     */
    public static String executeHttpRequest(Workflow workflow, State state, RestAction action,
                                            Map<String, Object> headers, Map<String, Object> payload,
                                            TordeTroProperties tordeTroProperties) {
        HttpResponseData responseData = executeHttpRequestRaw(workflow, action, headers, payload, tordeTroProperties);
        return validateResponseData(workflow, state, action, responseData);
    }

    /**
     * Executes the HTTP request and returns the raw {@link HttpResponseData}
     * (including status code and body) without validating it.
     * Returns null if the request throws.
     */
    public static HttpResponseData executeHttpRequestRaw(Workflow workflow, RestAction action,
                                                         Map<String, Object> headers, Map<String, Object> payload,
                                                         TordeTroProperties tordeTroProperties) {
        HttpResponseData responseData = null;

        long httpTimeoutMillis = action.findHttpTimeoutMillis(workflow);
        // Clamps to the int range for HttpRequestUtil: 3,000,000,000 ms becomes 2,147,483,647. The
        // same value is used for both timeout arguments. The TLS path gets the unclamped long.
        int httpTimeoutMillisInt = (int) Math.min(httpTimeoutMillis, Integer.MAX_VALUE);

        try {
            // The match is case-sensitive, so "get" falls to default. A null method throws inside
            // the try, and null is returned.
            switch (action.getMethod()) {
                case "GET" -> { // HTTP GET request
                    if (action.getUrl().startsWith("http://")) {
                        responseData = HttpRequestUtil.sendGetRequest(action.getUrl(), headers, httpTimeoutMillisInt, httpTimeoutMillisInt);
                    } else {
                        // Header names and values are passed as parallel arrays taken from the
                        // same map, so their positions line up. The empty arrays mean no query
                        // parameters are sent.
                        responseData = TLSHttpsRequestor.executeGetWorkflow(
                                action.getUrl(),
                                new String[0],
                                new String[0],
                                headers.keySet().toArray(),
                                headers.values().toArray(),
                                tordeTroProperties,
                                httpTimeoutMillis);
                    }
                }
                case "POST" -> { // HTTP POST request
                    if (action.getUrl().startsWith("http://")) {
                        responseData = HttpRequestUtil.sendPostRequest(action.getUrl(), JsonUtil.mapToJsonString(payload), headers,
                                httpTimeoutMillisInt, httpTimeoutMillisInt);
                    } else {
                        responseData = TLSHttpsRequestor.executePostWorkflow(
                                action.getUrl(),
                                JsonUtil.mapToJsonString(payload),
                                headers.keySet().toArray(),
                                headers.values().toArray(),
                                tordeTroProperties,
                                httpTimeoutMillis);
                    }
                }
                // No request is sent. A 501 response is built locally, so the caller treats it as
                // a failed status.
                case "PUT", "DELETE" -> {
                    // PUT and DELETE are not supported for workflow REST actions
                    logger.error("HTTP method not supported for workflow REST actions: " + action.getMethod());
                    responseData = new HttpResponseData(HttpURLConnection.HTTP_NOT_IMPLEMENTED,
                            "HTTP method " + action.getMethod() + " is not supported for workflow REST actions");
                }
                default -> { // Default case : Invalid HTTP method
                    logger.info("Invalid HTTP method. HTTP method :", action.getMethod());
                    responseData = new HttpResponseData(HttpURLConnection.HTTP_NOT_IMPLEMENTED,
                            "Invalid HTTP method: " + action.getMethod());
                }
            }
        }
        catch (Exception e){
            logger.error("Error while executing Http request. Error :" + e.getMessage(), e);
        }

        return responseData;
    }

    /**
     * @param workflow object
     * @param state object of STE
     * @param action object of the function
     * @param responseData HttpResponseData from the request
     * @return the response received after the execution of the http request
     */
    public static String validateResponseData(Workflow workflow, State state, Action action, HttpResponseData responseData) {

        // A request that threw gave no response; its error is in the log of executeHttpRequestRaw.
        if (responseData == null) {
            action.handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. No response was received.",
                    action.getId(), state.getId()), false);
            return null;
        }

        // Handle response
        if(responseData.getStatusCode() >= HttpURLConnection.HTTP_OK && responseData.getStatusCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
            logger.info("Request successful with status code ", responseData.getStatusCode());
        } else {
            logger.info("Request failed with status code ", responseData.getStatusCode());
            // HTML error pages are left out of the message. The status code is always included.
            String errorMessage = String.format("Error: Execution of action '%s' for state '%s' failed with status code %d. %s",
                                      action.getId(), state.getId(), responseData.getStatusCode(), getNonHtmlResponseBody(responseData.getResponseBody()));
            action.handleError(workflow, state, errorMessage, false);
        }

        // Set response based on http response
        return responseData.getResponseBody();
    }

    /**
     * Get non-html response body as is, skips the html response.
     * @param responseBody http response body string
     * @return response body or empty string if html response
     */
    public static String getNonHtmlResponseBody(String responseBody) {
        // The match is case-sensitive, so "<HTML>" is not caught. Null and empty bodies are
        // returned as they are.
        if (StringUtils.isNotNullOrEmpty(responseBody) &&
                (responseBody.contains("<html") || responseBody.contains("</html>"))){
            responseBody = "";
        }
        return responseBody;
    }
}
