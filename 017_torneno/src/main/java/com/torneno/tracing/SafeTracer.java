/*
 * Creates spans at info or debug level and can run a callable inside a debug span.
 */
package com.torneno.tracing;

import org.apache.log4j.Level;

import java.util.concurrent.Callable;

/** Opens spans; a debug span logs at debug level, an ordinary one at info level. */
public class SafeTracer {

  public CloseableSpan createCloseableSpan(String name) {
    return new CloseableSpan(name, Level.INFO);
  }

  public CloseableSpan createDebugCloseableSpan(String name) {
    return new CloseableSpan(name, Level.DEBUG);
  }

  /** Calls the callable inside a debug span; its exceptions pass unchanged. */
  public <T> T traceDangerousDebug(String name, Callable<T> callable) throws Exception {
    // try-with-resources closes the span, and so logs its time, whether the call returns or
    // throws.
    try (CloseableSpan span = createDebugCloseableSpan(name)) {
      return callable.call();
    }
  }
}
