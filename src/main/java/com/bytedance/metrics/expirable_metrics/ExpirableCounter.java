/*
 * A codahale Counter with an expiry deadline held in an ExpirableMetrics; only updateExpireTime
 * moves that deadline, and counting does not.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Counter;

public class ExpirableCounter extends Counter implements IExpirable {
  private final ExpirableMetrics expirableMetrics = new ExpirableMetrics();

  @Override
  public boolean isExpired() {
    return expirableMetrics.isExpired();
  }

  @Override
  public ExpirableCounter updateExpireTime(long ttlInMs){
    expirableMetrics.updateExpireTime(ttlInMs);
    return this;
  }
}
