// Stand-in for the host process engine's task summary: one task of a running process.
package com.torneno.suiteapi.process;

import java.io.Serializable;

/** Stand-in for the host process engine's task summary: one task of a running process. */
public class TaskSummary implements Serializable {
  private static final long serialVersionUID = 1L;
  /** Sort tasks by display name. */
  public static final Integer SORT_BY_NAME = 1;
  private final Long id;
  private final Long processId;
  private final String displayName;
  private final String description;
  private final boolean mobileEnabled;

  public TaskSummary(Long id, Long processId, String displayName, String description, boolean mobileEnabled) {
    this.id = id;
    this.processId = processId;
    this.displayName = displayName;
    this.description = description;
    this.mobileEnabled = mobileEnabled;
  }

  public Long getId() {
    return id;
  }

  public Long getProcessId() {
    return processId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public boolean isMobileEnabled() {
    return mobileEnabled;
  }
}
