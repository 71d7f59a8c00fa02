package com.meltatia.gcp.pubsub;

import com.meltatia.executor.WorkUnit;

import java.util.Map;

/**
 * A received Pub/Sub message; key() is its ordering key, null when it has none.
 */
public interface PubsubWorkUnit extends WorkUnit {
    Map<String, String> attributes();

    /**
     * The Pub/Sub message id, not the id in the request wrapper headers.
     */
    String messageId();
}
