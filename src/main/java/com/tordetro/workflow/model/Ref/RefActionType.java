/*
 * Holds the six action type names as string constants, each with a case-insensitive check.
 * isValidType accepts a string only when it equals one of them ignoring case. A null input fails
 * every check, because equalsIgnoreCase returns false for null.
 */
package com.tordetro.workflow.model.Ref;

public class RefActionType {
	
	public static final String REST = "REST";
	public static final String WEBHOOK = "WEBHOOK";
	public static final String JDBC = "JDBC";
	public static final String DATA_PROCESSOR = "DATA_PROCESSOR";
	public static final String LAMBDA_CODE_EXECUTION = "LAMBDA_CODE_EXECUTION";
	public static final String CUSTOM_FUNCTION = "CUSTOM_FUNCTION";
	
	public static boolean isRest(String actionType) {
		return REST.equalsIgnoreCase(actionType);
	}
	
	public static boolean isJdbc(String actionType) {
		return JDBC.equalsIgnoreCase(actionType);
	}
	
	public static boolean isWebhook(String actionType) {
		return WEBHOOK.equalsIgnoreCase(actionType);
	}
	
	public static boolean isDataProcessor(String actionType) {
		return DATA_PROCESSOR.equalsIgnoreCase(actionType);
	}
	
	public static boolean isLambdaCodeExecution(String actionType) {
		return LAMBDA_CODE_EXECUTION.equalsIgnoreCase(actionType);
	}
	
	public static boolean isCustomFunction(String actionType) {
		return CUSTOM_FUNCTION.equalsIgnoreCase(actionType);
	}
	
	
	public static boolean isValidType(String actionType) {
		return (isRest(actionType) ||
				isJdbc(actionType) || 
				isWebhook(actionType) || 
				isDataProcessor(actionType) || 
				isLambdaCodeExecution(actionType) ||
				isCustomFunction(actionType));
	}
	
	
	/**
	 * Prints false: "DATA_PROCESSOR1" matches none of the six names, even ignoring case.
	 */
	public static void main(String[] args) {
		System.out.println(RefActionType.isValidType("DATA_PROCESSOR1"));
	}
}
