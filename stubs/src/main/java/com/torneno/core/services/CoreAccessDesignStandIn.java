// Stand-in for the host process engine's design store: the task node designs of process models
// that it is given, by node uuid.
package com.torneno.core.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.suiteapi.process.TaskDesignProperties;

/**
 * Stand-in for the host process engine's design store: the task node designs of process models
 * that it is given, by node uuid.
 */
public class CoreAccessDesignStandIn implements CoreAccessDesign {
  private final Map<String, TaskDesignProperties> nodesByUuid = new ConcurrentHashMap<>();

  public void addNode(TaskDesignProperties node) {
    nodesByUuid.put(node.getUuid(), node);
  }

  /** @throws IllegalArgumentException when no node has that uuid */
  @Override
  public TaskDesignProperties getProcessModelNodeByUuidNoValidation(String nodeUuid) {
    TaskDesignProperties node = nodeUuid == null ? null : nodesByUuid.get(nodeUuid);
    if (node == null) {
      throw new IllegalArgumentException("No process model node with uuid " + nodeUuid);
    }
    return node;
  }
}
