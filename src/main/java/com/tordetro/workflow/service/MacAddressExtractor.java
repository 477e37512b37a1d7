package com.tordetro.workflow.service;

import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Workflow;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class MacAddressExtractor {

    private static final String DEFAULT_MAC_ADDRESS_PATH = "mac_address";

    /** Six pairs of hex digits joined by ':' or '-'; surrounding spaces allowed. */
    private static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("\\s*[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}\\s*");

    /**
     * The value at the path the context names in mac_address_path (default "mac_address") of the
     * webhook payload, as found (untrimmed). Throws when it is absent or not a MAC address.
     */
    public static String extractMacAddress(Workflow workflow, JSONObject webhookPayload) throws Exception {
        Object configuredPath = workflow.getWorkflowDataStore().getContext().get("mac_address_path");
        String path = configuredPath != null && StringUtils.isNotNullOrEmpty(String.valueOf(configuredPath))
                ? String.valueOf(configuredPath) : DEFAULT_MAC_ADDRESS_PATH;
        Object value = JsonUtil.extractValueAtJsonPath(webhookPayload, path);
        if (value == null) {
            throw new Exception("MAC address not found in the webhook payload at '" + path + "'.");
        }
        String macAddress = String.valueOf(value);
        if (!MAC_ADDRESS_PATTERN.matcher(macAddress).matches()) {
            throw new Exception("Invalid MAC address '" + macAddress + "' in the webhook payload at '" + path + "'.");
        }
        return macAddress;
    }
}
