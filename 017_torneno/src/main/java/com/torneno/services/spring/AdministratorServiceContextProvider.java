/*
 * Supplies a fresh ServiceContext on each call for the admin user name. It uses Locale.US and the
 * JVM default time zone, because both are passed as null.
 */
package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

import java.util.function.Supplier;

/** Gives the service context of the system administrator. */
public class AdministratorServiceContextProvider implements Supplier<ServiceContext> {

  @Override
  public ServiceContext get() {
    return new ServiceContext(SpringSecurityContextHelper.forUser(SpringSecurityContextHelper.ADMIN_USERNAME), null, null);
  }
}
