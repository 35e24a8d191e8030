/*
 * Carries a flush outcome: failed metric names, copied into its own list at construction, and a
 * retrying count; toString gives, for example, "[a, b] with retrying 2".
 */
package com.bytedance.metrics.remote_writer;

import java.util.ArrayList;
import java.util.List;

public class FlushResult {
  final List<String> failed_metrics = new ArrayList<>();
  final int retrying;

  public FlushResult(List<String> failed_metrics, int retrying) {
    this.failed_metrics.addAll(failed_metrics);
    this.retrying = retrying;
  }

  public List<String> getFailed_metrics() {
    return failed_metrics;
  }

  public int getRetrying() {
    return retrying;
  }

  @Override
  public String toString() {
    return failed_metrics.toString() + " with retrying " + retrying;
  }
}
