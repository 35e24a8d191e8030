package com.bytedance.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;

/**
 * Traces one call: timing starts when the tracer is created, and close() counts the call on
 * throughput and records the elapsed time on latency.
 */
public class CallTracer implements AutoCloseable {
    private final Counter throughput;
    private final Timer.Context latency;

    CallTracer(Counter throughput, Timer latency) {
        this.throughput = throughput;
        this.latency = latency.time();
    }

    @Override
    public void close() {
        throughput.inc();
        latency.stop();
    }
}
