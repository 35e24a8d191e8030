/*
 * Checks that metrics made through the static facade with prefix app reach the agent as store and
 * ts_store lines. Each test calls report() itself instead of waiting for the schedule, then awaits
 * the expected start of a line. AgentLines keeps every line ever received, so a line sent by an
 * earlier test can also satisfy an await.
 */
package com.bytedance.metrics;

import com.codahale.metrics.MetricRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.bytedance.metrics.AgentLines.await;
import static org.junit.Assert.assertEquals;

public class BytedanceMetricsTest {

    @BeforeClass
    public static void initialize() throws Exception {
        // AgentLines.start runs first because it must come before anything is sent.
        AgentLines.start();
        BytedanceMetrics.initialize("app");
    }

    @Test
    public void registryMetricsReachTheAgent() throws Exception {
        BytedanceMetrics.counter("req{a=1}").inc(3);
        // The pid value changes from run to run, so only the tag name is matched.
        BytedanceMetrics.counterWithPID("started").inc();
        BytedanceMetrics.counter("hits" + BytedanceMetrics.getTagKVs(Collections.singletonMap("b", "2"))).inc();
        // A timer is sent as several stores, such as p99 in milliseconds, counter and m1_rate. The
        // rate varies, so its value is left out of the match. A histogram's percentiles use the
        // pct prefix instead.
        BytedanceMetrics.timer("lat").update(5, TimeUnit.MILLISECONDS);
        BytedanceMetrics.histogram("size").update(7);
        BytedanceMetrics.gauge("queue", name -> 4L);
        BytedanceMetrics.getReporter().report();

        await("udp: store app.req 3.0 a=1");
        await("udp: store app.started 1.0 pid=");
        await("udp: store app.hits 1.0 b=2");
        await("udp: store app.lat.p99 5.0");
        await("udp: store app.lat.counter 1.0");
        await("udp: store app.lat.m1_rate ");
        await("udp: store app.size.pct50 7.0");
        await("udp: store app.queue 4.0");
    }

    @Test
    public void tsStoreSendsItsTimestamp() throws Exception {
        BytedanceMetrics.ts_store("cpu{host=h1}").emit(0.5, 1700000000);
        await("udp: ts_store app.cpu 0.5 host=h1 1700000000");
    }

    @Test
    public void callTracerCountsAndTimesTheCall() throws Exception {
        try (CallTracer tracer = BytedanceMetrics.callTracer("rpc").get()) {
            Thread.sleep(2);
        }
        // The tracer's metrics are held in the registry without the prefix, which is added only
        // when they are reported.
        assertEquals(1, BytedanceMetrics.getRegistry().counter("rpc.throughput").getCount());
        assertEquals(1, BytedanceMetrics.getRegistry().timer("rpc.latency").getSnapshot().size());
        BytedanceMetrics.getReporter().report();
        await("udp: store app.rpc.throughput 1.0");
        await("udp: store app.rpc.latency.counter 1.0");
    }

    @Test
    public void aReporterBuiltDirectlySendsOnClose() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        BytedanceMetricsReporter reporter = BytedanceMetricsReporter.forRegistry(registry).prefixedWith("built").build();
        registry.counter("closed").inc(2);
        reporter.start(10, TimeUnit.SECONDS);
        // close sends a final report, so the counter arrives without waiting out the ten-second
        // period.
        reporter.close();
        await("udp: store built.closed 2.0");
    }

    @Test
    public void gaugesReportBoxedNumbersAndZeroForOtherValues() throws Exception {
        // Integer, Float and Byte gauges are sent as doubles. Text, null and even BigDecimal,
        // though it is a Number, are sent as 0.0.
        MetricRegistry registry = new MetricRegistry();
        registry.gauge("int", () -> () -> 7);
        registry.gauge("float", () -> () -> 1.5f);
        registry.gauge("byte", () -> () -> (byte) 3);
        registry.gauge("text", () -> () -> "x");
        registry.gauge("decimal", () -> () -> BigDecimal.ONE);
        registry.gauge("null", () -> () -> null);
        BytedanceMetricsReporter.forRegistry(registry).prefixedWith("gauges").build().report();
        await("udp: store gauges.int 7.0");
        await("udp: store gauges.float 1.5");
        await("udp: store gauges.byte 3.0");
        await("udp: store gauges.text 0.0");
        await("udp: store gauges.decimal 0.0");
        await("udp: store gauges.null 0.0");
    }
}
