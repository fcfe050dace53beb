/*
 * Gathers five older platform services behind one interface from which callers ask for each one:
 * content, groups, process analytics, process execution and design access.
 */
package com.torneno.common.config;

import com.torneno.core.services.CoreAccessDesign;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

/** Hands out the platform's older services for the current user. */
public interface LegacyServiceProvider {
  ContentService getContentService();

  GroupService getGroupService();

  ProcessAnalyticsService getProcessAnalyticsService();

  ProcessExecutionService getProcessExecutionService();

  CoreAccessDesign getCoreAccessDesign();
}
