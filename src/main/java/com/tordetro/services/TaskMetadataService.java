package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.json.JsonUtil;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * What the gateway knows of the cloud task it runs in.
 */
public class TaskMetadataService {

    private static final CustomLogger logger = CustomLogger.getLogger(TaskMetadataService.class);

    /** The last segment of the task's TaskARN; "" outside a task or when the lookup fails. */
    public String taskId = "";

    public TaskMetadataService() {
        String metadataUri = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
        if (StringUtils.isNullOrEmpty(metadataUri)) {
            return;
        }
        try {
            HttpResponseData response = HttpRequestUtil.sendGetRequest(metadataUri + "/task", Map.of(), 5000, 5000);
            JSONObject task = JsonUtil.parseToJsonObject(response.getResponseBody());
            Object taskArn = task.get("TaskARN");
            if (taskArn != null) {
                taskId = String.valueOf(taskArn).substring(String.valueOf(taskArn).lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
            logger.error("Unable to read the task metadata.", e);
        }
    }

    /**
     * The primary service task is started for neither a job (JOB_ID) nor a scan (SCAN_JOB_ID).
     */
    public static boolean isPrimaryServiceTask() {
        return StringUtils.isNullOrEmpty(System.getenv("JOB_ID")) && StringUtils.isNullOrEmpty(System.getenv("SCAN_JOB_ID"));
    }
}
