/*
 * A codahale Timer over the given Reservoir with an expiry deadline kept in an ExpirableMetrics;
 * timing calls don't extend it, and updateExpireTime returns this timer.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Timer;

public class ExpirableTimer extends Timer implements IExpirable {
  private final ExpirableMetrics expirableMetrics = new ExpirableMetrics();

  public ExpirableTimer(Reservoir reservoir) {
    super(reservoir);
  }

  @Override
  public boolean isExpired() {
    return expirableMetrics.isExpired();
  }

  @Override
  public ExpirableTimer updateExpireTime(long ttlInMs) {
    expirableMetrics.updateExpireTime(ttlInMs);
    return this;
  }
}
