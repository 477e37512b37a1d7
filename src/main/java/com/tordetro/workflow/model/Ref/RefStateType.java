package com.tordetro.workflow.model.Ref;

/**
 * State type names; the check ignores case and returns false for null.
 */
public class RefStateType {

	public static final String TASK = "TASK";

	public static boolean isTask(String stateType) {
		return TASK.equalsIgnoreCase(stateType);
	}
}
