package com.meltatia.common;

import com.google.common.base.CaseFormat;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public final class PlatformUtil {
    private PlatformUtil() {}

    /**
     * Last segment of a class name or type URL, UpperCamel to lower_underscore:
     * "type.googleapis.com/google.pubsub.v1.PubsubMessage" gives "pubsub_message".
     */
    public static String toLowerUnderscore(String name) {
        // The prefixed "/" and "." make a name without a slash or a dot come back whole. For
        // example, "FooBar" gives "foo_bar"; an empty name gives "".
        String last = StringUtils.substringAfterLast("." + StringUtils.substringAfterLast("/" + name, "/"), ".");
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, last);
    }

    /**
     * True for "localhost" and loopback addresses, with or without a port.
     */
    public static boolean isLocalHost(String url) {
        String host = HostAndPort.fromString(StringUtils.substringAfterLast("/" + url, "/")).getHost();
        // Host names other than "localhost" are not resolved; only IP literals are checked for
        // loopback.
        return "localhost".equalsIgnoreCase(host) || (InetAddresses.isInetAddress(host) && InetAddresses.forString(host).isLoopbackAddress());
    }

    public static UUID randomUUID() {
        return UUID.randomUUID();
    }
}
