/*
 * Polls the control plane for ready jobs and asks it to start each one. getReadyJobs returns the
 * raw reply text and parseReadyJobs turns it into an array. executeAllJobs builds one start
 * payload per job, tagged with this gateway's websocket connection id, and posts each one through
 * executeJob.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.PollingUrls;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Control-plane client for ready jobs. Executing a job only asks the control plane to start it;
 * the job's work then comes back over this gateway's websocket.
 */
@Service
public class RuleExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(RuleExecutionService.class);

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    public String getReadyJobs() {
        return TLSHttpsRequestor.executeGet(pollingUrls.getReadyJobsApi(), new Object[]{}, new Object[]{}, tordeTroProperties, true);
    }

    public JSONArray parseReadyJobs(String readyJobsResponse) {
        try {
            Object parsed = JsonUtil.parseToJson(readyJobsResponse);
            // A JSON object or scalar reply, like a parse error, gives an empty array, so callers
            // never get null.
            if (parsed instanceof JSONArray readyJobs) {
                return readyJobs;
            }
        } catch (Exception e) {
            logger.error("Unable to parse ready jobs response.", e);
        }
        return new JSONArray();
    }

    /**
     * Skipped while the socket has no connection id: the control plane could not send the work
     * back, and the jobs stay ready for the next poll. A failing job does not stop the others.
     */
    @SuppressWarnings("unchecked")
    public void executeAllJobs(JSONArray readyJobs) {
        // Read once before the loop, so every job in this batch carries the same id even if the
        // socket reconnects meanwhile.
        String connectionId = APIGatewayWebsocketClient.connectionId;
        // Returning before the connection-id check keeps an empty poll from logging the warning.
        if (readyJobs.isEmpty()) {
            return;
        }
        if (StringUtils.isNullOrEmpty(connectionId)) {
            logger.warn("No websocket connection id yet; ready jobs are left for the next poll.");
            return;
        }
        for (Object jobObj : readyJobs) {
            // Entries that are not JSON objects are skipped without a log line.
            if (!(jobObj instanceof JSONObject job)) {
                continue;
            }
            // A missing job_id becomes the text "null" and is still posted.
            String jobId = String.valueOf(job.get("job_id"));
            String jobCategory = asText(job.get("job_category"));
            String jobSubCategory = asText(job.get("job_sub_category"));
            String accountId = asText(job.get("account_id"));
            String workflowId = asText(job.get("workflow_id"));

            JSONObject executePayload = new JSONObject();
            // Empty category values are sent as explicit JSON nulls, while an empty account_id or
            // workflow_id below is left out of the payload entirely.
            executePayload.put("job_category", StringUtils.isNullOrEmpty(jobCategory) ? null : jobCategory);
            executePayload.put("job_sub_category", StringUtils.isNullOrEmpty(jobSubCategory) ? null : jobSubCategory);
            executePayload.put("saws_websocket_connection_id", connectionId);
            if (StringUtils.isNotNullOrEmpty(accountId)) {
                executePayload.put("account_id", accountId);
            }
            if (StringUtils.isNotNullOrEmpty(workflowId)) {
                executePayload.put("workflow_id", workflowId);
            }
            // A failure is logged and the loop moves on; the job is not retried here.
            try {
                executeJob(jobId, executePayload);
            } catch (Exception e) {
                logger.error("Error while executing job:", jobId, e);
            }
        }
    }

    /**
     * Throws when the control plane could not be reached, so a caller can try again.
     */
    @SuppressWarnings("unchecked")
    public void executeJob(String jobId, JSONObject payload) throws Exception {
        JSONObject body = new JSONObject();
        body.putAll(payload);
        // Put after copying the payload, so a job_id key inside the payload cannot replace the
        // argument.
        body.put("job_id", jobId);
        logger.info("Executing job:", jobId);
        String response = TLSHttpsRequestor.postJsonData(pollingUrls.getExecuteJobApi(), body.toJSONString(), tordeTroProperties);
        // Only a null reply or the exact text "error" counts as failure; any other reply text is
        // logged as the response.
        if (response == null || "error".equals(response)) {
            throw new Exception("Execute job request failed for job: " + jobId);
        }
        logger.info("Execute job response for job", jobId, ":", response);
    }

    /**
     * Keeps null as null: String.valueOf alone would give "null", which isNullOrEmpty does not
     * catch.
     */
    private String asText(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
