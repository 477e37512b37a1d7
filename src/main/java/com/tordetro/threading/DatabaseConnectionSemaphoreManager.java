package com.tordetro.threading;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.simple.JSONObject;

/**
 * Bounds the connections open at once to one source: one semaphore per {@code source_id}.
 */
public class DatabaseConnectionSemaphoreManager {

    private static final int MAX_CONNECTIONS_PER_SOURCE = 10;
    private static final DatabaseConnectionSemaphoreManager INSTANCE = new DatabaseConnectionSemaphoreManager();

    private final ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    public static DatabaseConnectionSemaphoreManager getInstance() {
        return INSTANCE;
    }

    /**
     * Waits for a permit of the source of {@code connectionInfo}; closing the permit releases it.
     */
    public DatabasePermit acquire(JSONObject connectionInfo) throws InterruptedException {
        String sourceId = String.valueOf(connectionInfo.get("source_id"));
        Semaphore semaphore = semaphores.computeIfAbsent(sourceId, id -> new Semaphore(MAX_CONNECTIONS_PER_SOURCE, true));
        semaphore.acquire();
        return new DatabasePermit(semaphore);
    }

    public static class DatabasePermit implements AutoCloseable {

        private final Semaphore semaphore;

        private DatabasePermit(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        @Override
        public void close() {
            semaphore.release();
        }
    }
}
