/*
 * A static, volatile holder for the Spring context. It must be set before any lookup, and once
 * set, reads on every thread see it.
 */
package com.torneno.common.config;

import org.springframework.context.ApplicationContext;

/**
 * Holds the program's Spring context for code that is not itself a bean (Struts actions,
 * expression functions, Quartz jobs).
 */
public final class ApplicationContextHolder {

  private static volatile ApplicationContext applicationContext;

  private ApplicationContextHolder() {
  }

  public static void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  public static ApplicationContext getApplicationContext() {
    if (applicationContext == null) {
      throw new IllegalStateException("The application context has not been started");
    }
    return applicationContext;
  }

  public static <T> T getBean(Class<T> type) {
    // Spring throws when no bean, or more than one, matches the type.
    return getApplicationContext().getBean(type);
  }
}
