/*
 * Supplies the type service that datatype models are read from. A service fixed at construction
 * wins; otherwise each call to get asks the application context for the ExtendedTypeService bean.
 * The service context is only stored for its getter.
 */
package com.torneno.type.model;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.type.ExtendedTypeService;

/** Supplies the given type service, or the program's one. */
public class DatatypeModelRepositoryProviderImpl implements DatatypeModelRepositoryProvider {
  private final ServiceContext serviceContext;
  private final ExtendedTypeService typeService;

  public DatatypeModelRepositoryProviderImpl(ServiceContext serviceContext) {
    this(serviceContext, null);
  }

  public DatatypeModelRepositoryProviderImpl(ServiceContext serviceContext, ExtendedTypeService typeService) {
    this.serviceContext = serviceContext;
    this.typeService = typeService;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  @Override
  public ExtendedTypeService get() {
    // The bean is looked up on every call and is not cached here.
    return typeService != null ? typeService : ApplicationContextHolder.getBean(ExtendedTypeService.class);
  }
}
