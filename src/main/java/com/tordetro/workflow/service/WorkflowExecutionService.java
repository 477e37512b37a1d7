package com.tordetro.workflow.service;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.CustomFunctionAction;
import com.tordetro.workflow.model.Action.JdbcAction;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.Ref.RefStateType;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.util.WorkflowSourceConfigSanitizer;

import jakarta.annotation.PostConstruct;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Runs a workflow's state machine. Two pools are used: workflowExecutor runs one outer task per
 * action of a state, and actionExecutor runs the action itself so that the outer task can enforce
 * the action's timeout.
 */
@Service
public class WorkflowExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowExecutionService.class);

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    @Qualifier("workflowExecutor")
    private ThreadPoolTaskExecutor workflowExecutor;

    @Autowired
    @Qualifier("actionExecutor")
    private ThreadPoolTaskExecutor actionExecutor;

    /**
     * Built once in init() and handed to every JDBC action before it runs, so all JDBC actions
     * share this one factory.
     */
    private DataSourceFactory dataSourceFactory;

    /**
     * Buffer added on top of {@link Action#findTimeout(Workflow)} when the
     * outer workflow-executor task waits on an action task, so that the
     * action's own timeout handling in {@link #performTaskStateAction}
     * gets the chance to finish before the outer wait gives up.
     */
    private static final long OUTER_WAIT_BUFFER_SECONDS = 30L;

    @PostConstruct
    private void init(){
        dataSourceFactory = new DataSourceFactory();
    }

    public void startExecution(JSONObject workflowJson) {

        try {
            logger.info("Starting execution.....");

            // The format is told apart only by the type of state_machine.states. A JSON object
            // marks the old format, which is rejected here before any Workflow object is built.
            if (isOldWorkflow(workflowJson)) {
                String errorMessage = "Old workflows are not supported on gateways running version 1.3.0 or newer.";
                LogHandler.sendInvalidWFLogMessageToUI(workflowJson, errorMessage);
                logger.error(errorMessage);
                return;
            }

            // Normalize the source configs in place before the workflow object is built from the JSON
            Object normalizedSourceConfigs = WorkflowSourceConfigSanitizer.normalize(workflowJson.get("source_configs"));
            // The original source_configs value is kept whenever normalize returns null.
            if (normalizedSourceConfigs != null) {
                workflowJson.put("source_configs", normalizedSourceConfigs);
            }

            Workflow workflow = JsonObjectMapperUtil.getObjectFromJsonObject(workflowJson, Workflow.class);

            // A fresh start has no webhook payload, so null is passed.
            executeStateMachine(workflow, null);

        } catch (Exception e) {
            logger.error("Error while executing workflow. Error : ", e);
        }

    }

    public void resumeExecution(JSONObject webhookPayload) {

        try {
            // Fetch existing workflow state
            Workflow workflow = Workflow.loadWorkflowState((JSONObject) webhookPayload.get("tordetro_metadata"),
                                                           pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties);

            // A workflow already completed, errored or resumed is left untouched. Because RESUMED
            // is saved before traversal starts, a second webhook that arrives while this run is
            // active is ignored.
            if (!RefExecutionState.isCompletedOrErroredOrResumed(workflow.getStateMachine().getCurrentExecutionState())) {
                workflow.getStateMachine().setCurrentExecutionState("RESUMED");

                // Save workflow state
                workflow.saveWorkflowState(tordeTroProperties);

                // Execute state machine
                executeStateMachine(workflow, webhookPayload);
            }

        } catch(Exception e) {
            logger.error("Error while resuming workflow. Error :", e);
        }

    }

    public boolean isOldWorkflow(JSONObject workflowJson) {
        if(workflowJson == null) {
            return false;
        }

        JSONObject stateMachine = (JSONObject) workflowJson.get("state_machine");
        Object states = stateMachine.get("states");

        // Any value of states other than a JSON object, including null or an array, counts as the
        // current format.
        return states instanceof JSONObject;
    }

    /**
     * Returns the untrimmed address, while the payload gets the trimmed copy under
     * detected_mac_address. If extraction fails, the whole workflow is marked ERRORED, all states
     * are failed and saved, and null is returned.
     */
    public String getMacAddress(Workflow workflow, JSONObject webhookPayload) {

        String macAddress = null;

        if(webhookPayload != null) {
            try {
                macAddress = MacAddressExtractor.extractMacAddress(workflow, webhookPayload);
                if (StringUtils.isNotNullOrEmpty(macAddress)) {
                    webhookPayload.put("detected_mac_address", macAddress.trim());
                } else {
                    logger.warn("Detected mac address is null or empty.");
                }
            } catch (Exception e) {
                logger.error("Error while getting mac address.", e);
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true, HttpURLConnection.HTTP_INTERNAL_ERROR);
                workflow.getStateMachine().setCurrentExecutionState("ERRORED");
                workflow.failAllStates();
                workflow.saveWorkflowState(tordeTroProperties);
            }
        } else {
            logger.info("Unable to get MAC Address because webhook payload is null or empty.");
        }

        return macAddress;
    }

    /**
     * Walks from the start state along nextState links until "END" is reached, compared
     * case-insensitively. Completed or errored states are not rerun, but their links are still
     * followed, which lets a resumed run pass over work that is already done.
     */
    public void executeStateMachine(Workflow workflow, JSONObject webhookPayload) {
        long executionStartNanos = System.nanoTime();

        try {
            StateMachine stateMachine = workflow.getStateMachine();
            String nextState = stateMachine.getStartState();
            String END_STATE = "END";

            logger.info("Executing State Machine :", stateMachine.getStateMachineName());

            // Traverse state machine till END state is not reached
            while(!nextState.equalsIgnoreCase(END_STATE)) {

                State currentState = stateMachine.findState(nextState);

                if(!(RefExecutionState.isCompleted(currentState.getCurrentExecutionState())) &&
                    !RefExecutionState.isErrored(currentState.getCurrentExecutionState())) {

                    logger.info("Executing State :", currentState.getId());

                    // Execute actions if state's type is TASK
                    if(RefStateType.isTask(currentState.getStateType())) {
                        // A true result means a webhook action is waiting for its callback.
                        // Traversal stops here and later continues through resumeExecution.
                        if(performStateActions(workflow, currentState, webhookPayload)){
                            logger.info("Stopping execution...");
                            return;
                        }
                    } else {
                        logger.info("Invalid State type. State type :", currentState.getStateType());
                    }

                    nextState = currentState.getNextState();
                    logger.info("Next state :", nextState);

                    // Final bookkeeping runs only when the state just executed links to END. The
                    // machine is marked COMPLETED unless that last state is still PENDING.
                    // Responses are generated before the outputs are cleared.
                    if(nextState.equalsIgnoreCase(END_STATE)) {
                        if(!RefExecutionState.isPending(currentState.getCurrentExecutionState())) {
                            stateMachine.setCurrentExecutionState("COMPLETED");
                        }
                        workflow.generateResponses();
                        workflow.getWorkflowDataStore().clearOutputs();
                        workflow.uploadWorkflowStateJson();
                        workflow.uploadResponseFiles();
                    }

                } else {
                    // The state is skipped but its link is still followed, so the loop keeps
                    // moving forward.
                    logger.info("State is not valid to be executed. State's status is ", currentState.getCurrentExecutionState(),
                                " and ID is : ", currentState.getId());
                    nextState = currentState.getNextState();
                }
            }

        } catch (Exception e) {
            logger.error("Error while executing state machine. Error :", e);
        } finally {
            // Runs on every exit, including the early return for a waiting webhook and any
            // exception.
            logWorkflowCompletion(workflow, executionStartNanos);
        }
    }

    /**
     * Emits a single record capturing how long the workflow ran. It is called
     * from {@code finally} around the whole traversal loop, so it runs on every
     * terminal path. The payload carries {@code runtime_sec} plus
     * {@code agent_id} (when populated) from {@code workflow_data_store.context};
     * {@code saws_connector_id} is passed along when present.
     */
    private void logWorkflowCompletion(Workflow workflow, long startNanos) {
        // Without a data store nothing is logged.
        if (workflow == null || workflow.getWorkflowDataStore() == null) {
            return;
        }

        try {
            // Truncates toward zero: 1,999,000,000 ns logs as 1 second.
            long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startNanos);
            JSONObject metadata = new JSONObject();
            metadata.put("runtime_sec", elapsedSeconds);

            String agentId = resolveContextValue(workflow, "agent_id");
            if (StringUtils.isNotNullOrEmpty(agentId)) {
                metadata.put("agent_id", agentId);
            }

            String sawsId = resolveContextValue(workflow, "saws_connector_id");

            // resolveContextValue returns "" for a missing key, so the empty value is turned into
            // null here.
            logger.infoWithGatewayMetadata("WORKFLOW_COMPLETION",
                    null,
                    StringUtils.isNullOrEmpty(sawsId) ? null : sawsId,
                    metadata);
        } catch (Exception loggingException) {
            // Telemetry must never fail the workflow because of a logger error.
            logger.error("Failed to log workflow completion telemetry", loggingException);
        }
    }

    /**
     * Reads a scalar string value from {@code workflow.workflow_data_store.context},
     * returning empty string when the context, key, or value is absent. Numbers
     * are coerced to string so agent_id values stored as numeric JSON still land
     * as strings in the log metadata.
     */
    private String resolveContextValue(Workflow workflow, String key) {
        if (workflow == null
                || workflow.getWorkflowDataStore() == null
                || workflow.getWorkflowDataStore().getContext() == null) {
            return "";
        }
        Object value = workflow.getWorkflowDataStore().getContext().get(key);
        // A numeric context value such as 42 becomes the string "42".
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * Bundles a submitted action task with its outer wait timeout.
     */
    private static final class PendingAction {
        private final Future<Boolean> future;
        private final long timeoutSeconds;

        private PendingAction(Future<Boolean> future, long timeoutSeconds) {
            this.future = future;
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    /**
     * Handle performing actions of a state
     * @param workflow workflow objects
     * @param state State object
     * @param webhookPayload JSON object containing webhook payload
     * @return true if the execution should stop (e.g. waiting on a webhook). False otherwise
     */
    public boolean performStateActions(Workflow workflow, State state, JSONObject webhookPayload) {

        //List of tasks
        List<PendingAction> pendingActions = new ArrayList<>();

        // Stop execution if an exception occurs in any action of the state
        boolean exceptionOccurred = false;

        // Add and submit tasks to a list
        for(Action action : state.getActions()) {

            logger.info("Working on Action {}", action.getId());

            // A PENDING webhook action only takes in the incoming payload. A NOT_STARTED action is
            // executed. Any other state just gets the workflow state saved.
            Callable<Boolean> task = () -> {
                WorkflowSourceConfig sourceConfig = workflow.findSourceConfig(action);

                // If action is of WEBHOOK type and its execution state is PENDING
                if(RefActionType.isWebhook(action.getActionType()) &&
                    RefExecutionState.isPending(action.getCurrentExecutionState())) {

                    // Update the state and execution state of action. Stop execution if required
                    boolean stopExecution = action.saveActionResults(workflow, state, webhookPayload.toJSONString(),
                            pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties);

                    // Save workflow state
                    workflow.saveWorkflowState(tordeTroProperties);

                    // Stop the execution if required
                    if(stopExecution) {
                        return true;
                    }

                } else if (RefExecutionState.isNotStarted(action.getCurrentExecutionState())) {
                    //Send log to UI that the action execution is started
                    LogHandler.sendActionStartLogToUI(workflow, state, action);

                    // Perform state's action and get response
                    String response = performTaskStateAction(workflow, state, action, sourceConfig,
                            webhookPayload, tordeTroProperties.getApiKey());

                    if(action.saveActionResults(workflow, state, response, pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties)){
                        // Save workflow state
                        workflow.saveWorkflowState(tordeTroProperties);
                        return true;
                    }

                }

                // State is saved on every path that did not already return.
                workflow.saveWorkflowState(tordeTroProperties);

                // True when the action has just become a PENDING webhook, which means traversal
                // must pause for the callback.
                return shouldStopExecution(action);
            };

            try {
                Future<Boolean> future = workflowExecutor.submit(task);
                // The timeout is computed once, when the task is submitted.
                pendingActions.add(new PendingAction(future, action.findTimeout(workflow) + OUTER_WAIT_BUFFER_SECONDS));
            } catch (RejectedExecutionException ree) {
                // Pool saturated: fail the action instead of running it on the calling thread
                logger.error("Workflow executor pool saturated; rejecting action " + action.getId() +
                        " for state " + state.getId());
                // The rejected action is marked errored rather than run on the calling thread. The
                // remaining actions are still submitted.
                action.handleError(workflow, state,
                        String.format("Error: Action %s for state '%s' rejected - workflow executor pool saturated.",
                                action.getId(), state.getId()),
                        false);
                // A failed save is only logged, so the submit loop keeps going.
                try {
                    workflow.saveWorkflowState(tordeTroProperties);
                } catch (Exception saveException) {
                    logger.error("Failed to persist workflow state after rejecting action " + action.getId(), saveException);
                }
                exceptionOccurred = true;
            }
        }

        // Stop execution if required
        boolean shouldStopExecution = false;

        // Wait for tasks to get completed and get response from them
        for(PendingAction pending : pendingActions) {
            try {
                // The waits run one after another. If several tasks hang, the total wait can reach
                // the sum of their windows.
                if(pending.future.get(pending.timeoutSeconds, TimeUnit.SECONDS)) {
                    shouldStopExecution = true;
                }
            } catch (TimeoutException te) {
                // Outer-level safety valve: the action task did not finish within
                // the findTimeout(workflow) window plus OUTER_WAIT_BUFFER_SECONDS.
                logger.error("Outer action task did not complete within " + pending.timeoutSeconds +
                        " seconds safety window; cancelling.");
                // Interrupts the outer task if it is still running.
                pending.future.cancel(true);
                exceptionOccurred = true;
            } catch (Exception e) {
                logger.error("Error while waiting for outer action task to complete", e);
                exceptionOccurred = true;
            }
        }

        // Any rejection, timeout or task failure overrides a stop request. False is returned, so
        // traversal moves on to the next state.
        if(exceptionOccurred) {
            return false;
        }

        return shouldStopExecution;
    }

    public boolean shouldStopExecution(Action action) {
        return RefActionType.isWebhook(action.getActionType()) &&
               RefExecutionState.isPending(action.getCurrentExecutionState());
    }

    /**
     * Performs a task state action and returns the response received after the execution.
     * @param workflow object
     * @param state object of STE
     * @param action object of the function
     * @param sourceConfig source config map
     * @param webhookPayload payload received from webhook
     * @param apiKey API key of the user
     * @return the response received after the execution of the action
     */
    public String performTaskStateAction(Workflow workflow, State state, Action action, WorkflowSourceConfig sourceConfig,
                                         JSONObject webhookPayload, String apiKey) {

        // Returned unchanged when the action is rejected, times out or throws.
        String response = "";

        // Define default behaviour for a Callable object
        Callable<String> task = () -> {
            try {
                // Update action objects based on its type
                if (RefActionType.isCustomFunction(action.getActionType())) {
                    ((CustomFunctionAction) action).setPythonCodeExecutionApiUrl(pollingUrls.getPythonCodeExecutionApi(),
                                                                 tordeTroProperties.getPythonServicePort());
                } else if (RefActionType.isJdbc(action.getActionType())) {
                    ((JdbcAction) action).setDataSourceFactory(dataSourceFactory);
                } else if (RefActionType.isRest(action.getActionType())) {
                    ((RestAction) action).setConsolidatedResponse(new StringBuilder());
                }

                // Execute the action
                return action.execute(workflow, state, sourceConfig, webhookPayload, tordeTroProperties);

            } catch(Exception e) {
                logger.error("Error occurred while performing state action. Details: " + e, e);
                // Rethrown so that future.get reports it as an ExecutionException.
                throw e;
            }
        };

        long timeout = action.findTimeout(workflow);
        logger.info("Timeout value: ", timeout);

        // Submit the Callable task to executor service for execution
        Future<String> future;
        try {
            future = actionExecutor.submit(task);
        } catch (RejectedExecutionException ree) {
            logger.error("Action executor pool saturated; rejecting action " + action.getId() +
                    " for state " + state.getId());
            action.handleError(workflow, state,
                    String.format("Error: Action %s for state '%s' rejected - action executor pool saturated.",
                            action.getId(), state.getId()),
                    false);
            return response;
        }

        try {
            response = future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            // Handle the timeout case
            logger.error("Task timed out after " + timeout + " seconds.");
            // Interrupts the action thread. The action is then marked errored with the timeout
            // message.
            future.cancel(true);
            String errorMessage = String.format("Error: Action %s for state '%s' timed out after %d seconds.", action.getId(), state.getId(), timeout);
           action.handleError(workflow, state, errorMessage, false);
        } catch (InterruptedException | ExecutionException e) {
            // Handle interruption or execution errors: the action is errored, so the empty
            // response is not saved as its result.
            logger.error("Exception in task execution: " + e, e);
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            action.handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. %s",
                    action.getId(), state.getId(), cause.getMessage()), false);
        }

        return response;
    }


}
