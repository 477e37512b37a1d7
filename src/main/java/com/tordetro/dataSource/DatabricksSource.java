/*
 * Adds to the JDBC source a way to get an Azure AD access token for Databricks through the OAuth
 * client-credentials flow; connecting, statements and catalog reads are inherited unchanged.
 * generateAccessToken builds the token endpoint from the configured login base and the source's
 * tenant, posts a form and reads access_token from the JSON reply.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.json.JsonUtil;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class DatabricksSource extends DataSource {

    private static final CustomLogger logger = CustomLogger.getLogger(DatabricksSource.class);
    /** The Azure AD application id of Azure Databricks. */
    private static final String DATABRICKS_AZURE_SCOPE = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default";

    public DatabricksSource(BaseConnectionConfig config, LogFormat logFormat) {
        super(config, logFormat);
    }

    /**
     * An Azure AD client-credentials token for Databricks, from the config's {@code AzureTenantId},
     * {@code OAuthClientId} and {@code OAuthSecret}; an empty string on any failure.
     */
    public String generateAccessToken(TordeTroProperties tordeTroProperties) {
        JSONObject connectionConfig = config.getConfig();
        // With a tenant t1 this gives <login base>/t1/oauth2/v2.0/token; a missing tenant key puts
        // the text null into the path.
        String tokenUrl = tordeTroProperties.getAzureLoginUrl() + "/" + connectionConfig.get("AzureTenantId") + "/oauth2/v2.0/token";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        // String.valueOf sends an absent id or secret as the text null instead of failing here.
        form.put("client_id", String.valueOf(connectionConfig.get("OAuthClientId")));
        form.put("client_secret", String.valueOf(connectionConfig.get("OAuthSecret")));
        form.put("scope", DATABRICKS_AZURE_SCOPE);
        try {
            HttpResponseData response = HttpRequestUtil.sendFormPostRequest(tokenUrl, form);
            JSONObject body = new JsonUtil().parseStringToJsonObject(response.getResponseBody());
            // A token comes back only on HTTP 200 with a parsed body that holds access_token; any
            // other status falls through to the error log.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK && body != null && body.get("access_token") != null) {
                return String.valueOf(body.get("access_token"));
            }
            logger.error(logFormat.getFormattedLog(), "Azure token request for source", config.getSourceId(), "failed with status", response.getStatusCode());
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Azure token request for source", config.getSourceId(), "failed", e);
        }
        // A bad status and a thrown error both end here with an empty string, never null or an
        // exception, so callers test for emptiness.
        return "";
    }
}
