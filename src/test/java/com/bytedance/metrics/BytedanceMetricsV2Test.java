/*
 * Exercises the builder-made client: tags given as a separate braced string, the gauge lookup,
 * call tracing, timestamped stores, the refusal of malformed tags, and the sweep of idle metrics
 * whose thread ends on close.
 */
package com.bytedance.metrics;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.bytedance.metrics.AgentLines.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BytedanceMetricsV2Test {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentLines.start();
    }

    @Test
    public void emitsReachTheAgent() throws Exception {
        BytedanceMetricsV2 metrics = BytedanceMetricsV2.newBuilder().setPrefix("v2").build();
        // Pairs inside the braces are split by | and arrive without the braces.
        metrics.emitCounter("req", 2, "{a=1|b=2}");
        // The pid tag is appended after the given tags.
        metrics.emitCounterWithPID("started", 1, "{a=1}");
        metrics.emitTimer("lat", 5, "{a=1}");
        metrics.emitHistogram("size", 3);
        metrics.emitGauge("depth", "{a=1}", name -> 9L);
        // The gauge is keyed by name plus tags. The lookup returns the registered gauge's 9, not
        // the fallback function's 0.
        assertEquals(9L, metrics.getGaugeValue("depth{a=1}", name -> 0L));
        try (CallTracer tracer = metrics.callTracer("rpc").get()) {
            Thread.sleep(1);
        }
        metrics.emitStore("disk{host=h2}", 1.5, 1700000030);
        metrics.getReporter().report();

        await("udp: store v2.req 2.0 a=1|b=2");
        await("udp: store v2.started 1.0 a=1|pid=");
        await("udp: store v2.lat.p50 5.0 a=1");
        await("udp: store v2.size.pct50 3.0");
        await("udp: store v2.depth 9.0 a=1");
        await("udp: store v2.rpc.throughput 1.0");
        await("udp: store v2.rpc.latency.counter 1.0");
        await("udp: ts_store v2.disk 1.5 host=h2 1700000030");
    }

    @Test
    public void malformedTagsAreRefused() {
        BytedanceMetricsV2 metrics = BytedanceMetricsV2.newBuilder().setPrefix("v2tags").build();
        // A missing '=', missing braces, an empty key, an empty value and a bad second pair must
        // each throw IllegalArgumentException, and the registry must stay empty afterwards.
        for (String tags : new String[]{"{a}", "a=1", "{=1}", "{a=}", "{a=1| b=}"}) {
            try {
                metrics.emitCounter("req", 1, tags);
                // Only IllegalArgumentException is caught, so reaching this line fails the test.
                throw new AssertionError("accepted " + tags);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(metrics.getRegistry().getMetrics().isEmpty());
    }

    @Test
    public void idleMetricsAreSweptAfterTheTtl() throws Exception {
        // Counting before the build keeps sweep threads of other clients out of the result.
        long sweepers = sweeperThreads();
        // With 200 ms set, the eight 100 ms steps span four such periods. idle and store are never
        // touched again and are swept, while busy is emitted at every step and stays.
        BytedanceMetricsV2 metrics = BytedanceMetricsV2.newBuilder().setPrefix("v2ttl").setTllInMs(200).build();
        metrics.emitCounter("idle", 1, null);
        metrics.emitStore("store", 1, 1700000000);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            metrics.emitCounter("busy", 1, null);
        }
        assertEquals(1, metrics.getRegistry().getMetrics().size());
        assertTrue(metrics.getRegistry().getMetrics().containsKey("busy"));
        assertTrue(metrics.getStoreMetrics().isEmpty());

        // close ends the sweep's thread
        metrics.close();
        // A thread does not end at once, so this polls for up to 50 × 20 = 1000 ms.
        for (int i = 0; i < 50 && sweeperThreads() > sweepers; i++) {
            Thread.sleep(20);
        }
        assertEquals(sweepers, sweeperThreads());
    }

    private static long sweeperThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("expire")).count();
    }
}
