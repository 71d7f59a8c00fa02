// Test stand-in for the Testcontainers Pub/Sub emulator container: instead of starting a
// Docker container it runs the in-memory Pub/Sub server on 127.0.0.1. Own code, written from
// what the callers need.
package org.testcontainers.containers;

import com.meltatia.stubs.pubsub.InMemoryPubsubServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.testcontainers.utility.DockerImageName;

public class PubSubEmulatorContainer implements AutoCloseable {
    private InMemoryPubsubServer server;

    /**
     * Unlike Testcontainers, this stub never checks the image against the emulator image.
     */
    public PubSubEmulatorContainer(DockerImageName dockerImageName) {
        // The image name is not used: no container is started.
    }

    public void start() {
        if (server != null) {
            return;
        }
        try {
            server = new InMemoryPubsubServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException("in-memory Pub/Sub server did not start", e);
        }
    }

    public String getEmulatorEndpoint() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.endpoint();
    }

    @Override
    public void close() {
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
