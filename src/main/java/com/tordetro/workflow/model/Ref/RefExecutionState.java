/*
 * Gives the execution state names as string constants with case-insensitive checks, used on state
 * machines, states and actions alike.
 */
package com.tordetro.workflow.model.Ref;

/**
 * Execution state names of state machines, states and actions; every check ignores case and
 * returns false for null.
 */
public class RefExecutionState {

	public static final String NOT_STARTED = "NOT_STARTED";
	public static final String PENDING = "PENDING";
	public static final String RESUMED = "RESUMED";
	public static final String COMPLETED = "COMPLETED";
	public static final String ERRORED = "ERRORED";

	public static boolean isNotStarted(String executionState) {
		return NOT_STARTED.equalsIgnoreCase(executionState);
	}

	public static boolean isPending(String executionState) {
		return PENDING.equalsIgnoreCase(executionState);
	}

	public static boolean isCompleted(String executionState) {
		return COMPLETED.equalsIgnoreCase(executionState);
	}

	public static boolean isErrored(String executionState) {
		return ERRORED.equalsIgnoreCase(executionState);
	}

	/**
	 * RESUMED has no check of its own and is tested only here; for example "resumed" gives true,
	 * while "PENDING" or "NOT_STARTED" gives false.
	 */
	public static boolean isCompletedOrErroredOrResumed(String executionState) {
		return isCompleted(executionState) || isErrored(executionState) || RESUMED.equalsIgnoreCase(executionState);
	}
}
