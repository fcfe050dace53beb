/*
 * Times one operation from construction and logs its duration at the chosen level when it is
 * closed.
 */
package com.torneno.tracing;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** A timed span: opened when created, logs its name and duration when closed (only the first close counts). */
public class CloseableSpan implements AutoCloseable {
  private static final Logger LOG = Logger.getLogger(CloseableSpan.class);

  private final String name;
  private final Level level;
  /**
   * Timing starts when the span is constructed, not when it is first used.
   */
  private final long startNanos = System.nanoTime();
  private boolean closed;

  CloseableSpan(String name, Level level) {
    this.name = name;
    this.level = level;
  }

  public String getName() {
    return name;
  }

  /**
   * Synchronized, so two threads closing the span at once still log at most once.
   */
  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    if (LOG.isEnabledFor(level)) {
      // For example, a span open for 1,234,567 ns logs "span x took 1.235 ms".
      LOG.log(level, String.format("span %s took %.3f ms", name, (System.nanoTime() - startNanos) / 1e6));
    }
  }
}
