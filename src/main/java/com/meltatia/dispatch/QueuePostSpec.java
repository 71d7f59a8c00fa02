package com.meltatia.dispatch;

import com.meltatia.api.Topic;

import io.netty.util.AsciiString;

import java.util.Optional;

/**
 * Where a post goes; a routing key keeps the posts that share it in order.
 */
public interface QueuePostSpec {
    /**
     * Destination of the post.
     */
    Topic topic();

    /**
     * Empty when the post has no ordering key.
     */
    Optional<AsciiString> routingKey();
}
