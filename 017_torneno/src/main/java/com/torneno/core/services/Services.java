/*
 * Gives static access to platform services by fetching the bean of the requested interface from
 * the shared application context on every call.
 */
package com.torneno.core.services;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;

/** Looks up the platform services, as beans of the application context. */
public final class Services {
  private Services() {
  }

  /** The process design service; it is the same for every user, who is checked by its callers. */
  public static CoreAccessDesign getCoreAccessDesign(ServiceContext sc) {
    return ApplicationContextHolder.getBean(CoreAccessDesign.class);
  }
}
