/*
 * Pairs a TsStore with an expiry deadline kept in an ExpirableMetrics. emit and emitOverMs pass
 * the value and timestamp straight to the TsStore and leave the deadline alone. Only
 * updateExpireTime moves the deadline, and it returns this store for chaining.
 */
package com.bytedance.metrics.expirable_metrics;

import com.bytedance.metrics.TsStore;
import com.codahale.metrics.Metric;

import java.io.IOException;

public class ExpirableStore implements Metric, IExpirable {
  private final ExpirableMetrics expirableMetrics = new ExpirableMetrics();
  private final TsStore tsStore;

  public ExpirableStore(TsStore tsStore) {
    this.tsStore = tsStore;
  }

  @Override
  public boolean isExpired() {
    return expirableMetrics.isExpired();
  }

  @Override
  public ExpirableStore updateExpireTime(long ttlInMs) {
    expirableMetrics.updateExpireTime(ttlInMs);
    return this;
  }

  public void emit(double value, long timestamp) throws IOException {
    tsStore.emit(value, timestamp);
  }

  public void emitOverMs(double value, long timestamp) {
    tsStore.emitOverMs(value, timestamp);
  }
}
