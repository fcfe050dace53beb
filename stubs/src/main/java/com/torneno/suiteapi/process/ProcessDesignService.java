// Stand-in for the host process engine's design service: looks process models up.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;

/** Stand-in for the host process engine's design service: looks process models up. */
public interface ProcessDesignService {
  ProcessModel getProcessModel(Long id) throws InvalidProcessModelException;

  ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException;

  /** The model's process variables; the flag asks for hidden variables too (the stand-in has none hidden). */
  ProcessVariable[] getProcessVariablesForModel(String processModelUuid, boolean includeHidden)
    throws InvalidProcessModelException;
}
