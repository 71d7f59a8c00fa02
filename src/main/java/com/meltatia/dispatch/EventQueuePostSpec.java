/*
 * A post spec whose content pack() supplies as a packed Any.
 */
package com.meltatia.dispatch;

import com.google.protobuf.Any;

public interface EventQueuePostSpec extends QueuePostSpec {
    Any pack();
}
