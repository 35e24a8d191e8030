package com.bytedance.metrics.simple.sender;

import java.io.IOException;

/**
 * Sends one batch of queued metrics.
 */
public interface Sender {
    void send(Command[] commands) throws IOException;
}
