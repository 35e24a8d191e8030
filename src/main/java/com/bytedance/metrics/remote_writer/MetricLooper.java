/*
 * Collects named AtomicLong counters and, on one daemon thread, sends each one's current value as
 * a store through a UdpMetricsClient under the given prefix. Callers update the counters that
 * register hands out, and report reads them. The first report runs one period after construction,
 * then at that fixed rate. join stops the schedule and sends no last report.
 */
package com.bytedance.metrics.remote_writer;

import com.bytedance.metrics.NamedThreadFactory;
import com.bytedance.metrics.UdpMetricsClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends every registered counter to the agent as a store, every REPORT_PERIOD_SECONDS, on one
 * daemon thread.
 */
public class MetricLooper {
    private static final Logger LOG = LoggerFactory.getLogger(MetricLooper.class);
    private static final int REPORT_PERIOD_SECONDS = 10;

    private final UdpMetricsClient client;
    /**
     * This is a concurrent map, so register can run while report iterates over it. Registering a
     * name twice keeps only the newer counter.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    MetricLooper(String metric_prefix) {
        client = new UdpMetricsClient(metric_prefix);
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("metric-looper", true));
        executor.scheduleAtFixedRate(this::report, REPORT_PERIOD_SECONDS, REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    AtomicLong register(String name) {
        AtomicLong counter = new AtomicLong(0);
        counters.put(name, counter);
        return counter;
    }

    /**
     * Values go out as they stand and are never reset, so they are running totals. An IOException
     * on one name is logged, and the rest are still sent.
     */
    private void report() {
        for (Map.Entry<String, AtomicLong> entry : counters.entrySet()) {
            try {
                client.emitStore(entry.getKey(), entry.getValue().get());
            } catch (IOException e) {
                LOG.warn("Unable to report writer metric {}", entry.getKey(), e);
            }
        }
    }

    /**
     * Stops the loop and waits for a report in progress to end.
     */
    void join() {
        executor.shutdown();
        try {
            // join waits at most one period, and returns anyway if the report has not ended by
            // then or the wait is interrupted.
            executor.awaitTermination(REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for the metric looper");
        }
    }
}
