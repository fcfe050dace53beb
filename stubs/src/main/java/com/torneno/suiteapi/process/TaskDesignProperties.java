// Stand-in for the host process engine's task node design: the node's uuid and its process model's
// uuid.
package com.torneno.suiteapi.process;

import java.io.Serializable;

/** Stand-in for the host process engine's task node design: the node's uuid and its process model's uuid. */
public class TaskDesignProperties implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String uuid;
  private final String processModelUuid;

  public TaskDesignProperties(String uuid, String processModelUuid) {
    this.uuid = uuid;
    this.processModelUuid = processModelUuid;
  }

  public String getUuid() {
    return uuid;
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }
}
