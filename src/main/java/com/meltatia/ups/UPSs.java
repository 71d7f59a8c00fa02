/*
 * Finds a service bound to the app by exact, case-sensitive name. When names repeat, the first
 * match wins.
 */
package com.meltatia.ups;

import java.util.NoSuchElementException;
import java.util.Optional;

import org.springframework.cloud.DynamicCloud;

public final class UPSs {
    private UPSs() {}

    public static Optional<RawServiceInfo> findServiceInfoByName(DynamicCloud cloud, String name) {
        return cloud.services().stream().filter(si -> si.name().equals(name)).findFirst();
    }

    public static RawServiceInfo findRequiredServiceInfoByName(DynamicCloud cloud, String name) {
        // Throws NoSuchElementException naming the service when no binding matches.
        return findServiceInfoByName(cloud, name).orElseThrow(() -> new NoSuchElementException("no service bound with name: " + name));
    }
}
