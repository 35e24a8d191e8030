/*
 * A codahale Histogram over the given Reservoir plus an expiry deadline in an ExpirableMetrics;
 * recording values never extends it, and only updateExpireTime does, returning this histogram.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;

public class ExpirableHistogram extends Histogram implements IExpirable {
  private final ExpirableMetrics expirableMetrics = new ExpirableMetrics();

  public ExpirableHistogram(Reservoir reservoir) {
    super(reservoir);
  }

  @Override
  public boolean isExpired() {
    return expirableMetrics.isExpired();
  }

  @Override
  public ExpirableHistogram updateExpireTime(long ttlInMs) {
    expirableMetrics.updateExpireTime(ttlInMs);
    return this;
  }
}
