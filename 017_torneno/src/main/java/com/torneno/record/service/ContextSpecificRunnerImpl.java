/*
 * Both methods pass the command straight to SpringSecurityContext.runAsAdmin and add nothing of
 * their own; run returns whatever that call returns for the Callable.
 */
package com.torneno.record.service;

import java.util.concurrent.Callable;

import com.torneno.security.auth.SpringSecurityContext;

/**
 * Runs commands as the administrator (the "admin context runner" of the sync filter service),
 * whoever the current user is; the current user is restored afterwards.
 */
public class ContextSpecificRunnerImpl implements ContextSpecificRunner {
  private final SpringSecurityContext springSecurityContext;

  public ContextSpecificRunnerImpl(SpringSecurityContext springSecurityContext) {
    this.springSecurityContext = springSecurityContext;
  }

  @Override
  public void runVoid(Runnable command) {
    // The Runnable overload, for commands with no result.
    springSecurityContext.runAsAdmin(command);
  }

  @Override
  public <T> T run(Callable<T> command) {
    return springSecurityContext.runAsAdmin(command);
  }
}
