/*
 * Holds the control plane's base URL and path settings and builds each endpoint by appending a
 * path to the base. The python command path is a format template, while the python code path and
 * the websocket URL are returned as configured.
 */
package com.tordetro.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The control plane's endpoints: its base URL joined with each path setting.
 */
@Component
public class PollingUrls {

	/**
	 * This setting and every other one with no default after a colon must be present, or Spring
	 * cannot create this bean and startup fails.
	 */
	@Value("${control.plane.base.url}")
	private String baseUrl;

	@Value("${control.plane.get.job.ids.path}")
	private String getJobIdsPath;

	@Value("${control.plane.start.scan.job.path}")
	private String startScanJobPath;

	@Value("${control.plane.return.control.to.sfn.path}")
	private String returnControlToSfnPath;

	@Value("${control.plane.post.crawler.status.path}")
	private String postCrawlerStatusPath;

	@Value("${control.plane.get.workflow.state.url.path}")
	private String getWorkflowStateUrlPath;

	@Value("${control.plane.get.websocket.url.path}")
	private String getWebsocketUrlPath;

	@Value("${control.plane.ready.jobs.path}")
	private String readyJobsPath;

	@Value("${control.plane.execute.job.path}")
	private String executeJobPath;

	/** A path template on the control plane; %s is the encoded command id. */
	@Value("${python.command.execution.api}")
	private String pythonCommandExecutionPath;

	/** A path on the local python service. */
	@Value("${python.code.execution.api}")
	private String pythonCodeExecutionApi;

	/**
	 * The empty default makes an unset websocket URL read as an empty string, not null.
	 */
	@Value("${websocket.url:}")
	private String websocketURL;

	public String getGetJobIdsApi() {
		// Plain concatenation adds no separator: a base of host/api and a path of /jobs give
		// host/api/jobs, so a slash missing on both sides, or present on both, shows up in the
		// URL.
		return baseUrl + getJobIdsPath;
	}

	public String getStartScanJobApi() {
		return baseUrl + startScanJobPath;
	}

	public String getReturnControlToSfnApi() {
		return baseUrl + returnControlToSfnPath;
	}

	public String getPostCrawlerStatusApi() {
		return baseUrl + postCrawlerStatusPath;
	}

	public String getGetWorkflowStateUrlApi() {
		return baseUrl + getWorkflowStateUrlPath;
	}

	public String getGetWebsocketUrl() {
		return baseUrl + getWebsocketUrlPath;
	}

	public String getReadyJobsApi() {
		return baseUrl + readyJobsPath;
	}

	public String getExecuteJobApi() {
		return baseUrl + executeJobPath;
	}

	public String getPythonCommandExecutionUrl(String encodedCommandId) {
		// String.format puts the already encoded id into the template's %s; a template without %s
		// drops the id.
		return baseUrl + String.format(pythonCommandExecutionPath, encodedCommandId);
	}

	public String getPythonCodeExecutionApi() {
		return pythonCodeExecutionApi;
	}

	public String getWebsocketURL() {
		return websocketURL;
	}
}
