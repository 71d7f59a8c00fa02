package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;

/**
 * Configuration of a local application instance, as the cloud would give it: app id and slot.
 */
public class MockCloud {
    public static MockCloud newMock() {
        return new MockCloud();
    }

    public ApplicationConfig build() {
        ApplicationConfig cfg = new ApplicationConfig();
        // These override the "app" default of the application id.
        cfg.setLocalProperty("cloud.app-id", "mock-app");
        // Kept as text, because the instance index property is typed String.
        cfg.setLocalProperty("cloud.app-instance-index", "0");
        return cfg;
    }
}
