/*
 * Exposes the gateway's settings to the services that need them, such as the connections folder,
 * the encryption key file and the Azure login base used for Databricks tokens. Every setting has a
 * default, so none is required at startup.
 */
package com.tordetro.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.tordetro.util.core.StringUtils;

/**
 * The gateway's settings, read from application.properties.
 */
@Component
public class TordeTroProperties {

	@Value("${tordetro.api.key:}")
	private String apiKey;

	@Value("${tordetro.cloud.saws:false}")
	private boolean cloudSaws;

	@Value("${python.service.port:}")
	private String pythonServicePort;

	@Value("${athena.query.timeout.seconds:}")
	private String athenaQueryTimeoutSeconds;

	@Value("${https.cert.type:caSigned}")
	private String httpsCertType;

	/**
	 * Relative defaults such as ./connections resolve against the process's working directory.
	 */
	@Value("${tordetro.connections.folder:./connections}")
	private String connectionsFolder;

	@Value("${tordetro.encryption.key.file:./tordetro.key}")
	private String encryptionKeyFile;

	@Value("${azure.login.url:https://login.microsoftonline.com}")
	private String azureLoginUrl;

	public String getApiKey() {
		return apiKey;
	}

	public boolean isCloudSaws() {
		return cloudSaws;
	}

	public String getPythonServicePort() {
		return pythonServicePort;
	}

	/**
	 * The configured value, else the given default.
	 */
	public String getAthenaQueryTimeoutSeconds(String defaultValue) {
		// An unset setting is injected as an empty string, so getAthenaQueryTimeoutSeconds("60")
		// then returns "60"; the value comes back as text and is not checked to be a number.
		return StringUtils.isNullOrEmpty(athenaQueryTimeoutSeconds) ? defaultValue : athenaQueryTimeoutSeconds;
	}

	public String getHttpsCertType() {
		return httpsCertType;
	}

	public String getConnectionsFolder() {
		return connectionsFolder;
	}

	public String getEncryptionKeyFile() {
		return encryptionKeyFile;
	}

	public String getAzureLoginUrl() {
		return azureLoginUrl;
	}
}
