/*
 * Receives the five services once at construction and returns the same instance from every getter,
 * so all callers and threads share them. Nothing here depends on the calling user.
 */
package com.torneno.common.config;

import com.torneno.core.services.CoreAccessDesign;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

/**
 * Hands out the platform's older services. They read the current user from the thread's security
 * context themselves, so one instance of each serves every user.
 */
public class LegacyServiceProviderImpl implements LegacyServiceProvider {
  /**
   * These fields are set once in the constructor and never reassigned, so each getter returns
   * exactly the object that was passed in.
   */
  private final ContentService contentService;
  private final GroupService groupService;
  private final ProcessAnalyticsService processAnalyticsService;
  private final ProcessExecutionService processExecutionService;
  private final CoreAccessDesign coreAccessDesign;

  /**
   * The arguments are stored without checks, so a null argument is later handed out as null by its
   * getter.
   */
  public LegacyServiceProviderImpl(ContentService contentService, GroupService groupService,
      ProcessAnalyticsService processAnalyticsService, ProcessExecutionService processExecutionService,
      CoreAccessDesign coreAccessDesign) {
    this.contentService = contentService;
    this.groupService = groupService;
    this.processAnalyticsService = processAnalyticsService;
    this.processExecutionService = processExecutionService;
    this.coreAccessDesign = coreAccessDesign;
  }

  @Override
  public ContentService getContentService() {
    return contentService;
  }

  @Override
  public GroupService getGroupService() {
    return groupService;
  }

  @Override
  public ProcessAnalyticsService getProcessAnalyticsService() {
    return processAnalyticsService;
  }

  @Override
  public ProcessExecutionService getProcessExecutionService() {
    return processExecutionService;
  }

  @Override
  public CoreAccessDesign getCoreAccessDesign() {
    return coreAccessDesign;
  }
}
