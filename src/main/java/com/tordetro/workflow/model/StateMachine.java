/*
 * Holds a Jackson-mapped state machine: its name, start state, default timeout, overall execution
 * state and ordered list of states. Unlike State, its execution state getter has no default, so it
 * returns null until something sets it. findState does a linear lookup by id over the states list.
 */
package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StateMachine {

    @JsonProperty("state_machine_name")
    private String stateMachineName;

    @JsonProperty("start_state")
    private String startState;

    /**
     * A boxed Long, so it is null when the JSON omits default_timeout.
     */
    @JsonProperty("default_timeout")
    private Long defaultTimeout; // in seconds

    @JsonProperty("current_execution_state")
    private String currentExecutionState; // one of values in RefExecutionState

    @JsonProperty("states")
    private List<State> states = new ArrayList<>();

    public String getStateMachineName() {
        return stateMachineName;
    }

    public String getStartState() {
        return startState;
    }

    public Long getDefaultTimeout() {
        return defaultTimeout;
    }

    public String getCurrentExecutionState() {
        return currentExecutionState;
    }

    public void setCurrentExecutionState(String currentExecutionState) {
        this.currentExecutionState = currentExecutionState;
    }

    public List<State> getStates() {
        return states;
    }

    /** The state with this id, null when there is none. */
    public State findState(String id) {
        // Objects.equals lets a null id match a state whose id is null, and when ids repeat, the
        // first state in list order wins.
        return states.stream().filter(state -> Objects.equals(state.getId(), id)).findFirst().orElse(null);
    }
}
