package com.torneno.type.model;

import com.torneno.suiteapi.common.Provider;
import com.torneno.type.ExtendedTypeService;

/** Supplies the repository of datatype models that data stores map their entities with. */
public interface DatatypeModelRepositoryProvider extends Provider<ExtendedTypeService> {
}
