/*
 * Keeps the latest values in a fixed ring whose slot comes from a running count, so update writes
 * without locking. getSnapshot copies the filled prefix of the ring, and if more than 30 seconds
 * have passed since the last reset, it zeroes the count so that new writes start again at slot 0.
 */
package com.bytedance.metrics;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformSnapshot;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lock-free sliding window reservoir for JVM-based environments to count tracing and latency
 */
public class LockFreeSlidingWindowReservoir implements Reservoir {
    private final long[] measurements;

    private AtomicLong count;
    private long sliceStart;

    public LockFreeSlidingWindowReservoir(int size) {
        this.measurements = new long[size];
        count = new AtomicLong(0L);
        sliceStart = System.currentTimeMillis();
    }

    @Override
    public int size() {
        // Grows with the count until the ring is full and stays at its length after that.
        return (int) Math.min(count.get(), measurements.length);
    }

    @Override
    public void update(long value) {
        // Masking clears the sign bit so the index stays non-negative; with 4 slots the sixth
        // update (count 5) writes slot 1.
        measurements[(int) (count.getAndIncrement() & 0x7FFFFFFF) % measurements.length] = value;
    }

    @Override
    public Snapshot getSnapshot() {
        long[] values = new long[size()];
        synchronized (this) {
            for (int i = 0; i < values.length; i++) {
                values[i] = measurements[i];
            }
        }

        final long now = System.currentTimeMillis();
        // The reset happens only when a snapshot is taken, so with no reads the count keeps
        // growing.
        if (now - sliceStart > 30 * 1000) {
            // update sliceStart
            sliceStart = now;
            count.set(0L);
        }
        return new UniformSnapshot(values);
    }
}
