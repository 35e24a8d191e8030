/*
 * Binds one parsed metric to the reporter and forwards values that carry explicit timestamps. emit
 * sends the name and the cached '|' tag string from builtTags, which is still null unless
 * buildTags has already run on that parsed object, while emitOverMs hands over the whole parsed
 * object.
 */
package com.bytedance.metrics;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsStore {

    private static final Logger LOG = LoggerFactory.getLogger(TsStore.class);
    private final TagParser.ParsedMetricAndTags metricAndTags;
    private final BytedanceMetricsReporter reporter;

    public TsStore(TagParser.ParsedMetricAndTags metricAndTags, BytedanceMetricsReporter reporter) {
        this.metricAndTags = metricAndTags;
        this.reporter = reporter;

        if (LOG.isDebugEnabled()) {
            // Reads builtTags directly, so the log shows null when the tags have not been built
            // yet.
            LOG.debug("Create timestamp store with metric name:" + this.metricAndTags.metricName +
                    " tag:" + this.metricAndTags.builtTags);
        }
    }

    public void emit(double value, long timestamp) throws IOException {

        if(LOG.isDebugEnabled()) {
            // The message is only built when debug logging is enabled, which avoids string
            // concatenation on every emit.
            LOG.debug("Emit metric:" + metricAndTags.metricName +
                    " with tags:" + metricAndTags.builtTags +
                    " value:" + String.valueOf(value) +
                    " timestamp:" + String.valueOf(timestamp));
        }
        reporter.emitStoreWithTsAndTag(metricAndTags.metricName, metricAndTags.builtTags, value, timestamp);
    }

    public void emitOverMs(double value, long timestamp) {
        // Unlike emit, this declares no IOException.
        reporter.emitOverMs(this.metricAndTags, value, timestamp);
    }
}
