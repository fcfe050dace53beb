/*
 * Keeps one stack of frames per thread. The stack is created on first use and removed when its
 * last frame ends, so an idle thread holds no deque.
 */
package com.torneno.tempo.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * Traces which feature code the current thread is in: a per-thread stack of method frames (class
 * and method) and context frames (kind, name and the kind of object worked on). Each begin is paired with
 * an end in a finally block. With this class's logger at debug, every end logs its frame, depth
 * and elapsed time.
 */
public final class FeatureContext {
  private static final Logger LOG = Logger.getLogger(FeatureContext.class);
  /**
   * Each frame records its start time when it is created. Begins and ends must nest, because end
   * pops whichever frame is on top.
   */
  private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

  private FeatureContext() {
  }

  public static boolean isLogEnabled() {
    return LOG.isDebugEnabled();
  }

  public static void beginMethod(Class<?> cls, String method) {
    FRAMES.get().push(new Frame(cls.getSimpleName() + "." + method));
  }

  public static void endMethod() {
    end();
  }

  public static void beginContext(String kind, String name, Object context) {
    // For example, ("report", "Sales", a HashMap) names the frame "report:Sales (HashMap)". A null
    // context drops the suffix.
    FRAMES.get().push(new Frame(kind + ":" + name + (context == null ? "" : " (" + context.getClass().getSimpleName() + ")")));
  }

  public static void endContext() {
    end();
  }

  private static void end() {
    Deque<Frame> frames = FRAMES.get();
    // poll returns null on an empty stack, so an end with no matching begin logs nothing and does
    // not throw.
    Frame f = frames.poll();
    if (f != null && LOG.isDebugEnabled()) {
      // The depth is the number of frames left after popping, so the outermost frame logs depth=0.
      // Integer division truncates, so 1.9 ms prints as 1.
      LOG.debug(f.name + " depth=" + frames.size() + " took " + (System.nanoTime() - f.start) / 1_000_000 + " ms");
    }
    if (frames.isEmpty()) {
      // Removing the thread-local after the last frame keeps pooled threads from holding an empty
      // deque.
      FRAMES.remove();
    }
  }

  private static final class Frame {
    final String name;
    final long start = System.nanoTime();

    Frame(String name) {
      this.name = name;
    }
  }
}
