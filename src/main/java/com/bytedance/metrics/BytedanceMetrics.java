/*
 * Keeps one shared metric registry and its reporter behind static methods, so callers can create
 * and look up timers, counters, histograms and gauges by name from anywhere. Initialization builds
 * the registry and starts the reporter on a fixed period. The factory methods read the singleton's
 * fields, so initialization must come first. Tag maps are turned into a "{k=v,...}" suffix on the
 * metric name, optionally with the process id, so each tagged variant is its own registry entry.
 * The flush, join, stop and resubmit methods pass straight through to the reporter.
 */
package com.bytedance.metrics;

import com.bytedance.metrics.remote_writer.FlushResult;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytedanceMetrics {
    private static final Logger LOG = LoggerFactory.getLogger(BytedanceMetrics.class);

    /**
     * Passed to reporter.start, so every registered metric is reported once every 10 seconds.
     */
    private static final int REPORT_PERIOD_SECONDS = 10;
    /**
     * Sample count given to each sliding-window reservoir when a timer or histogram is built
     * without an explicit size.
     */
    private static final int DEFAULT_MEASUREMENT_WINDOW_SIZE = 65536;

    /**
     * Holds the process-id tag, for example "pid=1234", which the *WithPID methods append to the
     * tag suffix.
     */
    private static final String procIdTagKV;
    static {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String jvmName = runtime.getName();
        // The runtime name is commonly "pid@host", so the text before the first '@' is kept. With
        // no '@', the whole name is used.
        procIdTagKV = "pid=" + jvmName.split("@")[0];
    }

    private BytedanceMetricsReporter reporter;
    private MetricRegistry registry;
    /**
     * Starts empty so the first equals check fails for any valid prefix, because empty prefixes
     * are rejected before that check.
     */
    private static String metricPrefix = "";

    private static BytedanceMetrics instance;
    /**
     * Only ever called from the synchronized initialize_with_backend, which creates the singleton
     * on first use and reuses it for every later prefix.
     */
    private static void newInstance() {
        if(instance == null) {
            synchronized(BytedanceMetrics.class) {
                if(instance == null) {
                    instance = new BytedanceMetrics();
                }
            }
        }
    }

    private BytedanceMetrics() {
    }

    /**
     * An empty producer_name leaves the reporter without a writer backend, so flush,
     * stopProducerWriter and resubmitKafkaPacket only log.
     */
    public static void initialize(String prefix) {
        initialize_with_backend(prefix, "", "");
    }

    public static void initialize(String prefix, String producer_name) {
        initialize_with_backend(prefix, producer_name, "");
    }

    public static void initialize(String prefix, String producer_name, String dc) {
        initialize_with_backend(prefix, producer_name, dc);
    }

    /**
     * A second call with the same prefix does nothing, even when producer_name or dc differ. A
     * different prefix closes the earlier reporter, after its last report, and builds a new registry
     * and reporter. Metrics taken from the earlier registry are then no longer reported.
     */
    private static synchronized void initialize_with_backend(String prefix, String producer_name, String dc) {
        if(prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("prefix is null or empty");
        }
        if(metricPrefix.equals(prefix)) {
            // already initialized with this prefix
            return;
        }
        metricPrefix = prefix;
        newInstance();
        if (instance.reporter != null) {
            instance.reporter.close();
        }
        // A fresh registry is built, so metrics from an earlier prefix are not carried over to the
        // new reporter.
        instance.registry = new MetricRegistry();
        instance.reporter = BytedanceMetricsReporter.forRegistry(instance.registry)
            .prefixedWith(prefix)
            .convertRatesTo(TimeUnit.SECONDS)
            .convertDurationsTo(TimeUnit.MILLISECONDS)
            .producer_service(producer_name)
            .data_center(dc)
            .build();
        instance.reporter.start(REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    // for tags
    public static String getTagKVs(Map<String, String> tagKVs) {
        return getTagKVs(tagKVs, "");
    }

    public static String getTagKVsWithPID(Map<String, String> tagKVs) {
        return getTagKVs(tagKVs, procIdTagKV);
    }

    /**
     * Builds the tag suffix in the map's iteration order. For example {a=1,b=2} with the pid
     * attached gives "{a=1,b=2,pid=1234}", and a null or empty map gives "{pid=1234}" or "{}".
     * Keys and values are appended as they are, so two maps with the same entries but a different
     * iteration order produce different names.
     */
    private static String getTagKVs(Map<String, String> tagKVs, String attachTagKV) {
        if (tagKVs == null || tagKVs.isEmpty()) {
            return "{" + attachTagKV + "}";
        }
        StringBuilder str = new StringBuilder(256);
        str.append('{');
        boolean nonFirst = false;
        for (Map.Entry<String, String> tag : tagKVs.entrySet()) {
            if (nonFirst) {
                str.append(',');
            }
            nonFirst = true;
            str.append(tag.getKey()).append('=').append(tag.getValue());
        }
        // attach additional tag, like pid
        if (attachTagKV.length() > 0) {
            if (nonFirst) {
                str.append(',');
            }
            str.append(attachTagKV);
        }
        str.append('}');
        return str.toString();
    }
    // for tags end

    // for timer

    public static Timer timer(String name) {
        return timer(name, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    public static Timer timerWithPID(String name) {
        return timerWithPID(name, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }
    
    public static Timer timerWithPID(String name, int windownSize) {
        // Uses an empty map, so the name becomes name + "{pid=...}".
        return timerWithPID(name, Collections.emptyMap(), windownSize);
    }

    public static Timer timerWithPID(String name, Map<String, String> tagKVs, int windownSize) {
        return timer(name + getTagKVsWithPID(tagKVs), windownSize);
    }

    /**
     * If a timer with this name already exists, the registry returns it and windowSize is ignored.
     * The reservoir size only applies to the first creation.
     */
    public static Timer timer(String name, int windowSize) {
        assert(instance.reporter != null);
        return instance.registry.timer(name, () -> new Timer(new LockFreeSlidingWindowReservoir(windowSize)));
    }
    // for timer end

    public static Counter counter(String name) {
        // The assert runs only with assertions enabled, so calling before initialize still depends
        // on instance being set.
        assert(instance.registry != null);
        return instance.registry.counter(name);
    }

    public static Counter counterWithPID(String name) {
        return counterWithPID(name, Collections.emptyMap());
    }

    public static Counter counterWithPID(String name, Map<String, String> tagKVs) {
        return counter(name + getTagKVsWithPID(tagKVs));
    }

    public static Histogram histogram(String name) {
        return histogram(name, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    /**
     * As with timers, a repeated name returns the existing histogram and windowSize is only used
     * on first creation.
     */
    public static Histogram histogram(String name, int windowSize) {
        assert(instance.registry != null);
        return instance.registry.histogram(name, new MetricRegistry.MetricSupplier<Histogram>() {
            @Override
            public Histogram newMetric() {
                 return new Histogram(new LockFreeSlidingWindowReservoir(windowSize));
            }
        });
    }

    /**
     * The gauge calls compute with its own name each time it is read, so one function can serve
     * several gauges.
     */
    public static Gauge gauge(String name, Function<Object, Long> compute) {
        assert(instance.registry != null);
        return instance.registry.gauge(name, new MetricRegistry.MetricSupplier<Gauge>() {
            @Override
            public Gauge newMetric() {
                return () -> compute.apply(name);
            }
        });
    }

    /**
     * The store is built by the current reporter from the parsed name. A store created before a
     * re-initialization keeps the old reporter.
     */
    public static TsStore ts_store(String name) throws IOException {
        assert(instance.reporter != null);
        return instance.reporter.createTsStore(name);
    }

    public static Supplier<CallTracer> callTracer(String name) {
        assert(instance.registry != null);
        // The counter and timer are registered once, here, and every CallTracer the supplier
        // creates shares them.
        final Counter throughput = counter(name + ".throughput");
        final Timer latency = timer(name + ".latency");

        return () -> new CallTracer(throughput, latency);
    }

    public static Supplier<CallTracer> callTracer(String name, String suffix) {
        assert(instance.registry != null);
        // The suffix goes after ".throughput" and ".latency". For example, name "rpc" with suffix
        // "{m=get}" gives "rpc.throughput{m=get}".
        final Counter throughput = counter(name + ".throughput" + suffix);
        final Timer latency = timer(name + ".latency" + suffix);

        return () -> new CallTracer(throughput, latency);
    }

    public static boolean remove(String name) {
        // Returns false when no metric with that name is registered.
        return instance.registry.remove(name);
    }

    public static MetricRegistry getRegistry() {
        assert(instance.registry != null);
        return instance.registry;
    }

    public static BytedanceMetricsReporter getReporter() {
        assert(instance.reporter != null);
        return instance.reporter;
    }

    public static void close() {
        // Only the reporter is stopped. A later initialize with the same prefix returns early and
        // does not start it again.
        instance.reporter.close();
    }

    public static void join()  {
        assert(instance.reporter != null);
        instance.reporter.join();
    }

    public static void stopProducerWriter() {
        assert(instance.reporter != null);
        instance.reporter.stopProducerWriter();
    }

    /**
     * Returns null when the reporter has no writer backend, meaning no producer name was given.
     */
    public static FlushResult flush(long timeout, boolean failedRetryTimeout) {
        assert (instance.reporter != null);
        return instance.reporter.flush(timeout, failedRetryTimeout);
    }

    public static FlushResult flush(long timeout) {
        assert (instance.reporter != null);
        return flush(timeout, false);
    }

    public static void resubmitKafkaPacket(String content) {
        assert(instance.reporter != null);
        // The content is trimmed before it is pushed to the writer backend.
        instance.reporter.resubmitKafkaPacket(content.trim());
    }
}
