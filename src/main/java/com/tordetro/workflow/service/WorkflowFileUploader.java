package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.S3PreSignedURLInfo;

import org.json.simple.JSONValue;

/**
 * Writes a workflow's files and uploads them with the workflow's pre-signed POST: always in cloud
 * mode, elsewhere only when asked (raw results, the workflow state).
 */
public class WorkflowFileUploader {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowFileUploader.class);

    /** Writes the content as JSON; uploads it only in cloud mode. */
    public static String generateFile(String filePath, Object content, S3PreSignedURLInfo s3PreSignedURLInfo,
                                      LogFormat logFormat, TordeTroProperties tordeTroProperties) {
        return generateFile(filePath, JSONValue.toJSONString(content), false, s3PreSignedURLInfo, logFormat, tordeTroProperties);
    }

    /** tordeTroProperties is read only when uploadToCloud is false. */
    public static String generateFile(String filePath, String content, boolean uploadToCloud,
                                      S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat,
                                      TordeTroProperties tordeTroProperties) {
        FileUtil.writeToFile(filePath, content);
        if (uploadToCloud || tordeTroProperties.isCloudSaws()) {
            if (s3PreSignedURLInfo == null) {
                logger.warn(logFormat.getFormattedLog(), "No pre-signed URL info; not uploaded:", filePath);
            } else {
                MultipartFileUploader.uploadFileToS3(filePath, JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo), logFormat);
            }
        }
        return filePath;
    }
}
