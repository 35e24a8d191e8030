/*
 * Keeps a MetricRegistry and a reporter built over it so callers can emit counters, gauges,
 * timers, histograms and timestamped store values by name plus an optional "{k=v|...}" tag suffix.
 * Each emit checks the tags, appends them to the metric name to form the registry key, fetches or
 * creates an expirable metric under that key and pushes its expiry forward by the TTL. A
 * single-thread scheduler runs tidyMetrics every TTL to drop registry entries and store entries
 * that report themselves expired. Instances come only from the builder, which starts the reporter
 * before construction, and close stops both the reporter and the expiry thread.
 */
package com.bytedance.metrics;

import com.bytedance.metrics.expirable_metrics.ExpirableCounter;
import com.bytedance.metrics.expirable_metrics.ExpirableGauge;
import com.bytedance.metrics.expirable_metrics.ExpirableHistogram;
import com.bytedance.metrics.expirable_metrics.ExpirableStore;
import com.bytedance.metrics.expirable_metrics.ExpirableTimer;
import com.bytedance.metrics.expirable_metrics.IExpirable;
import com.bytedance.metrics.remote_writer.FlushResult;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.sun.istack.NotNull;
import com.sun.istack.Nullable;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytedanceMetricsV2 {
    private static final Logger LOG = LoggerFactory.getLogger(BytedanceMetricsV2.class);

    /**
     * Period handed to reporter.start in build, so registry contents are reported every 10
     * seconds.
     */
    private static final int REPORT_PERIOD_SECONDS = 10;
    /**
     * Reservoir size of 65536 slots, used whenever a window size is omitted or not positive.
     */
    private static final int DEFAULT_MEASUREMENT_WINDOW_SIZE = 64 * 1024;
    private static final String procIdTagKV;
    static {
        // On JVMs whose runtime name has the form pid@host, a name such as "1234@box" yields
        // "pid=1234"; computed once per class load and shared by all instances.
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String jvmName = rt.getName();
        procIdTagKV = "pid=" + jvmName.split("@")[0];
    }

    private BytedanceMetricsReporter reporter;
    /**
     * Owned by this instance: build creates a fresh registry for each call, and the reporter reads
     * from the same object.
     */
    private MetricRegistry registry;
    /**
     * Both the expiry deadline added on each emit and the period of the tidy task.
     */
    private long ttlInMs;
    // metric, set of label pairs
    private ConcurrentHashMap<String, ExpirableStore> storeMetrics;

    private ScheduledExecutorService executor;


    private BytedanceMetricsV2(BytedanceMetricsReporter reporter, MetricRegistry registry, long ttlInMs){
        this.reporter = reporter;
        this.registry = registry;
        // A non-positive TTL, including the builder's unset 0, falls back to DEFAULT_EXPIRE_TIME_MS,
        // which is 12 hours.
        this.ttlInMs = ttlInMs <=0?IExpirable.DEFAULT_EXPIRE_TIME_MS:ttlInMs;
        storeMetrics = new ConcurrentHashMap<>(256);

        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("expire"));
        // The first tidy runs one TTL after construction and then once every TTL.
        executor.scheduleAtFixedRate(this::tidyMetrics, this.ttlInMs, this.ttlInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Works in two passes, first over the registry and then over the store map; each pass collects
     * expired keys without locking, then removes them under the instance monitor, which
     * getOrAddTimer also holds. The cast requires every registered metric to implement IExpirable.
     */
    private void tidyMetrics(){

        List<String> expiredMetrics = registry.getMetrics().entrySet().parallelStream().filter((metrics)
                -> ((IExpirable)(metrics.getValue())).isExpired()).map(Map.Entry::getKey).collect(Collectors.toList());

        if(!expiredMetrics.isEmpty()){
            synchronized(this) {
                expiredMetrics.parallelStream().forEach((key) -> {
                    // Goes through remove, so only the registry entry is dropped here; stores are
                    // handled by the second pass.
                    remove(key);
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("Remove expired metrics {} ", key);
                    }
                });
            }
        }

        List<String> expiredStores= storeMetrics.entrySet().parallelStream().filter((metrics)
                -> metrics.getValue().isExpired()).map(Map.Entry::getKey).collect(Collectors.toList());

        if(!expiredStores.isEmpty()){
            synchronized(this) {
                expiredStores.parallelStream().forEach((key) -> {
                    storeMetrics.remove(key);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Remove expired store {} ", key);
                    }
                });
            }
        }
    }

    public static ByteDanceMetricsBuilder newBuilder() {
        return new ByteDanceMetricsBuilder();
    }

    /**
     * Fields left unset stay as empty strings and a TTL of 0, which the constructor replaces with
     * the default TTL.
     */
    public static class ByteDanceMetricsBuilder {
        private String metricPrefix = "";
        private String produceName = "";
        private String dc = "";
        private MetricRegistry registry;
        private BytedanceMetricsReporter reporter;
        private long ttlInMs;

        private ByteDanceMetricsBuilder() {
        }

        public ByteDanceMetricsBuilder setPrefix(String prefix) {
            this.metricPrefix = prefix;
            return this;
        }

        public ByteDanceMetricsBuilder setProduceName(String produceName) {
            this.produceName = produceName;
            return this;
        }

        public ByteDanceMetricsBuilder setDC(String dc) {
            this.dc = dc;
            return this;
        }

        public ByteDanceMetricsBuilder setTllInMs(long ttlInMs){
            this.ttlInMs = ttlInMs;
            return this;
        }

        /**
         * Only the prefix is required; calling build twice gives two independent registries and
         * reporters, each already started.
         */
        public BytedanceMetricsV2 build() {
            if (metricPrefix == null || metricPrefix.isEmpty()) {
                throw new IllegalArgumentException("null or empty metric prefix");
            }

            this.registry = new MetricRegistry();
            // Rates are reported per second and durations in milliseconds; producer service and
            // data center are passed on even when empty.
            this.reporter = BytedanceMetricsReporter.forRegistry(registry)
                    .prefixedWith(this.metricPrefix)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .producer_service(this.produceName)
                    .data_center(this.dc)
                    .build();

            // The reporter is started here, before the metrics object exists, so reporting begins
            // even if no metric is emitted yet.
            this.reporter.start(REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);

            return new BytedanceMetricsV2(reporter, registry, this.ttlInMs);
        }
    }

    // gauge
    public void emitGauge(@NotNull String metricName, String tagKVs, Function<Object, Long> compute) {
        // The compute function is stored only when no gauge exists under the key; for an existing
        // gauge the new function is ignored and only the expiry is refreshed.
        assert registry != null;
        if (!isValidTagKvs(tagKVs)) {
            throw new IllegalArgumentException("incorrect format for tagKVs: " + tagKVs);
        }
        // A null tag string keeps the bare name; otherwise "latency" with "{a=b}" becomes the key
        // "latency{a=b}", so each tag combination is a separate metric.
        String name = tagKVs == null ? metricName : metricName + tagKVs;
        getOrAddGauge(name, compute);
    }


    // counter
    public void emitCounterWithPID(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs) {
        // The pid tag is added before validation, so "{a=b}" becomes "{a=b|pid=1234}" and null
        // becomes "{pid=1234}".
        emitCounter(metricName, value, getTagKVWithPID(tagKVs));

    }

    public void emitCounter(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs) {
        assert registry != null;
        if (!isValidTagKvs(tagKVs)) {
            throw new IllegalArgumentException("incorrect format for tagKVs: " + tagKVs);
        }
        String name = tagKVs == null ? metricName : metricName + tagKVs;
        // Counter.inc adds the value as given, so a negative value lowers the count.
        getOrAddCounter(name).inc(value);
    }

    private ExpirableCounter getOrAddCounter(String name){
        // Returns the counter already registered under the name, or creates an ExpirableCounter;
        // every access then moves its expiry to TTL from now.
        Counter counter = registry.counter(name,ExpirableCounter::new);
        assert counter instanceof  ExpirableCounter;
        return ((ExpirableCounter)counter).updateExpireTime(ttlInMs);
    }


    // timer
    public void emitTimerWithPID(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs) {
        // Pid variants delegate with milliseconds and the default window unless these are
        // supplied.
        emitTimer(metricName, value, getTagKVWithPID(tagKVs), TimeUnit.MILLISECONDS, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }


    public void emitTimerWithPID(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs,
            @Nullable TimeUnit timeUnit) {
        emitTimer(metricName, value, getTagKVWithPID(tagKVs), timeUnit, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }


    public void emitTimerWithPID(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs,
            @Nullable TimeUnit timeUnit,
            @NotNull int windowSize) {
        emitTimer(metricName, value, getTagKVWithPID(tagKVs), timeUnit, windowSize);
    }

    public void emitTimer(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs) {
        emitTimer(metricName, value, tagKVs, TimeUnit.MILLISECONDS, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    public void emitTimer(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs,
            @Nullable TimeUnit timeUnit) {
        emitTimer(metricName, value, tagKVs, timeUnit, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    public void emitTimer(
            @NotNull String metricName,
            @NotNull long value,
            @Nullable String tagKVs,
            @Nullable TimeUnit timeUnit,
            @Nullable int windowSize) {
        // A null time unit means milliseconds and a window of zero or less means the default size.
        assert registry != null;
        if (!isValidTagKvs(tagKVs)) {
            throw new IllegalArgumentException("incorrect format for tagKVs: " + tagKVs);
        }
        String name = tagKVs == null ? metricName : metricName + tagKVs;
        TimeUnit mTimeUnit = timeUnit == null ? TimeUnit.MILLISECONDS : timeUnit;
        int mWindowSize = windowSize <= 0 ? DEFAULT_MEASUREMENT_WINDOW_SIZE : windowSize;

        // The window size only matters when the timer is first created; later calls reuse the
        // existing reservoir whatever size they pass.
        getOrAddTimer(name,mWindowSize).update(value, mTimeUnit);
    }

    /**
     * Synchronized on the instance, the same monitor tidyMetrics holds while it removes expired
     * entries.
     */
    private synchronized ExpirableTimer getOrAddTimer(String name, int windowSize){

        Timer timer = registry.timer(name, () -> new ExpirableTimer(new LockFreeSlidingWindowReservoir(windowSize)));
        assert timer instanceof  ExpirableTimer;
        return ((ExpirableTimer)timer).updateExpireTime(ttlInMs);
    }

    /**
     * Single-argument variant used by callTracer, always with the default window size.
     */
    private synchronized ExpirableTimer getOrAddTimer(String name) {
        Timer timer = registry.timer(name, () -> new ExpirableTimer(new LockFreeSlidingWindowReservoir(DEFAULT_MEASUREMENT_WINDOW_SIZE)));
        assert timer instanceof  ExpirableTimer;
        return ((ExpirableTimer)timer).updateExpireTime(ttlInMs);
    }

    /**
     * valid format: {k1=v1|...|kn=vn}, tag key can not be empty and '=' can not be the last character
     */
    private boolean isValidTagKvs(String tagKVs) {
        if (tagKVs == null || tagKVs.isEmpty()) {
            return true;
        }
        if (!tagKVs.startsWith("{") || !tagKVs.endsWith("}")) {
            return false;
        }
        // Strips the braces and splits on '|'; each trimmed piece needs an '=' after its first
        // character and before its last, so "{a=1|b=2}" passes while "{=1}", "{a=}", "{a}" and
        // "{}" fail. Only the first '=' is checked, so "{a=b=c}" passes.
        String[] tags = tagKVs.substring(1, tagKVs.length() - 1).split("\\|");
        for (int i = 0; i < tags.length; ++i) {
            String tag = tags[i].trim();
            int idx = tag.indexOf("=");
            if (idx <= 0 || idx == tag.length() - 1) {
                return false;
            }
        }
        return true;
    }

    private String getTagKVWithPID(String tagKVs) {
        // Null or empty tags become just the pid tag inside braces.
        if (tagKVs == null || tagKVs.isEmpty()) {
            return "{" + procIdTagKV + "}";
        }

        // Drops the last character, expected to be '}', and appends "|pid=...}"; the result is
        // validated afterwards by the emit method it is passed to.
        return tagKVs.substring(0, tagKVs.length() - 1) + "|" + procIdTagKV + "}" ;
    }


    // histogram
    public void emitHistogram(@NotNull String name, @NotNull int value) {
        // Histograms use the name directly as the key: no tag check and no tag suffix.
        emitHistogram(name, value, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    public void emitHistogram(@NotNull String name, @NotNull long value) {
        emitHistogram(name, value, DEFAULT_MEASUREMENT_WINDOW_SIZE);
    }

    public void emitHistogram(@NotNull String name, @NotNull int value, @Nullable int windowSize) {
        getOrAddHistogram(name,windowSize).update(value);
    }

    public void emitHistogram(@NotNull String name, @NotNull long value, @Nullable int windowSize) {
        getOrAddHistogram(name,windowSize).update(value);
    }

    private ExpirableHistogram getOrAddHistogram(String name, int windowSize){

        assert registry != null;
        // As with timers, the window size applies only when the histogram is first created.
        int mWindowSize = windowSize <= 0 ? DEFAULT_MEASUREMENT_WINDOW_SIZE : windowSize;
        Histogram histogram = registry.histogram(name,
                () -> new ExpirableHistogram(new LockFreeSlidingWindowReservoir(mWindowSize)));
        assert histogram instanceof  ExpirableHistogram;

        return ((ExpirableHistogram)histogram).updateExpireTime(ttlInMs);
    }

    // gauge
    public Object getGaugeValue(@NotNull String name, @NotNull Function<Object, Long> compute) {
        assert registry != null;
        // Reading registers the gauge if it is missing, and refreshes its expiry either way.
        return getOrAddGauge(name, compute).getValue();
    }

    private ExpirableGauge getOrAddGauge(String name, Function<Object, Long> compute){
        // The compute function receives the full registry key, tags included, each time the gauge
        // is read.
        Gauge gauge = registry.gauge(name, () -> new ExpirableGauge(() -> compute.apply(name)));
        assert  gauge instanceof  ExpirableGauge;
        return ((ExpirableGauge)gauge).updateExpireTime(ttlInMs);
    }

    // tsstore
    public void emitStore(String name, double value, long timestamp) throws IOException {
        // Stores live in their own map keyed by the raw name, outside the registry, and expire
        // through the second pass of tidyMetrics.
        getOrAddTsStore(name).emit(value,timestamp);
    }

    public void emitStoreOverMs(String name, double value, long timestamp) throws IOException {
        getOrAddTsStore(name).emitOverMs(value,timestamp);
    }

    /**
     * An existing store only has its expiry refreshed; otherwise the reporter creates a TsStore
     * for the name, which is wrapped, given an expiry and added to the map.
     */
    private ExpirableStore getOrAddTsStore(String name) throws IOException {
        assert reporter !=null;
        ExpirableStore expirableStore = storeMetrics.get(name);

        if(expirableStore != null){
            return expirableStore.updateExpireTime(ttlInMs);
        }

        expirableStore = new ExpirableStore(reporter.createTsStore(name)).updateExpireTime(ttlInMs);
        storeMetrics.put(name, expirableStore);

        return expirableStore;
    }



    public Supplier<CallTracer> callTracer(String name) {
        // Registers "<name>.throughput" and "<name>.latency" and refreshes their expiry now; every
        // tracer the supplier returns shares these same two metrics.
        assert registry != null;
        Counter throughput = getOrAddCounter(name + ".throughput");
        Timer latency = getOrAddTimer(name + ".latency");

        return () -> new CallTracer(throughput, latency);
    }

    public Supplier<CallTracer> callTracer(String name, String suffix) {
        assert registry != null;
        // The suffix follows the metric kind and is not validated, so name "rpc" with suffix
        // "{m=get}" gives "rpc.throughput{m=get}" and "rpc.latency{m=get}".
        Counter throughput = getOrAddCounter(name + ".throughput" + suffix);
        Timer latency = getOrAddTimer(name + ".latency" + suffix);
        return () -> new CallTracer(throughput, latency);
    }


    public boolean remove(String name) {
        assert registry != null;
        // Removes only from the registry; a store under the same name is left in the store map.
        return registry.remove(name);
    }

    public MetricRegistry getRegistry() {
        assert registry != null;
        return registry;
    }

    public BytedanceMetricsReporter getReporter() {
        assert reporter != null;
        return reporter;
    }

    public ConcurrentHashMap<String, ExpirableStore> getStoreMetrics() {
        assert storeMetrics != null;
        return storeMetrics;
    }

    public void close() {
        assert reporter != null;
        // The reporter is closed before the scheduler is shut down, and shutdown lets a tidy run
        // already in progress finish.
        reporter.close();
        executor.shutdown();
    }

    public void join() {
        assert reporter != null;
        reporter.join();
    }

    public void stopProducerWriter() {
        assert reporter != null;
        reporter.stopProducerWriter();
    }

    public FlushResult flush(long timeout) {
        assert reporter != null;
        // Defaults failedRetryTimeout to false.
        return flush(timeout, false);
    }

    public FlushResult flush(long timeout, boolean failedRetryTimeout) {
        assert reporter != null;
        return reporter.flush(timeout, failedRetryTimeout);
    }

    public void resubmitKafkaPacket(String content) {
        assert reporter != null;
        // Surrounding whitespace is trimmed from the content before it reaches the reporter.
        reporter.resubmitKafkaPacket(content.trim());
    }


}
