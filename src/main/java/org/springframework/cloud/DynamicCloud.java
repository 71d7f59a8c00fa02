package org.springframework.cloud;

import com.meltatia.ups.RawServiceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services bound to this application; services can be added while it runs.
 */
public class DynamicCloud {
    /**
     * A copy-on-write list lets readers iterate without locking while services are added from
     * other threads.
     */
    private final List<RawServiceInfo> services = new CopyOnWriteArrayList<>();

    public void add(RawServiceInfo service) {
        services.add(service);
    }

    public List<RawServiceInfo> services() {
        // This is the live list, not a snapshot, so later adds show up in it.
        return services;
    }
}
