package com.bytedance.metrics.simple.sender;

/**
 * One queued metric: the name already prefixed, tags in "k=v|k=v" form or null, and the timestamp
 * in seconds aligned to 30 s, or -1 for none.
 */
public class Command {
    public final MetricType type;
    public final String name;
    public final double value;
    public final String tags;
    public final long timestamp;

    public Command(MetricType type, String name, double value, String tags, long timestamp) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.tags = tags;
        this.timestamp = timestamp;
    }
}
