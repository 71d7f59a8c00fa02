// Test stand-in for Testcontainers' DockerImageName: only keeps the image name, since the
// tests run an in-memory Pub/Sub server instead of a container. Own code, written from what
// the callers need.
package org.testcontainers.utility;

public final class DockerImageName {
    private final String name;

    private DockerImageName(String name) {
        this.name = name;
    }

    /**
     * Keeps the string as given, without parsing it as Testcontainers does.
     */
    public static DockerImageName parse(String fullImageName) {
        return new DockerImageName(fullImageName);
    }

    @Override
    public String toString() {
        return name;
    }
}
