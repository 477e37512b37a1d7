package com.tordetro.util.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;

/**
 * Authorization header values of workflow REST actions.
 */
public class AuthorizationHeaderGenerator {

	public static String generateBasicAuthorizationHeader(String userName, String password) {
		String credentials = userName + ":" + password;
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * "Bearer " and the configured token; a "$$." param (e.g. "$$.context.token") is replaced by its
	 * value, and kept as written when it does not resolve.
	 */
	public static String generateBearerAuthorizationHeader(Workflow workflow, String configuredToken) {
		String token = DynamicParamExtractor.fetchDynamicParam(workflow, configuredToken);
		return "Bearer " + (token != null ? token : configuredToken);
	}
}
