package com.bytedance.metrics.simple.sender;

/**
 * The kinds of metric the simple client queues, each with the type word the agent reads.
 */
public enum MetricType {
    STORE("store"),
    TIMER("timer"),
    COUNTER("counter"),
    RATE_COUNTER("rate_counter"),
    METER("meter");

    final String type;

    MetricType(String type) {
        this.type = type;
    }
}
