/*
 * Two scheduled pollers drive scan jobs and rule-execution jobs in one of two modes chosen by
 * isCloudSaws. In the non-cloud mode each tick asks ScanSourceService or RuleExecutionService for
 * pending work and runs it. In cloud mode the job identity comes from environment variables, and
 * each poller stops launching work once it has set its own system property, which later ticks read
 * as a guard. A set JOB_ID makes the scan poller do nothing, so one process runs either a scan or
 * a rule execution. Errors are logged and never propagate out of a tick.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.util.core.StringUtils;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import java.util.concurrent.Executor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class JobExecutorService {
	
	private static final CustomLogger logger = CustomLogger.getLogger(JobExecutorService.class);
	
	@Autowired
	private SawsUpgradeService sawsUpgradeService;
	
	@Autowired
	private ScanSourceService scanExecutionService;
	
	@Autowired
	private RuleExecutionService ruleExecutionService;
	
	@Autowired
	private PollingUrls pollingUrls;
	
	@Autowired
	private TordeTroProperties tordeTroProperties;
	
	@Value("${https.cert.type}")
	private String certType;
	
	@Autowired
	@Qualifier("jobExecutor")      
    public Executor jobExecutor;
	
	@Async("jobExecutor")
	@Scheduled(fixedRate = 60000)
    public void runForScanJobs() {
        logger.info("Running scan job poller ...");
        
        try {
            if (Thread.currentThread().isInterrupted()) {
                logger.info("Interrupted, exiting scheduled job.");
                return;
            }

            String apiKey = tordeTroProperties.getApiKey();
            
            if(!tordeTroProperties.isCloudSaws()) {
            	// The ids come back as one string, which executeJobs splits on commas and strips
            	// of quotes.
            	String jobIds = scanExecutionService.getScanJobs(apiKey);
            	logger.info("Scan JobIds: "+jobIds);
            	executeJobs(jobIds);
            }
            else {
            	// The cloud scan path runs only when JOB_ID is empty, because a set JOB_ID means
            	// runForJobExecutions owns this process.
            	if(StringUtils.isNullOrEmpty(System.getenv("JOB_ID"))) {
            		String jobId = System.getenv("SCAN_JOB_ID");
            		logger.info("Scan Job Id is passed : " +jobId);
            		String isJobRunning = System.getProperty("IsScanJobRunning");
            		logger.info("Is job running :" +isJobRunning);
            		// The system property marks the scan as started so later ticks skip it. It is
            		// set even if the scan failed, because executeJobs logs errors and does not
            		// rethrow.
            		if(StringUtils.isNullOrEmpty(isJobRunning) && StringUtils.isNotNullOrEmpty(jobId)) {		     
            			executeJobs(jobId);
            			System.setProperty("IsScanJobRunning","true");
            		}
            	}
            }
            
        } catch (Exception e) {
            logger.error("Exception in getScheduledJobs", e);
        }
    }
	
	@Async("jobExecutor")
	@Scheduled(fixedRate = 60000)
    public void runForJobExecutions() {
		logger.info("Running job execution poller...");
		try {
			if (Thread.currentThread().isInterrupted()) {
                logger.info("Interrupted, exiting scheduled job.");
                return;
            }
            if(!tordeTroProperties.isCloudSaws()) {
            	
            	String readyJobsResponse = ruleExecutionService.getReadyJobs();
                JSONArray readyJobs = ruleExecutionService.parseReadyJobs(readyJobsResponse);

                // Only a copy with account_id removed is logged; executeAllJobs still receives the
                // unmodified readyJobs.
                logger.info("Ready Jobs: " + sanitizeReadyJobsForLog(readyJobs).toJSONString());
                ruleExecutionService.executeAllJobs(readyJobs);
            }
            else {
            	String isJobExecutionRunning = System.getProperty("IsJobExecutionRunning");
        		logger.info("Is job execution running :" +isJobExecutionRunning);
            	
            	String jobId = System.getenv("JOB_ID");
            	String jobCategory = System.getenv("JOB_CATEGORY");
            	String jobSubCategory = System.getenv("JOB_SUB_CATEGORY");
            	String workflowId = System.getenv("WORKFLOW_ID");
            	String accountId = System.getenv("ACCOUNT_ID");
            	
            	// Needs both an unset guard property and a JOB_ID; without JOB_ID every tick just
            	// logs and returns.
            	if(StringUtils.isNullOrEmpty(isJobExecutionRunning) && StringUtils.isNotNullOrEmpty(jobId)) {
            		// Wait up to 30 seconds for the websocket connection to be established
            		int maxWaitTime = 30;
	            	int waited = 0;
	            	while(StringUtils.isNullOrEmpty(APIGatewayWebsocketClient.connectionId) && waited < maxWaitTime) {
						Thread.sleep(1000);
						waited++;
					}
            		
					if(StringUtils.isNotNullOrEmpty(APIGatewayWebsocketClient.connectionId)) {
						
						logger.info("Job Id is passed : " +jobId);
					
	            		JSONObject executePayload = new JSONObject();
	            		// Empty category values are sent as explicit JSON nulls, whereas
	            		// account_id and workflow_id below are left out of the payload entirely
	            		// when empty.
	            		executePayload.put("job_category", StringUtils.isNullOrEmpty(jobCategory)? null : jobCategory);
	            		executePayload.put("job_sub_category", StringUtils.isNullOrEmpty(jobSubCategory) ? null : jobSubCategory);
	            		executePayload.put("saws_websocket_connection_id", APIGatewayWebsocketClient.connectionId);
	            		if(StringUtils.isNotNullOrEmpty(accountId)) {
            				executePayload.put("account_id", accountId);
            			}
	            		if(StringUtils.isNotNullOrEmpty(workflowId)) {
	            			executePayload.put("workflow_id", workflowId);
	            		}
	            		ruleExecutionService.executeJob(jobId, executePayload);
	            		// Set only after executeJob returns; if it throws, the catch logs it and a
	            		// later tick retries the same JOB_ID.
	            		System.setProperty("IsJobExecutionRunning","true");
					}
            	}
            }
            
		}catch(Exception e) {
			logger.error("Exception in getScheduledJobsNew",e);
		}
	}
	
	/**
	 * Takes a comma-separated id list whose ids may be quoted: "\"a1\",\"b2\"" splits into
	 * "\"a1\"" and "\"b2\"", quotes are stripped, and executeScanJob runs for a1 then b2 in turn
	 * on the calling thread. Null, empty or the two-character string "\"\"" runs nothing, empty
	 * segments as in "a1,,b2" are skipped, and spaces are not trimmed. An exception from one job
	 * skips the remaining ids and is logged, not rethrown.
	 */
	public void executeJobs(String jobIds) {
		try {
        	logger.info("Executing Jobs: " + jobIds);
        	
            if (StringUtils.isNotNullOrEmpty(jobIds) && !"\"\"".equals(jobIds)) {
            	String[] jobIdsArray = jobIds.split(",");
            	for (String jobId: jobIdsArray) {
            		if(StringUtils.isNotNullOrEmpty(jobId)) {
	            		jobId = jobId.replace("\"", "");
	            		scanExecutionService.executeScanJob(jobId, tordeTroProperties.getApiKey(),null);
            		}
            	}            	            	
            }
            
        } catch (Exception e) {
            logger.error("Error while executing jobs. Job IDs: " + jobIds, e);
        }
	}
	
	private void executeJobs(JSONArray jobIds) {
        jobIds.forEach(jobId -> {

        	logger.info("Executing job: " + jobId);
        	this.jobExecutor
                .execute(() -> scanExecutionService.executeScanJob(jobId.toString(), tordeTroProperties.getApiKey(), null));
        });
    }
	
	private boolean isCASignedCertConfigured(String certType) {
		if("caSigned".equalsIgnoreCase(certType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a log-only copy: each JSONObject entry is shallow-copied with account_id removed,
	 * other entries are added as they are, and a null input yields an empty array.
	 */
	private JSONArray sanitizeReadyJobsForLog(JSONArray readyJobs) {
		JSONArray sanitizedReadyJobs = new JSONArray();
		if (readyJobs == null) {
			return sanitizedReadyJobs;
		}

		for (Object jobObj : readyJobs) {
			if (jobObj instanceof JSONObject readyJob) {
				JSONObject jobJson = new JSONObject();
				jobJson.putAll(readyJob);
				jobJson.remove("account_id");
				sanitizedReadyJobs.add(jobJson);
			} else {
				sanitizedReadyJobs.add(jobObj);
			}
		}

		return sanitizedReadyJobs;
	}
}
