package com.meltatia.dispatch;

import com.google.protobuf.Message;

/**
 * Marks a handler that changes no state.
 */
public interface ReadOnlyHandler<REQ extends Message, RESP extends Message.Builder> {}
