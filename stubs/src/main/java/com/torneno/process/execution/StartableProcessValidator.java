// Stand-in for the host process engine's start check: of the given process models, those that the
// design service can load can be started; each is described by its uuid.
package com.torneno.process.execution;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;

/**
 * Stand-in for the host process engine's start check: of the given process models, those that
 * the design service can load can be started; each is described by its uuid.
 */
public class StartableProcessValidator {
  private final ProcessDesignService pds;

  public StartableProcessValidator(ProcessDesignService pds) {
    this.pds = pds;
  }

  /**
   * The descriptors, by uuid, of the models that can be started. The stand-in's models all have
   * the start form capabilities asked for, so only models that do not load are left out.
   */
  public Map<String, ProcessModel.Descriptor> getStartableProcessModelDescriptors(Set<Long> processModelIds,
    int requiredStartFormCapabilities) {
    Map<String, ProcessModel.Descriptor> out = new LinkedHashMap<>();
    for (Long id : processModelIds) {
      try {
        ProcessModel model = pds.getProcessModel(id);
        out.put(model.getUuid(), model.getDescriptor());
      } catch (InvalidProcessModelException e) {
        // deleted or not visible: not startable
      }
    }
    return out;
  }
}
