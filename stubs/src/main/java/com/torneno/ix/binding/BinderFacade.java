// Stand-in for the host's design-object binder: resolves design objects' uuids to their ids through
// the service that holds them.
package com.torneno.ix.binding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;

/**
 * Stand-in for the host's design-object binder: resolves design objects' uuids to their ids
 * through the service that holds them. The records code binds process models, which the process
 * design service holds.
 */
public class BinderFacade {
  /** The caller's service context; the stand-in's lookups are the same for every caller. */
  public BinderFacade(ServiceContext sc) {
  }

  /** The ids of the objects with the uuids; a uuid that resolves to nothing adds null. */
  public Set<Long> getIdsFromUuids(Type type, List<String> uuids) {
    Set<Long> ids = new HashSet<>();
    switch (type) {
      case PROCESS_MODEL:
        ProcessDesignService pds = ApplicationContextHolder.getBean(ProcessDesignService.class);
        for (String uuid : uuids) {
          try {
            ids.add(pds.getProcessModelByUuid(uuid).getId());
          } catch (InvalidProcessModelException e) {
            ids.add(null);
          }
        }
        return ids;
      // Any type but process models throws in this stub, whereas the host's binder also resolves
      // the uuids of its other design object types.
      default:
        throw new IllegalArgumentException("Unsupported object type " + type);
    }
  }
}
