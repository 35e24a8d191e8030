/*
 * Contract for metrics with a deadline; the default lifetime is 12 hours in milliseconds.
 */
package com.bytedance.metrics.expirable_metrics;

import com.codahale.metrics.Metric;

public interface IExpirable {

  long DEFAULT_EXPIRE_TIME_MS = 12 * 3600 * 1000;

  boolean isExpired();

  Metric updateExpireTime(long ttlInMs);
}
