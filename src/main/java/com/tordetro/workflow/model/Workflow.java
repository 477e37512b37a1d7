package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A workflow run: its state machine, data store, the sources its actions call and the pre-signed
 * POST its files are uploaded with. The run's files live under ./workflow_output/<execution_id>/;
 * workflow_state.json there is the saved run that a webhook callback resumes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Workflow {

    private static final CustomLogger logger = CustomLogger.getLogger(Workflow.class);

    private static final String WORKFLOW_STATE_FILE_NAME = "workflow_state.json";

    @JsonProperty("workflow_id")
    private String workflowId;

    @JsonProperty("s3_pre_signed_url_info")
    private S3PreSignedURLInfo s3PreSignedURLInfo;

    @JsonProperty("source_configs")
    private List<WorkflowSourceConfig> sourceConfigs = new ArrayList<>();

    @JsonProperty("workflow_data_store")
    private WorkflowDataStore workflowDataStore = new WorkflowDataStore();

    @JsonProperty("state_machine")
    private StateMachine stateMachine;

    /** Files written by generateResponses, uploaded by uploadResponseFiles. */
    @JsonIgnore
    private final List<String> responseFilePaths = new ArrayList<>();

    public String getWorkflowId() {
        return workflowId;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }

    public WorkflowDataStore getWorkflowDataStore() {
        return workflowDataStore;
    }

    public S3PreSignedURLInfo getS3PreSignedURLInfo() {
        return s3PreSignedURLInfo;
    }

    public void setS3PreSignedURLInfo(S3PreSignedURLInfo s3PreSignedURLInfo) {
        this.s3PreSignedURLInfo = s3PreSignedURLInfo;
    }

    public void setSourceConfigs(List<WorkflowSourceConfig> sourceConfigs) {
        this.sourceConfigs = sourceConfigs;
    }

    /** The source config whose src_id (else source_id) is the action's source_id; null when none. */
    public WorkflowSourceConfig findSourceConfig(Action action) {
        if (sourceConfigs == null || action.getSourceId() == null) {
            return null;
        }
        return sourceConfigs.stream()
                .filter(sourceConfig -> action.getSourceId().equals(sourceConfig.findEffectiveSourceId()))
                .findFirst().orElse(null);
    }

    public String generateBaseFilePath() {
        return "./workflow_output/" + workflowDataStore.findExecutionId() + "/";
    }

    public void saveWorkflowState(TordeTroProperties tordeTroProperties) {
        writeAndUploadWorkflowState(tordeTroProperties);
    }

    public void uploadWorkflowStateJson() {
        writeAndUploadWorkflowState(null);
    }

    /**
     * Writes workflow_state.json and uploads it with the workflow's pre-signed POST. Synchronized:
     * the parallel actions of a state each save the workflow.
     */
    private synchronized void writeAndUploadWorkflowState(TordeTroProperties tordeTroProperties) {
        try {
            String workflowState = JsonObjectMapperUtil.getJsonStringFromObject(this);
            WorkflowFileUploader.generateFile(generateBaseFilePath() + WORKFLOW_STATE_FILE_NAME, workflowState, true,
                    s3PreSignedURLInfo, new LogFormat(), tordeTroProperties);
        } catch (Exception e) {
            logger.error("Error while saving workflow state", e);
        }
    }

    /**
     * Asks the state-URL API (with the metadata the webhook echoed: execution, workflow, state and
     * action ids) for a pre-signed GET of the saved workflow_state.json, downloads it and maps it.
     */
    public static Workflow loadWorkflowState(JSONObject tordetroMetadata, String stateUrlApi,
                                             TordeTroProperties tordeTroProperties) throws Exception {
        String stateUrlResponse = TLSHttpsRequestor.postJsonData(stateUrlApi, tordetroMetadata.toJSONString(), tordeTroProperties);
        JSONObject stateUrlJson = JsonUtil.parseToJsonObject(stateUrlResponse);
        if (stateUrlJson == null || StringUtils.isNullOrEmpty((String) stateUrlJson.get("url"))) {
            throw new Exception("No workflow state URL received. Response: " + stateUrlResponse);
        }
        String workflowState = TLSHttpsRequestor.downloadWithPresignedUrl((String) stateUrlJson.get("url"), tordeTroProperties);
        JSONObject workflowJson = JsonUtil.parseToJsonObject(workflowState);
        if (workflowJson == null) {
            throw new Exception("Unable to download the workflow state for execution " + tordetroMetadata.get("execution_id"));
        }
        return JsonObjectMapperUtil.getObjectFromJsonObject(workflowJson, Workflow.class);
    }

    /** Marks every state and action that has not completed or errored as ERRORED/FAILURE. */
    public void failAllStates() {
        for (State state : stateMachine.getStates()) {
            if (isUnfinished(state.getCurrentExecutionState())) {
                state.updateStateMetadata(RefExecutionState.ERRORED, "FAILURE");
            }
            for (Action action : state.getActions()) {
                if (isUnfinished(action.getCurrentExecutionState())) {
                    action.setCurrentExecutionState(RefExecutionState.ERRORED);
                    action.setCurrentExecutionStatus("FAILURE");
                }
            }
        }
    }

    private static boolean isUnfinished(String executionState) {
        return !RefExecutionState.isCompleted(executionState) && !RefExecutionState.isErrored(executionState);
    }

    /**
     * Writes the output of each action shown on the UI (display_on_ui) to
     * response_<state id>_<action id>.json; must run before the outputs are cleared.
     */
    public void generateResponses() {
        responseFilePaths.clear();
        for (State state : stateMachine.getStates()) {
            for (Action action : state.getActions()) {
                Object output = workflowDataStore.getOutputs().get(action.getId());
                if (action.getDisplayOnUi() && output != null) {
                    String responseFilePath = generateBaseFilePath() + "response_" + state.getId() + "_" + action.getId() + ".json";
                    FileUtil.writeToFile(responseFilePath, JSONValue.toJSONString(output));
                    responseFilePaths.add(responseFilePath);
                }
            }
        }
    }

    public void uploadResponseFiles() {
        if (s3PreSignedURLInfo == null) {
            logger.warn("No pre-signed URL info; response files are not uploaded.");
            return;
        }
        JSONObject preSignedPost = JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo);
        for (String responseFilePath : responseFilePaths) {
            MultipartFileUploader.uploadFileToS3(responseFilePath, preSignedPost, new LogFormat());
        }
    }
}
