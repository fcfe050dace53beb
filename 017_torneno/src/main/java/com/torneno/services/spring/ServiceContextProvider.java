/*
 * Supplies a fresh ServiceContext on each call for the thread's current security context. It uses
 * Locale.US and the JVM default time zone, because both are passed as null.
 */
package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

import java.util.function.Supplier;

/** Gives the service context of the user that the current thread runs as. */
public class ServiceContextProvider implements Supplier<ServiceContext> {

  @Override
  public ServiceContext get() {
    return new ServiceContext(SpringSecurityContextHelper.getCurrentSecurityContext(), null, null);
  }
}
