/*
 * Handles a replace-file message. It downloads text from the message's download_url through the
 * TLS requestor and writes it to the message's file_path, then replies with the path and success
 * or failed.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replaces a file on the gateway with the text downloaded from a pre-signed URL and answers
 * {file_path, status}.
 */
@Service
public class FileReplacementService {

    private static final CustomLogger logger = CustomLogger.getLogger(FileReplacementService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @SuppressWarnings("unchecked")
    public void replaceFile(JSONObject message) {
        Object filePath = message.get("file_path");
        Object downloadUrl = message.get("download_url");
        // The status starts as failed and becomes success only after the write returns, so any
        // early exit or exception reports failed.
        String status = "failed";
        try {
            // A missing path or URL skips the download and is treated like a failed download.
            String content = filePath == null || downloadUrl == null ? null
                    : TLSHttpsRequestor.downloadWithPresignedUrl(String.valueOf(downloadUrl), tordeTroProperties);
            if (content != null) {
                FileUtil.writeToFile(String.valueOf(filePath), content);
                status = "success";
                logger.info("Replaced file:", filePath);
            } else {
                logger.error("Unable to download the replacement of file:", filePath);
            }
        } catch (Exception e) {
            logger.error("Error while replacing file:", filePath, e);
        }
        JSONObject response = new JSONObject();
        response.put("file_path", filePath);
        response.put("status", status);
        // The reply goes out whatever happened, since it is sent after the try.
        APIGatewayWebsocketClient.sendReply("replace-file", response);
    }
}
