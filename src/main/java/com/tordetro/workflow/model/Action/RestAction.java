/*
 * Models a workflow step that calls a REST endpoint on the source's domain and post-processes the
 * reply. execute picks or builds an Authorization header from the source's AuthInfo (login, bearer
 * or basic) and resolves the URL once. It then loops: each pass rebuilds the query string, builds
 * the payload and sends the request, and with login auth it retries once after a 401 with a fresh
 * token. With iterator parameters, getLoopCondition decides whether another page follows and may
 * advance an offset, while saveOrConsolidateResponse merges pages. Tokens are cached in the
 * AuthInfo headers map under a lock on the AuthInfo.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.AuthorizationHeaderGenerator;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.AuthInfo;
import com.tordetro.workflow.model.Ref.RefAuthType;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.URLGenerator;
import com.tordetro.workflow.service.WorkflowRequestHandler;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class RestAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(RestAction.class);

    @JsonProperty("url")
    private String url;
    @JsonProperty("method")
    private String method;
    @JsonProperty("payload")
    private Map<String, Object> payload;
    @JsonProperty("payload_mapping")
    private String payloadMapping;
    @JsonProperty("query_parameters")
    private Map<String, String> queryParameters;
    /**
     * Accumulates pages across iterations; this class never creates it, so it must be set before a
     * paginated run that consolidates.
     */
    private StringBuilder consolidatedResponse;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPayloadMapping() {
        return payloadMapping;
    }

    public void setPayloadMapping(String payloadMapping) {
        this.payloadMapping = payloadMapping;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public StringBuilder getConsolidatedResponse() {
        return consolidatedResponse;
    }

    public void setConsolidatedResponse(StringBuilder consolidatedResponse) {
        this.consolidatedResponse = consolidatedResponse;
    }

    /**
     * Rebuilds the query string from scratch on each call: anything after the first "?" is
     * dropped, then each parameter is resolved and appended. A value containing "[0]" is pointed
     * at the current page's index.
     */
    public void applyQueryParams(Workflow workflow, State state, Integer iteration) throws Exception {

        String urlWithQueryParams = this.getUrl();
        if (getQueryParameters() != null) {
            if (urlWithQueryParams.contains("?")) {
                urlWithQueryParams = urlWithQueryParams.split("\\?")[0];
            }
            for (String paramKey : this.getQueryParameters().keySet()) {
                String paramVal = this.getQueryParameters().get(paramKey);
                if (paramVal.contains("[0]")) {
                    String[] splittedValues = paramVal.split("\\[");
                    // Splitting "$.ids[0].id" on "[" gives "$.ids" and "0].id"; dropping the first
                    // character removes the 0, so on iteration 3 the result is "$.ids[2].id".
                    paramVal = splittedValues[0] + "[" + (iteration - 1) + splittedValues[1].substring(1);
                }
                String attr = DynamicParamExtractor.fetchDynamicParam(workflow, paramVal);
                if (StringUtils.isNotNullOrEmpty(attr)) {
                    paramVal = attr.trim();
                    urlWithQueryParams = URLGenerator.concatQueryParam(paramKey, paramVal, urlWithQueryParams);
                } else {
                    logger.info("Parameter " + paramKey + " is null or empty.");
                    // we can add more cases here for custom handling of other query parameters.
                    if (paramKey.equalsIgnoreCase("fnId")) {
                        throw new Exception("Error: Action " + state.getId() + "." + this.id + " failed. "
                                + "No device id or fiber id found. Skipping this.");
                    } else if (paramKey.equalsIgnoreCase("page_token")) {
                        // Intentionally left blank
                    } else {
                        throw new Exception("Error: Action " + state.getId() + "." + this.id + " failed. "
                                + "Invalid value provided for query parameter " + paramKey + ". Skipping this.");
                    }
                }
            }
            // Stored back on the action, so the request uses this URL; the next call strips its
            // query again before rebuilding it.
            this.setUrl(urlWithQueryParams);
        } else {
            logger.info("No query parameters are provided for action " + this.id);
        }

    }

    /**
     * Returns the last page's validated, filtered or mapped response, or the merged text when
     * pages are consolidated. Errors are not thrown: they go to handleError, and whatever response
     * was last set, possibly "", is returned.
     */
    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        logger.info("Executing Rest Api call action. Action id:", this.getId());
        var response = "";
        try {
            // A missing source, auth info or domain each ends in the catch below and is reported
            // through handleError.
            if (sourceConfig == null) {
                throw new IllegalStateException("No source configuration found for REST action " + this.getId());
            }
            AuthInfo authInfo = sourceConfig.getAuthInfo();
            if (authInfo == null) {
                throw new IllegalStateException("Auth info missing for source " + sourceConfig.findEffectiveSourceId());
            }

            // The headers map belongs to the AuthInfo, so a token set here is reused by later runs
            // that share the same AuthInfo.
            var headers = authInfo.getHeaders();
            if (headers == null) {
                headers = new HashMap<>();
                authInfo.setHeaders(headers);
            }

            // Login auth logs in only when no non-empty Authorization header is cached.
            if (RefAuthType.isLogin(authInfo.getAuthType())) {
                if (!headers.containsKey("Authorization")
                        || StringUtils.isNullOrEmpty(String.valueOf(headers.get("Authorization")))) {
                    headers = performLoginAndGenerateHeaders(authInfo);
                }
            } else if (RefAuthType.isBearer(authInfo.getAuthType())
                    && (!headers.containsKey("Authorization")
                    || String.valueOf(headers.get("Authorization")).contains("Bearer"))) {
                // Bearer headers are used as configured.
            } else {
                // Reached for bearer auth whose header lacks "Bearer", and for every other auth
                // type; bearer headers that contain "Bearer", or that have no Authorization key,
                // are sent unchanged.
                headers = generateRestApiHeaders(authInfo, workflow);
            }
            var domain = sourceConfig.getDomain();
            if (StringUtils.isNullOrEmpty(domain)) {
                throw new IllegalStateException("Domain missing for source " + sourceConfig.findEffectiveSourceId());
            }
            // Resolved once before the loop; only the query string changes between iterations.
            var resolvedUrl = URLGenerator.generateAndResolveUrl(workflow, domain, this.getUrl());
            this.setUrl(resolvedUrl);
            // Only getLoopCondition sets this, so without iterator parameters exactly one request
            // is made.
            var loopCondition = false;
            var iteration = 1;
            // One deadline, from findTimeout in seconds, covers all pages together rather than
            // each request.
            var deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(findTimeout(workflow));

            do {
                // An interrupt ends pagination quietly, returning the last page's response with no
                // error.
                if (Thread.currentThread().isInterrupted()) {
                    logger.info("Action " + getId() + " interrupted; stopping pagination loop at iteration " + iteration);
                    return response;
                }
                // Past the deadline the action is reported as failed, but the response gathered so
                // far is still returned; iteration - 1 is the number of finished pages.
                if (System.nanoTime() >= deadlineNanos) {
                    String errorMessage = String.format("Error: Action %s for state '%s' exceeded its overall timeout across %d pagination iteration(s); stopping.", this.getId(), state.getId(), iteration - 1);
                    logger.error(errorMessage);
                    handleError(workflow, state, errorMessage, false);
                    return response;
                }
                applyQueryParams(workflow, state, iteration);
                logger.info("Resolved URL : ", this.getUrl());
                workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);

                // Generate payload for post/put call
                Map<String, Object> payload = generatePayload(workflow, state);
                logger.info("Payload generated successfully for action:", this.getId(), "and for iteration:", iteration);

                HttpResponseData httpResponseData = WorkflowRequestHandler.executeHttpRequestRaw(
                        workflow, this, headers, payload, tordeTroProperties);

                // Only login auth re-authenticates. The cached token is removed first because
                // performLoginAndGenerateHeaders returns any header already present. The request
                // is retried once; if login fails, the original 401 response goes on to
                // validation.
                if (httpResponseData != null && httpResponseData.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                        && RefAuthType.isLogin(authInfo.getAuthType())) {
                    logger.info("Received 401 for action ", this.getId(), "- token expired, re-authenticating.");
                    try {
                        invalidateCachedToken(authInfo);
                        headers = performLoginAndGenerateHeaders(authInfo);
                        httpResponseData = WorkflowRequestHandler.executeHttpRequestRaw(
                                workflow, this, headers, payload, tordeTroProperties);
                    } catch (Exception loginException) {
                        logger.error("Failed to refresh expired token for action ", this.getId(), ". Error:", loginException.getMessage());
                    }
                }

                response = WorkflowRequestHandler.validateResponseData(workflow, state, this, httpResponseData);

                // Filtering happens before the metadata is stored, and the loop decision is made
                // after that but before output mapping replaces the response.
                if (iteratorParameters != null || outputMapping != null) {
                    if (iteratorParameters != null) {
                        response = filterResponseData(response);
                    }
                    updateActionMetadata(workflow.getWorkflowDataStore(), outputFilePath,
                            JsonUtil.parseToJson(response), "PENDING", "SUCCESS");
                    if (iteratorParameters != null) {
                        loopCondition = this.getLoopCondition(workflow, iteration);
                    }
                    if (outputMapping != null) {
                        response = applyOutputMappings(workflow, iteration);
                    }
                    if (iteratorParameters != null) {
                        // With consolidation the returned value is the merged text of all pages so
                        // far, not just this page.
                        response = saveOrConsolidateResponse(response, workflow, state, iteration, tordeTroProperties);
                    }
                }

                iteration++;
            } while (loopCondition);
        } catch (Exception e) {
            logger.error("Error while executing Rest Api action", e);
            handleError(workflow, state, e.getMessage(), false);
        }
        return response;
    }

    /**
     * With consolidate false and saveToFile on, each page is also written to its own
     * "iteration_N_" file. Pages are merged into consolidatedResponse whenever the "consolidate"
     * key is present, whatever its value. Boolean.valueOf is true only for "true", ignoring case.
     * Without the key, the page's own response is returned.
     */
    private String saveOrConsolidateResponse(
            String response, Workflow workflow, State state, Integer iteration,
            TordeTroProperties tordeTroProperties) throws ParseException {
        if (iteratorParameters.containsKey("consolidate")) {
            boolean consolidate = Boolean.valueOf(String.valueOf(iteratorParameters.get("consolidate")));
            Object outputData = JsonUtil.parseToJsonOrReturn(response);
            // Per-page files are written only when pages are not consolidated, and raw upload
            // happens only when saving to file is also on.
            if (!consolidate && this.getSaveToFile()) {
                String resultsFilePath = workflow.generateBaseFilePath() + "iteration_"
                        + iteration + "_" + this.generateActionResultsFilePath(state);
                if (this.getUploadRawResponseToCloud()) {
                    uploadRawResults(workflow, state, response, resultsFilePath, tordeTroProperties);
                }
                saveResultsToFile(workflow, state, outputData, resultsFilePath, tordeTroProperties);
            }
            // Page 1 is appended to whatever the builder already holds; appendOutput merges each
            // later page.
            if (iteration != 1) {
                appendOutput(response, outputData);
            } else {
                consolidatedResponse.append(response);
            }
            return consolidatedResponse.toString();
        }
        return response;
    }

    /**
     * A JSON array page is merged into the stored array, so [1,2] then [3] gives [1,2,3]; the
     * stored text must parse as an array. Any other page is joined with a comma, so {"a":1} then
     * {"b":2} gives {"a":1},{"b":2}.
     */
    private void appendOutput(String response, Object outputData) throws ParseException {
        if (outputData instanceof JSONArray parsedJsonOutput) {
            var existingOutput = (JSONArray) JsonUtil.parseToJsonOrReturn(
                    consolidatedResponse.toString());
            existingOutput.addAll(parsedJsonOutput);
            response = existingOutput.toJSONString();
            consolidatedResponse = new StringBuilder(response);
        } else {
            consolidatedResponse.append(",").append(response);
        }
    }

    /**
     * end_iter has two forms. "path == value" keeps looping while the resolved path differs from
     * value, ignoring case, and an unresolved path stops. The form containing "length" resolves
     * the "iterator" parameter to a JSON array and continues while iteration is below its size, so
     * 3 elements give 3 requests. Without end_iter the loop stops.
     */
    private Boolean getLoopCondition(Workflow workflow, Integer iteration) throws Exception {
        var loopCondition = false;
        if (iteratorParameters.containsKey("end_iter")) {
            var dynamicEndIter = String.valueOf(iteratorParameters.get("end_iter"));
            if (dynamicEndIter.contains("==")) {
                var listString = dynamicEndIter.split("\\=\\=");
                var value = DynamicParamExtractor.fetchDynamicParam(workflow, listString[0].trim());
                if (value != null) {
                    loopCondition = !(listString[1].trim().equalsIgnoreCase(value));
                }
            } else if (dynamicEndIter.contains("length")) {
                var iteratorArray = DynamicParamExtractor.fetchDynamicParam(workflow,
                        String.valueOf(iteratorParameters.get("iterator")));
                if (iteratorArray != null) {
                    JSONArray iteratorJsonArray = JsonUtil.parseToJsonArray(iteratorArray);
                    loopCondition = iteration < iteratorJsonArray.size();
                }
            }
            // iter_limit caps the total number of requests: with 5, the check 5 > iteration fails
            // after the fifth request. It must be deserialized as an Integer for the cast.
            if (loopCondition) {
                loopCondition = !iteratorParameters.containsKey("iter_limit") ||
                        (Integer) iteratorParameters.get("iter_limit") > iteration;
            }
            // Advances offset by batch_size in the action's own queryParameters, so the next
            // applyQueryParams sends it; offset "0" with batch_size 100 becomes "100". The change
            // stays on the action after the run.
            if (loopCondition && queryParameters != null && queryParameters.containsKey("offset")
                    && iteratorParameters.containsKey("batch_size")) {
                int batchSize = (Integer) iteratorParameters.get("batch_size");
                int offset = Integer.valueOf(queryParameters.get("offset"));
                queryParameters.put("offset", String.valueOf(offset + batchSize));
            }
        }
        return loopCondition;
    }

    /*
     The payload is taken from payload_mapping when it is set, otherwise from the configured payload.
     Only JSON payloads are accepted.
    */
    public Map<String, Object> generatePayload(Workflow workflow, State state) throws Exception {
        // The mapped payload must parse to a JSON object and replaces the configured payload on
        // the action, so later iterations use it too.
        if (StringUtils.isNotNullOrEmpty(this.getPayloadMapping())) {
            Object payloadFromMapping = JsonUtil.parseToJson(
                    DynamicParamExtractor.fetchDynamicParam(workflow, this.getPayloadMapping()));
            this.setPayload((JSONObject) payloadFromMapping);
        }

        var payload = DynamicParamExtractor.resolveMap(this.getPayload(), workflow);

        // A null result from resolveMap fails the action.
        if (payload == null) {
            throw new Exception("Error: Action " + state.getId() + "." + this.getId() + " failed. "
                    + "Invalid payload. Skipping this.");
        }
        return payload;
    }

    /*
     Sets the Authorization header for Basic auth (base64 encoded) and Bearer token.
     For other auth types the configured headers are returned unchanged.
    */
    public Map<String, Object> generateRestApiHeaders(AuthInfo authInfo, Workflow workflow) {
        // Writes into the AuthInfo's own map, so the header is kept for later calls. Basic auth
        // gets a header only when base64 encoding is enabled. For bearer, the current
        // Authorization value (the text "null" when absent) goes to the generator. On failure the
        // error is logged and the map is returned without a new header.
        Map<String, Object> headers = authInfo.getHeaders();
        if (headers == null) {
            headers = new HashMap<>();
            authInfo.setHeaders(headers);
        }
        String authorizationHeader = "";
        try {
            if (RefAuthType.isBasic(authInfo.getAuthType()) && authInfo.isBase64Encoding()) {
                authorizationHeader = AuthorizationHeaderGenerator
                        .generateBasicAuthorizationHeader(authInfo.getUserName(), authInfo.getPassword());
                headers.put("Authorization", authorizationHeader);
            } else if (RefAuthType.isBearer(authInfo.getAuthType())) {
                authorizationHeader = AuthorizationHeaderGenerator
                        .generateBearerAuthorizationHeader(workflow, String.valueOf(headers.get("Authorization")));
                headers.put("Authorization", authorizationHeader);
            }
        } catch (Exception e) {
            logger.error("Error while processing REST API headers", e);
        }
        return headers;
    }

    /**
     * A configured login body replaces the default username and password fields entirely; null
     * body values become empty strings.
     */
    private Map<String, String> buildLoginParams(AuthInfo authInfo) {
        var body = authInfo.getBody();
        Map<String, String> loginParams = new HashMap<>();
        if (body != null && !body.isEmpty()) {
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                loginParams.put(entry.getKey(),
                        entry.getValue() != null ? String.valueOf(entry.getValue()) : "");
            }
        } else {
            loginParams.put("username", authInfo.getUserName());
            loginParams.put("password", authInfo.getPassword());
        }
        return loginParams;
    }

    public Map<String, Object> performLoginAndGenerateHeaders(AuthInfo authInfo) throws Exception {
        // Locking on the AuthInfo makes callers that share it log in once: a caller that waited
        // finds the header the first one stored and returns it. Success needs a 2xx status and a
        // non-empty body. The prefix defaults to "Bearer "; a configured prefix is trimmed and
        // followed by one space, so " Token " with abc gives "Token abc".
        synchronized (authInfo) {
            Map<String, Object> headers = authInfo.getHeaders();
            if (headers == null) {
                headers = new HashMap<>();
                authInfo.setHeaders(headers);
            }
            if (headers.containsKey("Authorization")
                    && StringUtils.isNotNullOrEmpty(String.valueOf(headers.get("Authorization")))) {
                return headers;
            }

            if (StringUtils.isNullOrEmpty(authInfo.getLoginUrl())) {
                throw new IllegalStateException("auth_info.login_url is required for auth_type LOGIN.");
            }
            Map<String, String> loginParams = buildLoginParams(authInfo);
            HttpResponseData loginResponse = HttpRequestUtil.sendFormPostRequest(authInfo.getLoginUrl(), loginParams);
            if (loginResponse == null || loginResponse.getStatusCode() < HttpURLConnection.HTTP_OK
                    || loginResponse.getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE || StringUtils.isNullOrEmpty(loginResponse.getResponseBody())) {
                throw new Exception("Login request to " + authInfo.getLoginUrl() + " failed with status "
                        + (loginResponse != null ? loginResponse.getStatusCode() : "unknown"));
            }
            String token = extractLoginToken(loginResponse.getResponseBody(), authInfo.getTokenResponsePath());
            if (StringUtils.isNullOrEmpty(token)) {
                throw new Exception("Unable to extract token from login response for " + authInfo.getLoginUrl());
            }
            String headerPrefix = StringUtils.isNotNullOrEmpty(authInfo.getHeaderPrefix())
                    ? authInfo.getHeaderPrefix().trim() + " " : "Bearer ";
            headers.put("Authorization", headerPrefix + token);
            return headers;
        }
    }

    private void invalidateCachedToken(AuthInfo authInfo) {
        // Takes the same lock as login, so removing the header cannot interleave with a login that
        // stores a new one; the next login then cannot return early.
        synchronized (authInfo) {
            Map<String, Object> headers = authInfo.getHeaders();
            if (headers != null) {
                headers.remove("Authorization");
            }
        }
    }

    /**
     * With a response path the token is read from the JSON body, and a missing attribute gives
     * null; without a path the whole body is the token. After trimming, one pair of surrounding
     * double quotes is stripped, so "\"abc\"" gives abc; the length check leaves a lone quote
     * character alone.
     */
    private String extractLoginToken(String responseBody, String tokenResponsePath) {
        String token;
        if (StringUtils.isNotNullOrEmpty(tokenResponsePath)) {
            Object attr = JsonExtractor.findAttr(responseBody, tokenResponsePath);
            if (attr == null) {
                return null;
            }
            token = String.valueOf(attr);
        } else {
            token = responseBody;
        }
        token = token.trim();
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            token = token.substring(1, token.length() - 1);
        }
        return token;
    }
}
