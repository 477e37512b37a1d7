package com.tordetro.services;

import com.tordetro.TordeTroApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.websocket.ConnectionManager;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Restarts the gateway inside the running process: the socket is closed, the Spring context is
 * closed and the application is run again with the arguments it was started with.
 */
@Service
public class GatewayRestartService {

    private static final CustomLogger logger = CustomLogger.getLogger(GatewayRestartService.class);

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private ApplicationArguments applicationArguments;

    /** ConnectionManager needs this service, so it is looked up only when the restart runs. */
    @Autowired
    private ObjectProvider<ConnectionManager> connectionManager;

    /**
     * Runs on a new thread: closing the context stops the executor the request came on.
     */
    public void restartGateway() {
        String[] args = applicationArguments.getSourceArgs();
        Thread restartThread = new Thread(() -> {
            logger.info("Restarting the gateway.");
            connectionManager.getObject().close();
            applicationContext.close();
            SpringApplication.run(TordeTroApplication.class, args);
        }, "gateway-restart");
        restartThread.start();
    }
}
