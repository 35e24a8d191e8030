/*
 * Wraps a given Gauge, passing getValue through unchanged, and adds an expiry deadline held in an
 * ExpirableMetrics; updateExpireTime returns this wrapper so calls can chain.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Gauge;

public class ExpirableGauge implements Gauge, IExpirable {
  private final ExpirableMetrics expirableMetrics = new ExpirableMetrics();
  private final Gauge gauge;

  public ExpirableGauge(Gauge gauge) {
    this.gauge = gauge;
  }

  @Override
  public Object getValue() {
    return gauge.getValue();
  }

  @Override
  public boolean isExpired() {
    return expirableMetrics.isExpired();
  }

  @Override
  public ExpirableGauge updateExpireTime(long ttlInMs) {
    expirableMetrics.updateExpireTime(ttlInMs);
    return this;
  }
}
