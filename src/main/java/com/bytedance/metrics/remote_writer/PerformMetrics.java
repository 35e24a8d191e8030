/*
 * Holds the writer's statistics as AtomicLongs handed out by MetricLooper.register. Whatever
 * updates a field changes the value the looper reports every period under that field's name plus
 * the looper's prefix. Besides the fixed counters, the constructor registers one counter for each
 * ProcessStatusCode and each ResponseStatusCode, with names such as
 * process.PRODUCER_SOCK_CONN_FAILED or response.OK. The two getters look these up by code.
 */
package com.bytedance.metrics.remote_writer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The writer's own counters, each registered with the looper under its own name; the per-code
 * counters under "process." or "response." and the code's name.
 */
public class PerformMetrics {
    final AtomicLong parse_cache_cnt;
    final AtomicLong connect_created_cnt;
    final AtomicLong connect_closed_cnt;
    final AtomicLong ready_connection_cnt;
    final AtomicLong connecting_cnt;
    final AtomicLong disconnecting_cnt;
    final AtomicLong input_records;
    final AtomicLong invalid_record_cnt;
    final AtomicLong input_packets;
    final AtomicLong running;
    final AtomicLong retried_failed_cnt;
    final AtomicLong unretriable_failed_cnt;
    final AtomicLong total_size;
    final AtomicLong total_compressed_size;
    final AtomicLong finished_packets;
    final AtomicLong succeed_cnt;
    private final Map<Protocol.ProcessStatusCode, AtomicLong> processCounters =
            new EnumMap<>(Protocol.ProcessStatusCode.class);
    private final Map<Protocol.ResponseStatusCode, AtomicLong> responseStatusCounters =
            new EnumMap<>(Protocol.ResponseStatusCode.class);

    /**
     * Names must stay distinct because register puts into a map. Reusing a name, or building two
     * PerformMetrics on one looper, leaves only the last counter of that name reported.
     */
    PerformMetrics(MetricLooper looper) {
        parse_cache_cnt = looper.register("parse_cache_cnt");
        connect_created_cnt = looper.register("connect_created_cnt");
        connect_closed_cnt = looper.register("connect_closed_cnt");
        ready_connection_cnt = looper.register("ready_connection_cnt");
        connecting_cnt = looper.register("connecting_cnt");
        disconnecting_cnt = looper.register("disconnecting_cnt");
        input_records = looper.register("input_records");
        invalid_record_cnt = looper.register("invalid_record_cnt");
        input_packets = looper.register("input_packets");
        running = looper.register("running");
        retried_failed_cnt = looper.register("retried_failed_cnt");
        unretriable_failed_cnt = looper.register("unretriable_failed_cnt");
        total_size = looper.register("total_size");
        total_compressed_size = looper.register("total_compressed_size");
        finished_packets = looper.register("finished_packets");
        succeed_cnt = looper.register("succeed_cnt");
        // Every enum constant gets a counter here, so either getter finds one for any non-null
        // code. A constant added to either enum is picked up with no change to this class.
        for (Protocol.ProcessStatusCode code : Protocol.ProcessStatusCode.values()) {
            processCounters.put(code, looper.register("process." + code.name()));
        }
        for (Protocol.ResponseStatusCode code : Protocol.ResponseStatusCode.values()) {
            responseStatusCounters.put(code, looper.register("response." + code.name()));
        }
    }

    AtomicLong getProcessCounter(Protocol.ProcessStatusCode code) {
        return processCounters.get(code);
    }

    AtomicLong getResponseStatusCounter(Protocol.ResponseStatusCode code) {
        return responseStatusCounters.get(code);
    }
}
