/*
 * Keeps one request per thread in a static ThreadLocal so that code without a request argument can
 * reach it.
 */
package com.torneno.common.web;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request that the current thread is serving, set by the web layer around each request. */
public final class ThreadLocalRequest {
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

  private ThreadLocalRequest() {
  }

  /** The current thread's request, or null outside a request. */
  public static HttpServletRequest get() {
    return REQUEST.get();
  }

  public static void set(HttpServletRequest request) {
    REQUEST.set(request);
  }

  public static void clear() {
    // remove drops the thread's entry entirely, so a pooled thread that serves a later request
    // sees null until set is called.
    REQUEST.remove();
  }
}
