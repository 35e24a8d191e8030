/*
 * Reports a metric registry on a schedule. Each run walks every gauge, counter, histogram, meter
 * and timer, splits each registry name into a metric name and tags through a synchronized,
 * expiring parse cache, and sends the derived values through a UDP client that prefixes the names.
 * A second path, emitOverMs, formats "put" lines with timestamps rounded up to a multiple of 30
 * and hands them to an optional writer backend. That backend exists only when a producer name is
 * supplied, and flush, join, stop and resubmit pass through to it or just log when it is absent.
 * Instances are made through the Builder, whose defaults are seconds for rates and milliseconds
 * for durations.
 */
package com.bytedance.metrics;

import com.bytedance.metrics.remote_writer.FlushResult;
import com.bytedance.metrics.remote_writer.WriterBackend;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytedanceMetricsReporter extends ScheduledReporter {
    private static final Logger LOG = LoggerFactory.getLogger(BytedanceMetricsReporter.class);

    /**
     * Sends every scheduled value. It is built with the prefix, so names passed to it are relative
     * to that prefix.
     */
    final UdpMetricsClient client;
    final MetricRegistry registry;
    /**
     * Maps raw registry names to parsed metric and tags, so a name is not parsed again on every
     * report cycle.
     */
    final ParseCache parserCache;
    /**
     * Null when no producer name was given. Each backend-dependent method checks for null before
     * using it.
     */
    final WriterBackend writerBackend;

    /**
     * Local host name, or "UNKNOWN" if it cannot be resolved. Used only when building tags for the
     * writer backend.
     */
    private String host;
    /**
     * Set only when a writer backend exists and a non-empty dc is given. Otherwise it stays null
     * and is passed as null into the tag builder.
     */
    private String dc;
    /**
     * Returns a new {@link Builder} for {@link BytedanceMetricsReporter}.
     *
     * @param registry the registry to report
     * @return a {@link Builder} instance for a {@link BytedanceMetricsReporter}
     */
    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    /**
     * A builder for {@link BytedanceMetricsReporter} instances. Defaults to
     * converting rates to events/second, converting durations to milliseconds,
     * and not filtering metrics.
     */
    public static class Builder {
        private final MetricRegistry registry;
        private String prefix;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter filter;
        private String producer_name;
        private String client_dc;
        /**
         * Defaults to one hour (60 * 60 * 1000 = 3,600,000 ms) before a parsed-name cache entry
         * counts as expired.
         */
        private long parse_cache_expire_ms;

        private Builder(MetricRegistry registry) {
            this.registry = registry;
            // Null by default. It is passed unchanged to the UDP client and the writer backend if
            // prefixedWith is never called.
            this.prefix = null;
            this.rateUnit = TimeUnit.SECONDS;
            this.durationUnit = TimeUnit.MILLISECONDS;
            this.filter = MetricFilter.ALL;
            this.producer_name = "";
            this.client_dc = "";
            this.parse_cache_expire_ms = 60 * 60 * 1000;
        }

        /**
         * Specifies the prefix of all metrics names.
         *
         * @param prefix the prefix
         * @return{@code this}
         */
        public Builder prefixedWith(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public Builder filter(MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder producer_service(String producer_name) {
            this.producer_name = producer_name;
            return this;
        }

        public Builder data_center(String dc) {
            this.client_dc = dc;
            return this;
        }

        public Builder parse_cache_expired_ms(long ms) {
            this.parse_cache_expire_ms = ms;
            return this;
        }

        public BytedanceMetricsReporter build() { 
            return new BytedanceMetricsReporter(registry,
                                                prefix,
                                                filter,
                                                rateUnit,
                                                durationUnit,
                                                producer_name,
                                                client_dc,
                                                parse_cache_expire_ms);
        }
    }

    protected BytedanceMetricsReporter(MetricRegistry registry,
                                       String prefix,
                                       MetricFilter filter,
                                       TimeUnit rateUnit,
                                       TimeUnit durationUnit,
                                       String producer_name,
                                       String dc,
                                       long expired_ts) {
        // The name given to ScheduledReporter labels its scheduler thread. The filter and units
        // control which metrics are reported and how convertRate and convertDuration scale them.
        super(registry, "bytedance", filter, rateUnit, durationUnit);
        this.client = new UdpMetricsClient(prefix);
        this.registry = registry;

        this.parserCache = new ParseCache(expired_ts);

        // A null or empty producer name disables the writer-backend path completely.
        if (producer_name == null || producer_name.isEmpty()) {
            this.writerBackend = null;
        } else {
            this.writerBackend = new WriterBackend(producer_name, prefix);
        }

        try {
            this.host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            this.host = "UNKNOWN";
        }
        if (this.writerBackend != null) {
            if (dc != null  && !dc.isEmpty()) {
                this.dc = dc;
            } else {
                // Construction still succeeds without a dc. Only an error is logged, and later
                // emitted lines carry the null dc.
                LOG.error("need define dc now whth producer name");
            }
        }
    }

    // Expired Cache For Tags Parse
    synchronized TagParser.ParsedMetricAndTags parse(String m) {
        TagParser.ParsedMetricAndTags parsed = parserCache.get(m);
        if (parsed == null) {
            parsed = TagParser.parse(m);
            parserCache.put(m, parsed);
            // remove expired entries
            while (parserCache.flushExpired() != null) {
                // do nothing
            }
        }
        return parsed;
    }

    /**
     * Each metric gets its own try block, so one bad entry is logged and the rest of that group
     * and the later groups are still reported.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void report(SortedMap<String, Gauge> gauges,
                       SortedMap<String, Counter> counters,
                       SortedMap<String, Histogram> histograms,
                       SortedMap<String, Meter> meters,
                       SortedMap<String, Timer> timers) {

        for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
            try {
                reportGauge(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error("Unable to report gauge metrics with key [" + entry.getKey() + "]", e);
            }
        }
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            try {
                reportCounter(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error("Unable to report counter metrics with key [" + entry.getKey() + "]", e);
            }
        }

        for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
            try {
                reportHistogram(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error("Unable to report histgram metrics with key [" + entry.getKey() + "]", e);
            }
        }
        for (Map.Entry<String, Meter> entry : meters.entrySet()) {
            try {
                reportMetered(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error("Unable to report metered metrics with key [" + entry.getKey() + "]", e);
            }
        }

        for (Map.Entry<String, Timer> entry : timers.entrySet()) {
            try {
                reportTimer(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error("Unable to report timer metrics with key [" + entry.getKey() + "]", e);
            }
        }
    }

    public TsStore createTsStore(String name) throws IOException {
        TagParser.ParsedMetricAndTags parsed = parse(name);
        // The tags string is built here only for the debug log, and TsStore receives the parsed
        // object itself.
        String tags = parsed.buildTags();

        if (LOG.isDebugEnabled()) {
            LOG.debug("TsStore {} with tags {} creating", name, tags);
        }

        return new TsStore(parsed, this);
    }

    /**
     * Builds a line "put <full name> <aligned ts> <value> <tags>" and pushes it to the writer
     * backend. The current parse-cache size is passed to the backend on every call. Without a
     * backend the value is logged and dropped.
     */
    public void emitOverMs(TagParser.ParsedMetricAndTags metricAndTags, double value, long timestamp) {
        if (this.writerBackend == null) {
            LOG.error("Direct write not used topic");
            return;
        }
        String kafkaTags = metricAndTags.buildKafkaTags(host, dc);
        writerBackend.setCacheSize(parserCache.size());
        String res = "put " + client.getFullName(metricAndTags.metricName) + " " + alignTimeStamp(timestamp) + " "  + value + " " + kafkaTags;
        if (LOG.isDebugEnabled()) {
            LOG.debug("emit {} to kafka with original timestamp {}", res, timestamp);
        }
        writerBackend.pushData(res);
    }

    /**
     * Waits for the writer backend, if any.
     */
    public @Deprecated
    void join() {
        if (writerBackend != null) {
            writerBackend.join();
        }
    }

    /**
     * Flush the metrics in the time out
     * @param timeout
     * @param failedRetryTimeout @See BytedanceMetrics.flush
     * @return flush result
     */
    public FlushResult flush(long timeout, boolean failedRetryTimeout) {
        if (writerBackend == null) {
            LOG.warn("not set the writerBackend exit now");
            return null;
        }
        // Only checked when assertions are enabled, so a zero or negative timeout otherwise
        // reaches the backend as given.
        assert timeout > 0;
        return writerBackend.flush(timeout, failedRetryTimeout);
    }

    /**
     * Stops the producer writer backend.
     */
    public void stopProducerWriter() {
        if (writerBackend == null) {
            LOG.warn("No need to stop producer");
            return;
        }
        writerBackend.stop();
    }

    /**
     * Resubmit kafka packet through the producer writer
     * @param content
     */
    public void resubmitKafkaPacket(String content) {
        if (writerBackend == null) {
            LOG.warn("No producer writer");
            return;
        }
        // Content is pushed unchanged. The facade trims it before calling here.
        writerBackend.pushData(content);
    }

    /**
     * Rounds a non-negative timestamp up to the next multiple of 30. For example, 95 gives passed
     * 5 and returns 95 + 30 - 5 = 120, and 90 is already aligned so it is returned as is.
     */
    private static long alignTimeStamp(long timestamp) {
        long passed = timestamp  % 30L;
        if (passed == 0) {
            return timestamp;
        }
        return timestamp + 30L - passed;
    }

    /**
     * Customized metric
     * @param name
     * @param tags
     * @param value
     * @param timestamp
     */
    public void emitStoreWithTsAndTag(String name, String tags, double value, long timestamp) throws IOException {
        // Passes straight to the UDP client with a caller-built tag string, bypassing the parse
        // cache.
        client.emitStoreWithTsAndTag(name, value, tags, timestamp);
    }

    /**
     * Duration statistics are scaled by convertDuration into the configured duration unit. They
     * are skipped when the snapshot is empty. The count and rates are still sent afterwards
     * through reportMetered under the same parsed name.
     */
    private void reportTimer(String name, Timer timer) throws IOException {
        final Snapshot snapshot = timer.getSnapshot();
        TagParser.ParsedMetricAndTags parsed = parse(name);
        final String tags = parsed.buildTags();
        if (snapshot.size() > 0) {

            client.emitStoreWithTag(parsed.metricName + ".max", format(convertDuration(snapshot.getMax())), tags);
            client.emitStoreWithTag(parsed.metricName + ".mean", format(convertDuration(snapshot.getMean())), tags);
            client.emitStoreWithTag(parsed.metricName + ".min", format(convertDuration(snapshot.getMin())), tags);
            client.emitStoreWithTag(parsed.metricName + ".stddev", format(convertDuration(snapshot.getStdDev())), tags);
            // Timer percentiles use the suffixes p50 to p999, while histograms use pct50 to
            // pct999, so the two kinds produce different metric names.
            client.emitStoreWithTag(parsed.metricName + ".p50", format(convertDuration(snapshot.getMedian())), tags);
            client.emitStoreWithTag(parsed.metricName + ".p75", format(convertDuration(snapshot.get75thPercentile())), tags);
            client.emitStoreWithTag(parsed.metricName + ".p95", format(convertDuration(snapshot.get95thPercentile())), tags);
            client.emitStoreWithTag(parsed.metricName + ".p98", format(convertDuration(snapshot.get98thPercentile())), tags);
            client.emitStoreWithTag(parsed.metricName + ".p99", format(convertDuration(snapshot.get99thPercentile())), tags);
            client.emitStoreWithTag(parsed.metricName + ".p999", format(convertDuration(snapshot.get999thPercentile())), tags);
        }

        reportMetered(name, timer);
    }

    /**
     * Sends the total count and the 1, 5 and 15 minute and mean rates, each scaled by convertRate
     * to events per configured rate unit.
     */
    private void reportMetered(String name, Metered meter) throws IOException {
        TagParser.ParsedMetricAndTags parsed = parse(name);
        final String tags = parsed.buildTags();
        client.emitStoreWithTag(parsed.metricName + ".counter", format(meter.getCount()), tags);
        client.emitStoreWithTag(parsed.metricName + ".m1_rate", format(convertRate(meter.getOneMinuteRate())), tags);
        client.emitStoreWithTag(parsed.metricName + ".m5_rate", format(convertRate(meter.getFiveMinuteRate())), tags);
        client.emitStoreWithTag(parsed.metricName + ".m15_rate", format(convertRate(meter.getFifteenMinuteRate())), tags);
        client.emitStoreWithTag(parsed.metricName + ".mean_rate", format(convertRate(meter.getMeanRate())), tags);
    }

    private void reportHistogram(String name, Histogram histogram) throws IOException {
        TagParser.ParsedMetricAndTags parsed = parse(name);
        final String tags = parsed.buildTags();
        // Histogram values are sent raw with no unit conversion. The count is always sent, and the
        // statistics only when the snapshot has samples.
        final Snapshot snapshot = histogram.getSnapshot();

        client.emitStoreWithTag(parsed.metricName + ".counter", format(histogram.getCount()), tags);
        if (snapshot.size() > 0) {
            client.emitStoreWithTag(parsed.metricName + ".max", format(snapshot.getMax()), tags);
            client.emitStoreWithTag(parsed.metricName + ".mean", format(snapshot.getMean()), tags);
            client.emitStoreWithTag(parsed.metricName + ".min", format(snapshot.getMin()), tags);
            client.emitStoreWithTag(parsed.metricName + ".stddev", format(snapshot.getStdDev()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct50", format(snapshot.getMedian()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct75", format(snapshot.get75thPercentile()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct95", format(snapshot.get95thPercentile()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct98", format(snapshot.get98thPercentile()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct99", format(snapshot.get99thPercentile()), tags);
            client.emitStoreWithTag(parsed.metricName + ".pct999", format(snapshot.get999thPercentile()), tags);
        }
    }

    private void reportCounter(String name, Counter counter) throws IOException {
        TagParser.ParsedMetricAndTags parsed = parse(name);
        final String tags = parsed.buildTags();
        // Counters are sent under the bare metric name, with no suffix.
        client.emitStoreWithTag(parsed.metricName, format(counter.getCount()), tags);
    }

    private void reportGauge(String name, Gauge gauge) throws IOException {
        TagParser.ParsedMetricAndTags parsed = parse(name);
        final String tags = parsed.buildTags();
        // A gauge value that is not a boxed numeric primitive, including null, is reported as 0.0.
        final double value = format(gauge.getValue());
        client.emitStoreWithTag(parsed.metricName, value, tags);
    }

    private double format(long n) {
        return n;
    }

    private double format(double v) {
        return v;
    }

    /**
     * Unwraps Float, Double, Byte, Short, Integer and Long. For example, Integer 7 becomes 7L and
     * then 7.0. Any other type, such as a String or a BigDecimal, falls through to 0.0.
     */
    private double format(Object o) {
        if (o instanceof Float) {
            return format(((Float) o).doubleValue());
        } else if (o instanceof Double) {
            return format(((Double) o).doubleValue());
        } else if (o instanceof Byte) {
            return format(((Byte) o).longValue());
        } else if (o instanceof Short) {
            return format(((Short) o).longValue());
        } else if (o instanceof Integer) {
            return format(((Integer) o).longValue());
        } else if (o instanceof Long) {
            return format(((Long) o).longValue());
        }

        return 0.0; // default value
    }

    public Timer timer(final String name) {
        // Uses a 30-second time window instead of the fixed-size sliding reservoir the facade
        // uses.
        return timer(name, new SlidingTimeWindowReservoir(30, TimeUnit.SECONDS));
    }

    public Timer timer(final String name, Reservoir reservoir) {
        Timer t = new Timer(reservoir);
        // register throws if the name is already taken in this registry, so each name can be
        // created here only once.
        registry.register(name, t);
        return t;
    }
}
