/*
 * Names the four authentication types as constants, each with a case-insensitive check, so
 * "bearer" and "BEARER" both pass isBearer while null passes none.
 */
package com.tordetro.workflow.model.Ref;

public class RefAuthType {
	
	public static final String API_KEY = "API_KEY";
	public static final String BASIC = "BASIC";
	public static final String BEARER = "BEARER";
	public static final String LOGIN = "LOGIN";
	
	public static boolean isApiKey(String authType) {
		return API_KEY.equalsIgnoreCase(authType);
	}
	
	public static boolean isBasic(String authType) {
		return BASIC.equalsIgnoreCase(authType);
	}
	
	public static boolean isBearer(String authType) {
		return BEARER.equalsIgnoreCase(authType);
	}
	
	public static boolean isLogin(String authType) {
		return LOGIN.equalsIgnoreCase(authType);
	}
}
