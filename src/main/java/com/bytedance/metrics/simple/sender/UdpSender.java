package com.bytedance.metrics.simple.sender;

import com.bytedance.metrics.UdpMetricsClient;

import java.io.IOException;

/**
 * Sends each command to the agent through a UdpMetricsClient with an empty prefix, since the
 * names come prefixed. A command with a timestamp goes as a ts_store.
 */
public class UdpSender implements Sender {
    private final UdpMetricsClient client = new UdpMetricsClient("");

    @Override
    public void send(Command[] commands) throws IOException {
        for (Command command : commands) {
            // The client drops a metric with null tags without a word, so they go as "".
            String tags = command.tags == null ? "" : command.tags;
            if (command.timestamp > 0) {
                client.emitStoreWithTsAndTag(command.name, command.value, tags, command.timestamp);
            } else {
                client.emit(command.type.type, command.name, String.valueOf(command.value), tags);
            }
        }
    }
}
