/*
 * Keeps one SecurityContext per thread in an inheritable thread local. Reads go straight to it,
 * and runAs swaps it around a single call. Plain user names map to non-admin contexts whose uuid
 * equals the name. Only the exact administrator name maps to the shared admin context.
 */
package com.torneno.security.auth;

import java.util.concurrent.Callable;

/**
 * Holds the security context of the current thread. runAs/runAsAdmin set it for the duration of
 * one call and restore the previous one afterwards. A thread that never set one runs as
 * {@link #ANONYMOUS}; a thread started while a context is set (such as the reader and writer
 * threads of a sync) runs as that user. Users are identified by their user name, which also serves
 * as their uuid.
 */
public final class SpringSecurityContextHelper {
  public static final String ADMIN_USERNAME = "Administrator";
  /**
   * The anonymous context has no uuid, so getCurrentUserUuid returns null until a user is set.
   */
  public static final SecurityContext ANONYMOUS = new SecurityContext("anonymous", null, false);
  private static final SecurityContext ADMIN = new SecurityContext(ADMIN_USERNAME, ADMIN_USERNAME, true);
  /**
   * A child thread copies its parent's context at the moment it is created. Later changes in
   * either thread are not seen by the other.
   */
  private static final ThreadLocal<SecurityContext> CURRENT = new InheritableThreadLocal<>() {
    @Override
    protected SecurityContext initialValue() {
      return ANONYMOUS;
    }
  };

  private SpringSecurityContextHelper() {
  }

  public static SecurityContext getCurrentSecurityContext() {
    return CURRENT.get();
  }

  public static String getCurrentUserUuid() {
    return CURRENT.get().getUserUuid();
  }

  public static String getCurrentUsername() {
    return CURRENT.get().getName();
  }

  /** Calls the callable as the named user (the administrator's name gives administrator rights). */
  public static <T> T runAs(String username, Callable<T> callable) {
    // A null name is refused rather than turned into a context.
    if (username == null) {
      throw new IllegalArgumentException("runAs needs a user name");
    }
    return runAs(forUser(username), callable);
  }

  /** The security context of the named user; the administrator's name gives administrator rights. */
  public static SecurityContext forUser(String username) {
    // The match is exact and case-sensitive: "jdoe" gives name and uuid jdoe without admin rights,
    // while "administrator" is also a plain user.
    return ADMIN_USERNAME.equals(username) ? ADMIN : new SecurityContext(username, username, false);
  }

  public static <T> T runAsAdmin(Callable<T> callable) {
    return runAs(ADMIN, callable);
  }

  /**
   * Runtime exceptions of the callable pass unchanged; a checked one is wrapped in a
   * {@link RunAsException}.
   */
  static <T> T runAs(SecurityContext context, Callable<T> callable) {
    // The previous context is captured before the swap and put back in finally. A runAs nested
    // inside another therefore returns to the outer user, even when the callable throws.
    SecurityContext previous = CURRENT.get();
    CURRENT.set(context);
    try {
      return callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Wrapping keeps the checked exception as cause, and the message names the user it ran as.
      throw new RunAsException(context, e);
    } finally {
      CURRENT.set(previous);
    }
  }

  /** A checked exception thrown by code run through runAs/runAsAdmin. */
  public static class RunAsException extends RuntimeException {
    RunAsException(SecurityContext context, Exception cause) {
      super("Failed while running as " + context.getName() + ": " + cause, cause);
    }
  }
}
