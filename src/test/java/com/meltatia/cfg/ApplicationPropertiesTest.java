/*
 * Checks that a property object reads the configuration afresh on each get(), and that asking for
 * a required service that is not bound fails with the service name in the message.
 */
package com.meltatia.cfg;

import com.meltatia.boot.MockCloud;
import com.meltatia.ups.UPSs;

import java.time.Duration;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.DynamicCloud;

class ApplicationPropertiesTest {

    @Test
    void propertiesReadTheLiveValueOrTheDefault() {
        ApplicationConfig cfg = MockCloud.newMock().build();
        ApplicationProperties props = new ApplicationProperties(cfg);
        // ApplicationProperties is created before the overrides below, so the later results show
        // get() is not fixed at construction; no override is set yet here.
        Assertions.assertEquals(Duration.ofSeconds(1), props.PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD.get());
        cfg.setLocalProperty("pubsub.network-trip.alert.threshold", Duration.ofMillis(250));
        Assertions.assertEquals(Duration.ofMillis(250), props.PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD.get());
        // A string value is parsed too: "30s" becomes thirty seconds.
        cfg.setLocalProperty("pubsub.network-trip.alert.threshold", "30s");
        Assertions.assertEquals(Duration.ofSeconds(30), props.PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD.get());
    }

    @Test
    void missingRequiredServiceIsNamed() {
        NoSuchElementException e = Assertions.assertThrows(NoSuchElementException.class,
                () -> UPSs.findRequiredServiceInfoByName(new DynamicCloud(), "pubsub"));
        Assertions.assertTrue(e.getMessage().contains("pubsub"), e.getMessage());
    }
}
