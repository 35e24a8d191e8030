/*
 * Client that queues metric commands under a fixed name prefix and sends them in batches through a
 * Sender. Each emit method validates and rewrites the tags, normalizes the timestamp and offers a
 * Command to a bounded queue. flush drains the queue into one send call; a scheduled thread
 * created by the Builder calls it at a fixed interval, and emit calls it directly when the queue
 * is full. The Builder keeps a process-wide registry so each prefix can be built only once.
 */
package com.bytedance.metrics.simple;

import com.bytedance.metrics.NamedThreadFactory;
import com.bytedance.metrics.simple.sender.Command;
import com.bytedance.metrics.simple.sender.MetricType;
import com.bytedance.metrics.simple.sender.Sender;
import com.bytedance.metrics.simple.sender.UdpSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleByteTSDMetrics {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleByteTSDMetrics.class);

    private String prefix;
    private final Sender sender;
    /**
     * Capacity of the command queue; the Builder raises anything below 100 to 100.
     */
    private int maxPendingSize;
    private final BlockingQueue<Command> buffer;

    public static class Builder {
        private String prefix;
        private int maxPendingSize = 1000;
        private int emitIntervalMs = 200;
        private Sender sender;

        /**
         * Static and only added to in build, so a prefix stays taken for the lifetime of this
         * class.
         */
        private static ConcurrentMap<String, SimpleByteTSDMetrics> registered = new ConcurrentHashMap<>();

        public Builder prefix(String prefix) {
            // Example: "app" becomes "app.", so "app" and "app." name the same client.
            this.prefix = prefix.endsWith(".") ? prefix : prefix + ".";
            return this;
        }
        public Builder maxPendingSize(int maxPendingSize) {
            // Example: 50 is raised to 100 after the warning.
            if (maxPendingSize < 100) {
                LOG.warn("maxPendingSize {} too small, not recommended", maxPendingSize);
                maxPendingSize = 100;
            }
            this.maxPendingSize = maxPendingSize;
            return this;
        }

        /**
         * should yield as larger as possible.
         * @param emitIntervalMs min interval to flush pending metrics
         * @return builder
         */
        public Builder emitIntervalMs(int emitIntervalMs) {
            if (emitIntervalMs < 100) {
                LOG.warn("emitIntervalMs {} too small, not recommended", emitIntervalMs);
                emitIntervalMs = 100;
            }
            this.emitIntervalMs = emitIntervalMs;
            return this;
        }

        public Builder sender(Sender sender) {
            this.sender = sender;
            return this;
        }

        public SimpleByteTSDMetrics build() {
            if (prefix == null || prefix.isEmpty()) {
                throw new IllegalArgumentException("non empty prefix is required");
            }
            // Without an explicit sender a UdpSender is created.
            Sender sender = this.sender == null ? new UdpSender() : this.sender;
            SimpleByteTSDMetrics client;
            // The class lock makes the duplicate check and the registration one step, so two
            // builders cannot both take the same prefix.
            synchronized (SimpleByteTSDMetrics.class) {
                if (registered.containsKey(prefix)) {
                    throw new IllegalArgumentException("duplicate prefix: " + prefix);
                }
                client = new SimpleByteTSDMetrics(sender, maxPendingSize, prefix);
                // Each client gets its own one-thread scheduler; the first flush runs one interval
                // after build.
                Executors.newScheduledThreadPool(1,
                        new NamedThreadFactory("flush-by-interval", true))
                        .scheduleAtFixedRate(client::flush, emitIntervalMs, emitIntervalMs, TimeUnit.MILLISECONDS);
                registered.put(prefix, client);
            }
            return client;
        }
    }

    private SimpleByteTSDMetrics(Sender sender, int maxPendingSize, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("empty prefix is invalid");
        }
        this.prefix = prefix;

        this.sender = sender;
        this.maxPendingSize = maxPendingSize;
        // Bounded by maxPendingSize, so offer fails instead of blocking when it is full.
        this.buffer = new ArrayBlockingQueue<>(maxPendingSize);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void emitStore(String metric, double value, String tags) {
        // -1 means no timestamp; emit only rescales and aligns positive values.
        emit(MetricType.STORE, metric, value, tags, -1);
    }

    public void emitTsStore(String metric, double value, String tags, long timestamp) {
        emit(MetricType.STORE, metric, value, tags, timestamp);
    }

    public void emitTimer(String metric, double value, String tags) {
        emit(MetricType.TIMER, metric, value, tags, -1);
    }

    public void emitCounter(String metric, double value, String tags) {
        emit(MetricType.COUNTER, metric, value, tags, -1);
    }

    public void emitRateCounter(String metric, double value, String tags) {
        emit(MetricType.RATE_COUNTER, metric, value, tags, -1);
    }

    public void emitMeter(String metric, double value, String tags) {
        emit(MetricType.METER, metric, value, tags, -1);
    }


    public void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        List<Command> commands = new ArrayList<>(maxPendingSize);
        // Moves everything queued at this moment into one batch; commands from a failed send are
        // logged and not requeued.
        buffer.drainTo(commands);
        try {
            sender.send(commands.toArray(new Command[0]));
        } catch (IOException e) {
            LOG.warn("send metrics failed", e);
        }
    }


    private void emit(MetricType type, String metric, double value, String tags, long timestamp) {
        if (metric == null || metric.isEmpty()) {
            throw new IllegalArgumentException("metric is required");
        }
        validateTags(tags);
        if (tags != null && !tags.isEmpty()) {
            // Example: "{a=1,b=2}" becomes "{a=1|b=2}" and then "a=1|b=2"; the swap keeps the
            // length, so the original length is valid for substring.
            tags = tags.replaceAll(",", "|").substring(1, tags.length() - 1);
        }
        // millisecond timestamps are converted to seconds, then aligned to 30s
        if (timestamp > 1e11) {
            // Values above 1e11 are taken as milliseconds. Example: 100000000075 becomes 100000000
            // seconds, which the next step aligns down to 99999990.
            timestamp /= 1000;
        }
        if (timestamp > 0) {
            timestamp = (timestamp / 30) * 30;
        }
        // When the queue is full, the caller's thread flushes it and offers the command once more.
        if (!buffer.offer(new Command(type, prefix + metric, value, tags, timestamp))) {
            flush();
            buffer.offer(new Command(type, prefix + metric, value, tags, timestamp));
        }
    }

    private void validateTags(String tags) {
        if (tags  == null || tags.isEmpty()) {
            return;
        }
        // Example: "a=1" is rejected for missing braces, while "{}" passes with no tags.
        if (!(tags.startsWith("{") && tags.endsWith("}"))) {
            throw new IllegalArgumentException("tags must be surrounded by {}");
        }
        String inner = tags.substring(1, tags.length() - 1);
        if (inner.isEmpty()) {
            return;
        }
        // Pairs may be separated by either '|' or ','.
        String[] kvs = inner.split("[|,]");
        for (String kv : kvs) {
            String tag = kv.trim();
            int idx = tag.indexOf("=");
            // Each trimmed pair needs '=' with something on both sides. Example: "b" (no '=',
            // index -1), "=1" and "a=" are all rejected.
            if (idx <= 0 || idx == tag.length() - 1) {
                throw new IllegalArgumentException("invalid tag, key or value missing, " + kv);
            }
        }
    }
}
