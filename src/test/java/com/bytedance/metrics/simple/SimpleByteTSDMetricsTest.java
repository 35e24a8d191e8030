/*
 * Checks SimpleByteTSDMetrics three ways: emits each metric type and waits for its line from the
 * agent that AgentLines starts once per class, checks which prefixes and tags are refused, and
 * records batches to see when a full queue is sent.
 */
package com.bytedance.metrics.simple;

import com.bytedance.metrics.AgentLines;
import com.bytedance.metrics.simple.sender.Command;
import com.bytedance.metrics.simple.sender.MetricType;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.bytedance.metrics.AgentLines.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SimpleByteTSDMetricsTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentLines.start();
    }

    @Test
    public void queuedMetricsReachTheAgent() throws Exception {
        SimpleByteTSDMetrics metrics = SimpleByteTSDMetrics.builder().prefix("svc").build();
        metrics.emitCounter("hits", 2, "{a=1,b=2}");
        metrics.emitStore("mem", 3, null);
        metrics.emitTimer("lat", 4, "{}");
        metrics.emitRateCounter("rate", 5, null);
        metrics.emitMeter("meter", 6, "{a=1}");
        metrics.emitTsStore("lag", 5, null, 1700000012345L);

        // The expected line shows the value as a double, and the tags "{a=1,b=2}" as "a=1|b=2".
        await("udp: counter svc.hits 2.0 a=1|b=2");
        await("udp: store svc.mem 3.0");
        await("udp: timer svc.lat 4.0");
        await("udp: rate_counter svc.rate 5.0");
        await("udp: meter svc.meter 6.0 a=1");
        // Empty tags leave two spaces, and 1700000012345 ms is expected as 1700000010, whole
        // seconds rounded down to a multiple of ten.
        await("udp: ts_store svc.lag 5.0  1700000010");
    }

    @Test
    public void buildAndTagRules() {
        SimpleByteTSDMetrics metrics = SimpleByteTSDMetrics.builder().prefix("rules").build();
        // Refused: a prefix ending in a dot, tags without braces, an empty key, an empty value.
        expectRefused(() -> SimpleByteTSDMetrics.builder().prefix("rules.").build());
        expectRefused(() -> metrics.emitCounter("c", 1, "a=1"));
        expectRefused(() -> metrics.emitCounter("c", 1, "{=1}"));
        expectRefused(() -> metrics.emitCounter("c", 1, "{a=1,b=}"));
    }

    @Test
    public void aFullQueueIsSentOnTheNextEmit() {
        List<Command[]> batches = new CopyOnWriteArrayList<>();
        SimpleByteTSDMetrics metrics = SimpleByteTSDMetrics.builder().prefix("full")
                .maxPendingSize(100).emitIntervalMs(600000).sender(batches::add).build();
        for (int i = 0; i < 100; i++) {
            metrics.emitCounter("c", i, null);
        }
        assertEquals(0, batches.size());
        // The 101st emit finds 100 pending and sends them as one batch starting at value 0.
        metrics.emitCounter("c", 100, null);
        assertEquals(1, batches.size());
        assertEquals(100, batches.get(0).length);
        Command first = batches.get(0)[0];
        assertEquals("full.c", first.name);
        assertEquals(0, first.value, 0);
        assertEquals(MetricType.COUNTER, first.type);
    }

    private static void expectRefused(Runnable runnable) {
        try {
            runnable.run();
            // fail throws AssertionError, which this catch does not take, so an accepted call
            // fails the test.
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
