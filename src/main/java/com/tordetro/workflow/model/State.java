/*
 * Represents one Jackson-mapped state of a state machine, with its next targets, execution state
 * and status, and its actions. Two getters fill in defaults: a missing execution state reads as
 * NOT_STARTED, and a missing error target reads as "END". updateStateMetadata always sets the
 * state and status together.
 */
package com.tordetro.workflow.model;

import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class State {

    @JsonProperty("id")
    private String id;

    @JsonProperty("state_type")
    private String stateType; // one of values in RefStateType

    @JsonProperty("next_state")
    private String nextState;

    @JsonProperty("next_state_on_error")
    private String nextStateOnError;

    @JsonProperty("current_execution_state")
    private String currentExecutionState; // one of values in RefExecutionState

    @JsonProperty("current_execution_status")
    private String currentExecutionStatus;

    /**
     * Starts as an empty list when the JSON has no actions key, so the stream in
     * shouldStopExecution has a list to run on.
     */
    @JsonProperty("actions")
    private List<Action> actions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getStateType() {
        return stateType;
    }

    public String getNextState() {
        return nextState;
    }

    public void setNextState(String nextState) {
        this.nextState = nextState;
    }

    /**
     * With no next_state_on_error configured, an error leads to "END".
     */
    public String getNextStateOnError() {
        return nextStateOnError != null ? nextStateOnError : "END";
    }

    /**
     * Only the getter defaults; the field itself stays null until updateStateMetadata sets it.
     */
    public String getCurrentExecutionState() {
        return currentExecutionState != null ? currentExecutionState : RefExecutionState.NOT_STARTED;
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Callers pass a pair such as PENDING with "SUCCESS", or ERRORED with "FAILURE".
     */
    public void updateStateMetadata(String state, String status) {
        this.currentExecutionState = state;
        this.currentExecutionStatus = status;
    }

    /**
     * True when every action of the state is ERRORED: the state then fails as a whole.
     */
    public boolean shouldStopExecution() {
        // allMatch is true on an empty stream, so a state with no actions counts as one that
        // should stop.
        return actions.stream().allMatch(action -> RefExecutionState.isErrored(action.getCurrentExecutionState()));
    }
}
