/*
 * Times named evaluations between start and stop calls and keeps a count and a total in
 * nanoseconds for each key in concurrent maps.
 */
package com.torneno.core.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Counts evaluations and their time, by kind and name (e.g. a function's name). */
public class ReevaluationMetrics {
  public enum Kind {
    FUNCTION, RULE
  }

  /**
   * Holds one start time per kind and name, so overlapping starts of the same key overwrite each
   * other and only the last one is timed.
   */
  private final Map<String, Long> started = new ConcurrentHashMap<>();
  private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();
  private final Map<String, LongAdder> nanos = new ConcurrentHashMap<>();

  private static String key(Kind kind, String name) {
    return kind + ":" + name;
  }

  public void start(Kind kind, String name) {
    started.put(key(kind, name), System.nanoTime());
  }

  public void stop(Kind kind, String name) {
    String key = key(kind, name);
    Long t0 = started.remove(key);
    // Every stop is counted, even one without a matching start, but time is added only when a
    // start was pending. For example, a stop on its own raises the count to 1 and leaves the time
    // at 0 nanoseconds.
    counts.computeIfAbsent(key, k -> new LongAdder()).increment();
    if (t0 != null) {
      nanos.computeIfAbsent(key, k -> new LongAdder()).add(System.nanoTime() - t0);
    }
  }

  public long getCount(Kind kind, String name) {
    LongAdder c = counts.get(key(kind, name));
    return c == null ? 0 : c.sum();
  }

  public long getTotalNanos(Kind kind, String name) {
    LongAdder n = nanos.get(key(kind, name));
    return n == null ? 0 : n.sum();
  }
}
