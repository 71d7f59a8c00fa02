/*
 * A post spec that carries serialized bytes, a packed body and a message id.
 */
package com.meltatia.dispatch;

import com.google.protobuf.Any;

import java.util.UUID;

public interface NotifyQueuePostSpec extends QueuePostSpec {
    byte[] toByteArray();

    Any body();

    UUID messageId();
}
