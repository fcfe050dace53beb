package com.torneno.core.services;

import com.torneno.suiteapi.process.TaskDesignProperties;

/** Read access to process model designs. */
public interface CoreAccessDesign {
  /** The design properties of the process model node (task) with that UUID, with no security check. */
  TaskDesignProperties getProcessModelNodeByUuidNoValidation(String nodeUuid);
}
