package com.bytedance.metrics.remote_writer;

import java.util.concurrent.CompletableFuture;

/**
 * Sends one InputBuffer and completes the future with the outcome.
 */
public interface MetricWriter {
    CompletableFuture<ProcessResponse> process(InputBuffer inputBuffer);

    void Stop();
}
