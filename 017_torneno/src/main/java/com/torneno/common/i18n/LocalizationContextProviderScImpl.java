/*
 * Returns the wrapped service context itself as the Session, so locale and time zone always follow
 * that context's user and no copy is made.
 */
package com.torneno.common.i18n;

import com.torneno.services.ServiceContext;
import com.torneno.services.Session;

/** The localization of a service context's user. */
public class LocalizationContextProviderScImpl implements LocalizationContextProvider {
  private final ServiceContext serviceContext;

  public LocalizationContextProviderScImpl(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public Session get() {
    return serviceContext;
  }
}
