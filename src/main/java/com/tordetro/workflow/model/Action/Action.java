/*
 * Models one workflow action and what happens around its run. Jackson builds the concrete subclass
 * from the action_type property. The object holds both the configured options and the execution
 * metadata that it updates as it runs. After a run, saveActionResults decides whether the workflow
 * stops and sends results to a subclass handler or to executeActionCompletionFlow. That flow
 * uploads raw results, writes the result file, marks the state and action COMPLETED, then copies
 * configured properties into the WorkflowDataStore. handleError records telemetry, marks the
 * action ERRORED/FAILURE and, when execution must stop, fails the state machine and points the
 * state at its error transition.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.datetime.DateUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.S3PreSignedURLInfo;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Null fields are left out when serialized, and on read the action_type property picks which
 * listed subclass Jackson builds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "action_type")
@JsonSubTypes({
        // These type names are the same strings that inferActionTypeFromSubclass returns, so a new
        // subclass needs an entry in both places.
        @JsonSubTypes.Type(value = RestAction.class, name = "REST"),
        @JsonSubTypes.Type(value = WebhookAction.class, name = "WEBHOOK"),
        @JsonSubTypes.Type(value = DataProcessorAction.class, name = "DATA_PROCESSOR"),
        @JsonSubTypes.Type(value = JdbcAction.class, name = "JDBC"),
        @JsonSubTypes.Type(value = LambdaCodeExecutionAction.class, name = "LAMBDA_CODE_EXECUTION"),
        @JsonSubTypes.Type(value = CustomFunctionAction.class, name = "CUSTOM_FUNCTION")
})
public class Action {
    private static final CustomLogger logger = CustomLogger.getLogger(Action.class);

    // Caps the telemetry error message before the text from the first '{' onward is cut off, so
    // the logged text never exceeds 512 characters.
    private static final int ERROR_MESSAGE_MAX_LENGTH = 512;
    // Used by extractPrimaryErrorMessage when nothing readable is left, for example when the
    // message is null, empty, or only whitespace before a '{'.
    private static final String DEFAULT_ERROR_MESSAGE = "Workflow action failed";

    @JsonProperty("id")
    protected String id;

    @JsonProperty("seq_id")
    protected int seqId;
    @JsonProperty("source_id")
    protected String sourceId;

    @JsonProperty("label")
    protected String label; //friendly name

    @JsonProperty("action_type")
    protected String actionType; //one of values in RefActionType

    @JsonProperty("display_on_ui")
    protected boolean displayOnUi;

    // Read through getCurrentExecutionState, which turns null into NOT_STARTED; saveActionResults
    // compares it against the errored state.
    @JsonProperty("current_execution_state")
    protected String currentExecutionState;  //one of values in RefExecutionState

    @JsonProperty("current_execution_status")
    protected String currentExecutionStatus; //one of values in RefExecutionStatus

    // Must be set before findExecutionTimePassed is called, since that method unboxes it to a
    // long.
    @JsonProperty("start_time")
    protected Long startTime; // In milliseconds

    @JsonProperty("end_time")
    protected Long endTime; // In milliseconds

    //If storing task data on file instead of memory
    @JsonProperty("output_file_path")
    protected String outputFilePath;

    @JsonProperty("raw_output_file_path")
    protected String rawOutputFilePath;

    // When null, findTimeout uses the state machine's default and then 120 seconds; whichever
    // value applies is clamped to 1..86400.
    @JsonProperty("timeout")
    protected Long timeout; //in seconds

    // A null value reads as false through the getter, so raw uploads happen only when this is set
    // to true.
    @JsonProperty("upload_raw_response_to_cloud")
    protected Boolean uploadRawResponseToCloud;

    // Null counts as true both in getSaveToFile and in executeActionCompletionFlow, so results are
    // written to file unless this is explicitly false.
    @JsonProperty("save_to_file")
    protected Boolean saveToFile;

    // Handed unchanged to DynamicParamExtractor by applyOutputMappings.
    @JsonProperty("output_mapping")
    protected Map<String, Object> outputMapping;

    // Only the response_filter array inside this map is read here, by filterResponseData.
    @JsonProperty("iterator_params")
    protected Map<String,Object> iteratorParameters;

    // Each rule pairs an alias with a JSON path; a rule that is null or has an empty alias or path
    // is skipped during extraction.
    @JsonProperty("extract_props_from_response")
    protected List<ActionPropertyExtraction> extractPropsFromResponse;

    // Reset to null at the start of every extraction and set again only when at least one value
    // was captured.
    @JsonProperty("extracted_props")
    protected Map<String, Object> extractedProps;

    private static final long FALLBACK_DEFAULT_TIMEOUT_SECONDS = 120L;
    private static final long MIN_TIMEOUT_SECONDS = 1L;
    private static final long MAX_TIMEOUT_SECONDS = 86400L;
    // Subtracted from the action timeout in findHttpTimeoutMillis, with MIN_TIMEOUT_SECONDS as the
    // floor.
    private static final long HTTP_TIMEOUT_SAFETY_MARGIN_SECONDS = 3L;

    // Fills actionType lazily from the runtime subclass when it is null or empty. An empty
    // inference is not stored, so a plain Action with no type returns its original value, which
    // may be null.
    public String getActionType() {
        if (StringUtils.isNotNullOrEmpty(actionType)) {
            return actionType;
        }
        String inferredType = inferActionTypeFromSubclass();
        if (StringUtils.isNotNullOrEmpty(inferredType)) {
            this.actionType = inferredType;
        }
        return this.actionType;
    }

    // Webhook is tested before REST because instanceof also matches subclasses; a type that
    // extends another listed type must come earlier in this chain, or it gets its parent's name.
    private String inferActionTypeFromSubclass() {
        if (this instanceof WebhookAction) return "WEBHOOK";
        if (this instanceof RestAction)     return "REST";
        if (this instanceof LambdaCodeExecutionAction) return "LAMBDA_CODE_EXECUTION";
        if (this instanceof DataProcessorAction) return "DATA_PROCESSOR";
        if (this instanceof JdbcAction) return "JDBC";
        if (this instanceof CustomFunctionAction) return "CUSTOM_FUNCTION";
        logger.error("Unable to determine action type for subclass {}", this.getClass().getSimpleName());
        return "";
    }


    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    // Stores false back on the first read, so the field is non-null from then on and is included
    // in later serialization.
    public Boolean getUploadRawResponseToCloud() {
        if (uploadRawResponseToCloud == null) {
            uploadRawResponseToCloud = false;
        }
        return uploadRawResponseToCloud;
    }

    public void setUploadRawResponseToCloud(Boolean uploadRawResponseToCloud) {
        this.uploadRawResponseToCloud = uploadRawResponseToCloud;
    }

    public Long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    // The NOT_STARTED default is written into the field, not only returned.
    public String getCurrentExecutionState() {
        if(currentExecutionState == null) {
            currentExecutionState =  "NOT_STARTED";
        }
        return currentExecutionState;
    }

    public void setCurrentExecutionState(String currentExecutionState) {
        this.currentExecutionState = currentExecutionState;
    }

    public boolean getDisplayOnUi() {
        return this.displayOnUi;
    }

    public void setDisplayOnUi(boolean displayOnUi) {
        this.displayOnUi = displayOnUi;
    }

    public String getCurrentExecutionStatus() {
        return currentExecutionStatus;
    }

    public void setCurrentExecutionStatus(String currentExecutionStatus) {
        this.currentExecutionStatus = currentExecutionStatus;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setRawOutputFilePath(String rawOutputFilePath) {
        this.rawOutputFilePath = rawOutputFilePath;
    }

    public String getRawOutputFilePath() {
        return rawOutputFilePath;
    }

    public String getId() {
        return id;
    }

    public void setId(String actionId) {
        this.id = actionId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    // Like the raw-upload flag, the default is written back, here as true.
    public Boolean getSaveToFile() {
        if (saveToFile == null) {
            saveToFile = true;
        }
        return saveToFile;
    }

    public void setSaveToFile(Boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public Map<String, Object> getOutputMapping() {
        return this.outputMapping;
    }

    public void setOutputMapping(Map<String, Object> responseMapping) {
        this.outputMapping = responseMapping;
    }

    public Map<String,Object> getIteratorParameters() {
        return iteratorParameters;
    }

    public void setIteratorParameters(Map<String,Object> iteratorParameters) {
        this.iteratorParameters = iteratorParameters;
    }

    public List<ActionPropertyExtraction> getExtractPropsFromResponse() {
        return extractPropsFromResponse;
    }

    public void setExtractPropsFromResponse(List<ActionPropertyExtraction> extractPropsFromResponse) {
        this.extractPropsFromResponse = extractPropsFromResponse;
    }

    public Map<String, Object> getExtractedProps() {
        return extractedProps;
    }

    public void setExtractedProps(Map<String, Object> extractedProps) {
        this.extractedProps = extractedProps;
    }

    // Parses the content and stores it under this action's id before writing the file at
    // outputFilePath. Any exception is logged and swallowed, so a failed parse leaves the store
    // untouched while a failed write leaves the store already updated.
    public void saveOutput(
            WorkflowDataStore workflowDataStore,
            String content,
            S3PreSignedURLInfo s3PreSignedUrlInfo,
            LogFormat logFormat,
            TordeTroProperties tordeTroProperties
    )
    {
        try {
            Object parsedOutput = JsonUtil.parseToJson(content);
            workflowDataStore.setOutput(this.getId(), parsedOutput);
            WorkflowFileUploader.generateFile(outputFilePath, parsedOutput, s3PreSignedUrlInfo,logFormat, tordeTroProperties);
            logger.info("Action output updated for action id :", this.getId());
        } catch (Exception e) {
            logger.error("Error while saving action output", e);
        }
    }

    public void clearOutputData(
            WorkflowDataStore workflowDataStore
    )
    {
        workflowDataStore.clearOutput(this.getId());
    }

    // Gives a name relative to the workflow's base path, for example state "s1" and action "a7"
    // give "s1_a7.json"; executeActionCompletionFlow adds the base path in front.
    public String generateActionResultsFilePath(State state) {
        return String.format("%s_%s.json", state.getId(), this.id);
    }

    // Same naming with a _raw suffix, for example "s1_a7_raw.json".
    public String generateRawActionResultsFilePath(State state) {
        return String.format("%s_%s_raw.json", state.getId(), this.id);
    }

    // A null outputData removes this action's entry instead of storing null. A null data store
    // skips the store, but the file path, state and status are still set.
    public void updateActionMetadata(
            WorkflowDataStore workflowDataStore,
            String resultsFilePath,
            Object outputData,
            String state,
            String status
    ) {
        this.setOutputFilePath(resultsFilePath);
        if (workflowDataStore != null) {
            if (outputData == null) {
                workflowDataStore.clearOutput(this.getId());
            } else {
                workflowDataStore.setOutput(this.getId(), outputData);
            }
        }
        this.setCurrentExecutionState(state);
        this.setCurrentExecutionStatus(status);
    }

    // return value tells whether workflow should stop or not
    public boolean saveActionResults(
            Workflow workflow,
            State state,
            String actionResults,
            String workflowStateGetUrlApi,
            TordeTroProperties tordeTroProperties
    ) {
        try {
            // Lambda actions go to their own handler before the error check, so from here they
            // never stop the workflow, even when the action is errored.
            if(RefActionType.isLambdaCodeExecution(this.getActionType())){
                ((LambdaCodeExecutionAction) this).saveActionResultsHandler(workflow, state);
                return false;
            }
            // An errored action stops execution only when its state is errored too; otherwise the
            // workflow carries on.
            if (RefExecutionState.isErrored(this.getCurrentExecutionState())) {
                if (RefExecutionState.isErrored(state.getCurrentExecutionState())) {
                    //stop the execution
                    logger.info("Both state and action are in an errored state. Execution will be stopped.");
                    return true;
                }
                logger.info("Action encountered an error; however, the state remains stable. Resuming execution...");
                return false;
            }
            // Webhook actions need the state GET URL, so they use their own handler; every other
            // type goes through the shared completion flow.
            if (RefActionType.isWebhook(this.getActionType())) {
                ((WebhookAction) this).saveActionResultsHandler(workflow, state, actionResults, workflowStateGetUrlApi, tordeTroProperties);
            } else {
                this.executeActionCompletionFlow(workflow, state, actionResults, tordeTroProperties);
            }
        } catch (Exception e){
            // An exception here is logged with stopExecution true, so its telemetry category is
            // TERMINAL_ERROR, and the method returns true to stop the workflow.
            logWorkflowErrorTelemetry(workflow,state,true, "Failed to save action results for action '"+state.getId()+"': " + e.getMessage());
            logger.error("Failed to save action results for action ID '"+ state.getId()+"': ", e);
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Error while saving action results for action '"+state.getId()+"': " + e.getMessage());
            return true;
        }
        return false;
    }

    // Looks up the state the state machine holds by id, so metadata changes land on that instance;
    // it falls back to the passed state when there is no machine or no match. The action is marked
    // ERRORED/FAILURE with its output cleared and its file path set to null. Every exception is
    // caught and logged, so callers never see one.
    public void handleError(Workflow workflow, State state, String errorMessage, boolean stopExecution) {
        try {
            State currentState = workflow.getStateMachine() != null ? workflow.getStateMachine().findState(state.getId()) : state;
            if (currentState == null) {
                currentState = state;
            }
            logWorkflowErrorTelemetry(workflow,currentState,stopExecution,errorMessage);
            logger.error(errorMessage);
            this.updateActionMetadata(workflow.getWorkflowDataStore(), null, null, "ERRORED", "FAILURE");
            boolean shouldStopExecutionBasedOnActionStates = currentState.shouldStopExecution();
            // The UI message is flagged as the last one when the caller asks to stop or when the
            // state itself reports that execution should stop; only then is the state failed.
            boolean isLastMsg = stopExecution || shouldStopExecutionBasedOnActionStates;
            int timeDelay = 500;
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), errorMessage, isLastMsg, timeDelay);
            if (isLastMsg){
                handleLastMessage(workflow, currentState);
            }
        } catch (Exception e) {
            logger.error("Unable to handle error", e);
        }
    }

    // Does nothing without a data store. It builds metadata that skips empty values and sends a
    // WORKFLOW_ERROR entry with source and connector ids taken from the workflow context. Its own
    // failures are caught, so telemetry cannot interrupt error handling.
    private void logWorkflowErrorTelemetry(Workflow workflow, State currentState, boolean stopExecution, String errorMessage) {
        if (workflow == null || workflow.getWorkflowDataStore() == null) {
            return;
        }
        try {
            JSONObject extraProperties = new JSONObject();
            putIfPresent(extraProperties,"agent_id", findContextValue(workflow,"agent_id"));
            String executionId = workflow.getWorkflowDataStore().findExecutionId();
            // Also skips an execution id that is literally the text "null" in any case, as
            // String.valueOf gives for a null value.
            if (StringUtils.isNotNullOrEmpty(executionId) && !"null".equalsIgnoreCase(executionId)) {
                extraProperties.put("execution_id",executionId);
            }
            if (currentState != null) {
                putIfPresent(extraProperties,"state_id",currentState.getId());
            }
            putIfPresent(extraProperties,"action_id", this.getId());
            putIfPresent(extraProperties,"action_type", this.getActionType());
            extraProperties.put("error_category",determineErrorCategory(errorMessage,stopExecution));

            String primaryMessage = extractPrimaryErrorMessage(errorMessage);
            String sawsConnectorId = blankToNull(findContextValue(workflow,"saws_connector_id"));
            String sourceId = blankToNull(findContextValue(workflow,"source_id"));

            logger.errorWithGatewayMetadata(
                    "WORKFLOW_ERROR",
                    sourceId,
                    sawsConnectorId,
                    extraProperties,
                    primaryMessage
            );
        } catch (Exception telemetryException) {
            logger.error("Unable to log workflow error telemetry. Error: ",telemetryException);
        }
    }

    // stopExecution takes priority. With stop true, "Request timed out" gives TERMINAL_ERROR; with
    // stop false it gives ACTION_TIMEOUT; "bad input" gives ACTION_ERROR. The match is
    // case-insensitive.
    private String determineErrorCategory(String errorMessage, boolean stopExecution) {
        if (stopExecution) {
            return "TERMINAL_ERROR";
        }
        if (StringUtils.isNotNullOrEmpty(errorMessage)) {
            String lowerCaseMessage = errorMessage.toLowerCase();
            if (lowerCaseMessage.contains("timed out") || lowerCaseMessage.contains("timeout")) {
                return "ACTION_TIMEOUT";
            }
        }
        return "ACTION_ERROR";
    }

    // Null or empty gives ""; a 600-character message keeps only its first 512 characters.
    private String truncateErrorMessage(String errorMessage) {
        if (StringUtils.isNullOrEmpty(errorMessage)) {
            return "";
        }
        return errorMessage.length() <= ERROR_MESSAGE_MAX_LENGTH
                ? errorMessage
                : errorMessage.substring(0, ERROR_MESSAGE_MAX_LENGTH);
    }

    // Drops the text from the first '{' that is not at index 0. "Call failed {\"code\":500}"
    // becomes "Call failed". A message starting with '{' is kept whole, and "  {...}" trims to
    // blank, which gives the default.
    private String extractPrimaryErrorMessage(String message) {
        String truncated = truncateErrorMessage(message);
        if (StringUtils.isNullOrEmpty(truncated)) {
            return DEFAULT_ERROR_MESSAGE;
        }
        int jsonStart = truncated.indexOf('{');
        if (jsonStart > 0) {
            truncated = truncated.substring(0, jsonStart).trim();
        }
        if (StringUtils.isNullOrEmpty(truncated)) {
            return DEFAULT_ERROR_MESSAGE;
        }
        return truncated;
    }

    // Returns "" instead of null for a missing context, a missing key or a lookup exception.
    // Non-string values are turned into text with String.valueOf.
    private String findContextValue(Workflow workflow, String key) {
        if (workflow == null || workflow.getWorkflowDataStore() == null || workflow.getWorkflowDataStore().getContext() == null) {
            return "";
        }
        try {
            Object value = workflow.getWorkflowDataStore().getContext().get(key);
            return value != null ? String.valueOf(value) : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Leaves out null or empty values, so the telemetry carries only keys that have content.
    private void putIfPresent(JSONObject metadata, String key, String value) {
        if (metadata == null || StringUtils.isNullOrEmpty(key) || StringUtils.isNullOrEmpty(value)) {
            return;
        }
        metadata.put(key,value);
    }

    private String blankToNull(String value) {
        return StringUtils.isNullOrEmpty(value) ? null : value;
    }


    // Fails the whole state machine, marks the state ERRORED/FAILURE and sends the next transition
    // to the state's error target. It needs a non-null state machine on the workflow.
    public void handleLastMessage(Workflow workflow, State currentState){
        logger.info("Setting", currentState.getCurrentExecutionState(), "state status to ERRORED.");
        workflow.getStateMachine().setCurrentExecutionState("ERRORED");
        currentState.updateStateMetadata("ERRORED", "FAILURE");
        currentState.setNextState(currentState.getNextStateOnError());

    }

    // Whole seconds since startTime, truncated: an action started 2500 ms ago gives 2.
    public int findExecutionTimePassed() {
        long currentTime = DateUtil.getCurrentEpochTimeInMillis();
        long timePassed = currentTime - this.getStartTime();
        int timePassedInSecs = (int) (timePassed / 1000);
        logger.info("Time passed (in seconds) for action ", this.id, " is ", timePassedInSecs);
        return timePassedInSecs;
    }

    // tordetro_metadata is stripped before anything else. Content is encrypted only when not running
    // as cloud SAWS.
    public String generateActionResultsDataToWrite(Object results, TordeTroProperties tordeTroProperties) {
        // String.valueOf turns a null result into the text "null" and any other object into its
        // toString output before metadata stripping.
        String stringifiedResults = String.valueOf(results);
        stringifiedResults = this.removeTordetroMetadata(stringifiedResults);
        if (!tordeTroProperties.isCloudSaws()) {
            stringifiedResults = CryptographicUtil.encrypt(stringifiedResults);
        }
        return stringifiedResults;
    }

    // Input that does not parse to a JSON object is returned unchanged. Only the top-level
    // tordetro_metadata key is removed.
    public String removeTordetroMetadata(String actionResults) {
        String modifiedActionResults = actionResults;
        String TORDETRO_METADATA_KEY = "tordetro_metadata";
        try {
            JSONObject actionResultsJson = JsonUtil.parseToJsonObject(modifiedActionResults);
            // The JSON is reserialized only when the key was present, so any other input comes
            // back exactly as given. Nested tordetro_metadata keys stay.
            if (actionResultsJson != null && actionResultsJson.containsKey(TORDETRO_METADATA_KEY)) {
                actionResultsJson.remove(TORDETRO_METADATA_KEY);
                modifiedActionResults = actionResultsJson.toJSONString();
            }
        } catch (Exception e) {
            logger.error("Error while removing TordeTro Metadata from action results", e);
        }
        return modifiedActionResults;
    }

    // Steps run in this order: optional raw upload, parse, optional file write, COMPLETED
    // metadata, property extraction, then the UI log. Exceptions are logged and swallowed, so
    // saveActionResults still returns false when this flow fails partway.
    public void executeActionCompletionFlow(
            Workflow workflow,
            State state,
            String actionResults,
            TordeTroProperties tordeTroProperties
    ) {
        try {
            // The raw upload and the processed file get the same path here; only the boolean flag
            // given to WorkflowFileUploader.generateFile differs.
            String resultsFilePath = workflow.generateBaseFilePath() + this.generateActionResultsFilePath(state);
            if (this.getUploadRawResponseToCloud()) {
                this.uploadRawResults(workflow, state, actionResults, resultsFilePath, tordeTroProperties);
            }
            // Non-JSON results stay as the original string, so extraction paths may run against
            // plain text.
            Object outputData = JsonUtil.parseToJsonOrReturn(actionResults);
            // When saving to file is turned off, the empty string is what gets recorded as the
            // action's output file path.
            String generatedFilePath = "";
            if(this.saveToFile == null || Boolean.TRUE.equals(this.saveToFile)) {
                // The raw result string is written here, not the parsed outputData;
                // generateActionResultsDataToWrite strips metadata and may encrypt it.
                generatedFilePath = this.saveResultsToFile(workflow, state, actionResults, resultsFilePath, tordeTroProperties);
            }
            this.updateWorkflowForActionCompletion(workflow, state, outputData, generatedFilePath);
            extractConfiguredProperties(workflow, outputData);

            LogHandler.sendActionCompletionLogToUI(workflow, state, this);
        } catch (Exception e) {
            logger.error("Error while executing action completion flow", e);
        }
    }

    /**
     * Extract dynamic properties after action completes and store them in extractedProps
     * and in the workflow data store
     */
    protected void extractConfiguredProperties(Workflow workflow, Object outputData) {
        // Cleared first so properties captured on an earlier run of this action do not survive a
        // run that captures nothing.
        this.extractedProps = null;
        if (!hasExtractionRules() || workflow == null || outputData == null) {
            return;
        }
        Map<String, Object> capturedProps = new HashMap<>();
        for (ActionPropertyExtraction extraction : this.extractPropsFromResponse) {
            if (extraction == null) {
                continue;
            }
            String alias = extraction.getPropertyAlias();
            String path = extraction.getPropertyPath();
            if (StringUtils.isNullOrEmpty(alias) || StringUtils.isNullOrEmpty(path)) {
                continue;
            }
            Object extractedValue = JsonUtil.extractValueAtJsonPath(outputData, path);
            // A path that resolves to null, or does not resolve, records nothing, so an earlier
            // stored value under that alias is left as it was.
            if (extractedValue != null) {
                capturedProps.put(alias, extractedValue);
                // Written to the data store as each value is found; a later rule with the same
                // alias overwrites an earlier one in both maps.
                workflow.getWorkflowDataStore().putExtractedProp(alias, extractedValue);
            }
        }
        if (!capturedProps.isEmpty()) {
            this.extractedProps = capturedProps;
        }
    }

    private boolean hasExtractionRules() {
        return this.extractPropsFromResponse != null && !this.extractPropsFromResponse.isEmpty();
    }

    public void updateWorkflowForActionCompletion(
            Workflow workflow,
            State state,
            Object outputData,
            String resultsFilePath
    ) {
        try {
            // The state is looked up by id so the instance the machine holds is marked COMPLETED;
            // the state's update comes before the action's, and the context ids are updated last.
            State currentState = workflow.getStateMachine().findState(state.getId());
            currentState.updateStateMetadata("COMPLETED", "SUCCESS");
            this.updateActionMetadata(workflow.getWorkflowDataStore(), resultsFilePath, outputData, "COMPLETED", "SUCCESS");
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
        } catch (Exception e) {
            logger.error("Error while updating workflow for action completion", e);
        }
    }


    // Returns the path reported by WorkflowFileUploader.generateFile. If writing throws, the path
    // passed in is returned unchanged, and the caller records it as if the write had succeeded.
    public String saveResultsToFile(
            Workflow workflow,
            State state,
            Object outputData,
            String resultsFilePath,
            TordeTroProperties tordeTroProperties
    ) {
        try {
            resultsFilePath = WorkflowFileUploader.generateFile(
                    resultsFilePath,
                    this.generateActionResultsDataToWrite(outputData, tordeTroProperties),
                    false,
                    workflow.getS3PreSignedURLInfo(),
                    new LogFormat(),
                    tordeTroProperties);
            logger.info("Action results saved to", resultsFilePath);
        } catch (Exception e) {
            logger.error("Error while saving action results to file", e);
        }
        return resultsFilePath;
    }

    public void uploadRawResults(
            Workflow workflow,
            State state,
            String actionResults,
            String resultsFilePath,
            TordeTroProperties tordeTroProperties
    ) {
        logger.info("Uploading raw results to S3 for", this.id);
        try {
            // Raw results are stripped of tordetro_metadata but, unlike saveResultsToFile, are not
            // passed through encryption.
            actionResults = this.removeTordetroMetadata(actionResults);
            // Failures here are only logged, so the completion flow still goes on to save and mark
            // the action COMPLETED.
            resultsFilePath = WorkflowFileUploader.generateFile(
                    resultsFilePath,
                    actionResults,
                    true,
                    workflow.getS3PreSignedURLInfo(),
                    new LogFormat(),
                    tordeTroProperties);
        } catch (Exception e) {
            logger.error("Error while uploading raw results", e);
        }
    }

    protected String applyOutputMappings(Workflow workflow, Integer iteration) throws ParseException {
        // The outputMapping is passed with 0 and the given iteration; a ParseException reaches the
        // caller.
        return DynamicParamExtractor.generateResponseByOutputMapping(this.outputMapping, workflow, 0, iteration);
    }

    // Runs each filter in iterator_params.response_filter in order, each on the previous result;
    // only filters with all three keys apply. For field_name "data.items[0].status", splitting on
    // '[' gives "data.items" and "0].status", so the list key is "items" (text after the last dot)
    // and the property is "status". A field_name without '[' makes the index lookup throw, which
    // ends filtering and returns the response as filtered so far.
    protected String filterResponseData(String response) throws ParseException
    {
        JSONArray filterList = JsonUtil.getSafeJsonArray(JsonObjectMapperUtil.getJsonObjectFromObject(this.iteratorParameters),"response_filter");
        try{
            for (Object filter : filterList) {
                JSONObject filterJson = (JSONObject) filter;

                if(filterJson != null &&
                        filterJson.containsKey("field_name") &&
                        filterJson.containsKey("field_operator") &&
                        filterJson.containsKey("field_value")) {

                    String fieldName = String.valueOf(filterJson.get("field_name"));
                    String[] listName =  fieldName != null ? fieldName.split("\\[") : new String[2];
                    String responseListKey = listName[0].lastIndexOf(".") != -1 ? listName[0].substring(listName[0].lastIndexOf(".") + 1) : "";

                    String propertyName =  listName[1] != null ? listName[1].split("\\.")[1] : "";

                    JSONObject responseJson = JsonUtil.parseToJsonObject(response);

                    JSONArray responseList = JsonUtil.getSafeJsonArray(responseJson, responseListKey);
                    // A response that is not a JSON object is treated as a top-level array and
                    // filtered whole.
                    if(responseJson == null) {
                        responseList = JsonUtil.parseToJsonArray(response);
                    }

                    // Builds a JSONArray directly, since json-simple's JSONArray is an ArrayList;
                    // the combiner runs only for parallel streams.
                    responseList = (JSONArray) responseList.stream()
                            .filter(listObj -> isEqual(listObj, propertyName, filterJson))
                            .collect(Collector.of((Supplier<JSONArray>) JSONArray::new, ArrayList::add, (left, right) -> {
                                left.addAll(right);
                                return left;
                            }));

                    if(responseJson != null) {
                        // The filtered list is put back under the list key at the top level of the
                        // object, whatever the nesting in field_name.
                        responseJson.put(responseListKey, responseList);
                        response = responseJson.toJSONString();
                    } else {
                        response = responseList.toJSONString();
                    }
                }

            }
        }catch (Exception e) {
            logger.error("Error while filtering response of REST API", e);
        }
        return response;
    }
    // Items lacking the property are dropped. Values are compared as strings, ignoring case, so
    // number 5 matches "5". EQU compares against one field_value; INC keeps an item when any
    // listed value matches; EXC drops an item on a match and keeps it otherwise. For example,
    // status "Open" with EXC ["closed"] is kept. Any other operator drops the item.
    private Boolean isEqual(Object listObj, String propertyName, JSONObject filterJson) {
        JSONObject listJsonObj = (JSONObject) listObj;
        if (listJsonObj.containsKey(propertyName)) {
            String responseValue = String.valueOf(listJsonObj.get(propertyName));
            String fieldOperator = filterJson.get("field_operator") != null ?
                    String.valueOf(filterJson.get("field_operator")) : "";

            if(fieldOperator.equalsIgnoreCase("EQU")) {
                String fieldValue = filterJson.get("field_value") != null ?
                        String.valueOf(filterJson.get("field_value")) : "";
                return fieldValue.equalsIgnoreCase(responseValue);
            }else {
                // For INC and EXC, field_value must be a JSON array, because it is cast without a
                // check.
                JSONArray fieldValues = filterJson.get("field_value")!= null ?
                        (JSONArray) filterJson.get("field_value") : new JSONArray();
                for (Object value : fieldValues) {
                    String stringValue = String.valueOf(value);
                    if(fieldOperator.equalsIgnoreCase("INC")) {
                        if (stringValue.equalsIgnoreCase(responseValue)) {
                            return true;
                        }
                    } else if(fieldOperator.equalsIgnoreCase("EXC")) {
                        if (stringValue.equalsIgnoreCase(responseValue)) {
                            return false;
                        }
                    }
                }
                if(fieldOperator.equalsIgnoreCase("EXC")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Precedence is the action's timeout, then the state machine default, then 120 seconds,
    // clamped to 1..86400: 0 becomes 1 and 100000 becomes 86400. The state machine must be
    // non-null when this action has no timeout.
    public long findTimeout(Workflow workflow) {
        long timeout;
        if (this.getTimeout() != null) {
            timeout = this.getTimeout();
        } else if(workflow.getStateMachine().getDefaultTimeout() != null) {
            timeout = workflow.getStateMachine().getDefaultTimeout();
        } else {
            timeout = FALLBACK_DEFAULT_TIMEOUT_SECONDS;
        }
        return Math.max(MIN_TIMEOUT_SECONDS, Math.min(timeout, MAX_TIMEOUT_SECONDS));
    }

    // The action timeout minus 3 seconds, at least 1 second, in milliseconds: 120 gives 117000,
    // and 2 or 1 gives 1000.
    public long findHttpTimeoutMillis(Workflow workflow) {
        long actionTimeoutSeconds = findTimeout(workflow);
        long httpTimeoutSeconds = Math.max(actionTimeoutSeconds - HTTP_TIMEOUT_SAFETY_MARGIN_SECONDS, MIN_TIMEOUT_SECONDS);
        return httpTimeoutSeconds * 1000L;
    }

    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
        // Base implementation (can be overridden by subclasses)
        return null;
    }

}
