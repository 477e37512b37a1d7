package com.tordetro.logger;

import org.json.simple.JSONObject;

/**
 * Prefix for the log lines of one job, e.g. {@code [scan execution_id=.. source_id=..]}; empty
 * until set.
 */
public class LogFormat {

	private String formattedLog = "";

	public String getFormattedLog() {
		return formattedLog;
	}

	public void setLogFormat(String flow, JSONObject metadata) {
		StringBuilder prefix = new StringBuilder("[").append(flow);
		if (metadata != null) {
			for (String key : new String[] { "execution_id", "source_id" }) {
				if (metadata.get(key) != null) {
					prefix.append(' ').append(key).append('=').append(metadata.get(key));
				}
			}
		}
		this.formattedLog = prefix.append(']').toString();
	}
}
