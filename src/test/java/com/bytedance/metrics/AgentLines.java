package com.bytedance.metrics;

import standins.MetricsAgent;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;

/**
 * Keeps every line the agent stand-in receives, as
 * "transport: type name value tags timestamp".
 */
public class AgentLines {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static MetricsAgent agent;

    /**
     * Starts the agent stand-in unless it runs already; call it before anything is sent.
     */
    public static synchronized void start() throws IOException {
        if (agent == null) {
            agent = new MetricsAgent((transport, line) -> LINES.add(transport + ": " + line));
        }
    }

    /**
     * Waits up to timeoutMs for a line that starts with start, and returns it.
     */
    public static String await(String start, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            for (String line : LINES) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        fail("the agent received no line starting with \"" + start + "\"");
        return null;
    }

    public static String await(String start) throws InterruptedException {
        return await(start, 5000);
    }
}
