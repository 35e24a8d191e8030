/*
 * Holds a deadline that starts 12 hours after construction; updateExpireTime(5000) moves it to now
 * plus 5000 ms, and a ttl of 0 or less leaves it unchanged.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Metric;

public class ExpirableMetrics implements Metric, IExpirable {

  private long expireTime = System.currentTimeMillis() + DEFAULT_EXPIRE_TIME_MS;

  @Override
  public boolean isExpired() {
    return System.currentTimeMillis() > expireTime;
  }

  @Override
  public Metric updateExpireTime(long ttlInMs) {
    if (ttlInMs > 0)
      expireTime = System.currentTimeMillis() + ttlInMs;
    return this;
  }
}
