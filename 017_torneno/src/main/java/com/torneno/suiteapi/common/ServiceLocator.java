/*
 * Fetches the platform service beans from the Spring context held by ApplicationContextHolder, for
 * code that cannot have them injected. Each getter is one bean lookup by type. It returns the same
 * singleton whatever ServiceContext is passed, because the argument is never read.
 */
package com.torneno.suiteapi.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.AdministratorServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.type.TypeService;

/**
 * Finds the platform services for code that is not a bean: each one is the program context's
 * bean of that type. The service context names the caller; the services read the current user
 * from the security context that the caller runs in.
 */
public final class ServiceLocator {
  private ServiceLocator() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    // Returns a fresh admin ServiceContext on each call, through the
    // AdministratorServiceContextProvider bean.
    return ApplicationContextHolder.getBean(AdministratorServiceContextProvider.class).get();
  }

  public static ContentService getContentService(ServiceContext sc) {
    // sc is not read, so passing a different context does not change whom the service acts for.
    return ApplicationContextHolder.getBean(ContentService.class);
  }

  public static GroupService getGroupService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(GroupService.class);
  }

  public static TypeService getTypeService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(TypeService.class);
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ProcessDesignService.class);
  }

  public static ProcessExecutionService getProcessExecutionService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ProcessExecutionService.class);
  }

  public static ProcessAnalyticsService getProcessAnalyticsService2(ServiceContext sc) {
    // Returns the ProcessAnalyticsService from the analytics2 package.
    return ApplicationContextHolder.getBean(ProcessAnalyticsService.class);
  }
}
