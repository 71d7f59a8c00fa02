package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.RawServiceInfo;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the application context over a set of configurations and hands out the platform services.
 */
public interface Bootstrap {
    ApplicationProperties props();

    ApplicationConfig cfg();

    Tracer tracer();

    MeterRegistry meterRegistry();

    /**
     * Adds a user-provided service to the cloud services the context sees.
     */
    void addUps(RawServiceInfo service);

    ConfigurableApplicationContext run(String[] args);

    default ConfigurableApplicationContext run() {
        // Starts with no command-line arguments.
        return run(new String[0]);
    }

    /**
     * Closes the context that run() started.
     */
    void shutdown();
}
