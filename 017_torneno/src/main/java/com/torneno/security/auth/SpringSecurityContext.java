/*
 * Instance wrapper that forwards each call to the static helper, so the helper's thread-local
 * state can be reached through an injected object.
 */
package com.torneno.security.auth;

import java.util.concurrent.Callable;

/**
 * The bean form of {@link SpringSecurityContextHelper}: reads and switches the current thread's
 * user.
 */
public class SpringSecurityContext {

  public SecurityContext getCurrentSecurityContext() {
    return SpringSecurityContextHelper.getCurrentSecurityContext();
  }

  public String getCurrentUsername() {
    return SpringSecurityContextHelper.getCurrentUsername();
  }

  public String getCurrentUserUuid() {
    return SpringSecurityContextHelper.getCurrentUserUuid();
  }

  public <T> T runAs(String username, Callable<T> callable) {
    return SpringSecurityContextHelper.runAs(username, callable);
  }

  public <T> T runAsAdmin(Callable<T> callable) {
    return SpringSecurityContextHelper.runAsAdmin(callable);
  }

  public void runAsAdmin(Runnable runnable) {
    // The Runnable is adapted to a Callable returning null, so it gets the same restore of the
    // previous user and the same exception wrapping.
    SpringSecurityContextHelper.runAsAdmin(() -> {
      runnable.run();
      return null;
    });
  }
}
