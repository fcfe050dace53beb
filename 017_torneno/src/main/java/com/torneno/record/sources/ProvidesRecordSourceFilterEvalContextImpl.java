/*
 * Builds the contexts for source filter evaluation from the service context that the provider
 * holds when each call is made. Nothing is cached, so each call gives a fresh context.
 */
package com.torneno.record.sources;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Source (sync) filters are evaluated as the current user. With a record type, its uuid, name and
 * plural name are bound as rt!uuid, rt!name and rt!pluralName.
 */
public class ProvidesRecordSourceFilterEvalContextImpl implements ProvidesRecordSourceFilterEvalContext {
  /**
   * Its value is read again on every call, so each context reflects the current user.
   */
  private final ServiceContextProvider serviceContextProvider;

  public ProvidesRecordSourceFilterEvalContextImpl(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public AppianScriptContext getScriptContext() {
    return AppianScriptContextBuilder.init().serviceContext(serviceContextProvider.get()).build();
  }

  @Override
  public AppianScriptContext getAppianScriptContextWithRecordTypeBinding(SupportsReadOnlyReplicatedRecordType recordType) {
    // The bindings are created fresh for each call, so the values from one record type never carry
    // over to another.
    AppianBindings bindings = new AppianBindings();
    // All three values go under the record type domain as strings. The filter reads them by these
    // exact keys.
    bindings.put(Domain.RECORD_TYPE_PROPERTY, "uuid", Type.STRING.valueOf(recordType.getUuid()));
    bindings.put(Domain.RECORD_TYPE_PROPERTY, "name", Type.STRING.valueOf(recordType.getName()));
    bindings.put(Domain.RECORD_TYPE_PROPERTY, "pluralName", Type.STRING.valueOf(recordType.getPluralName()));
    // Built the same way as getScriptContext, with the record type bindings added.
    return AppianScriptContextBuilder.init().serviceContext(serviceContextProvider.get()).bindings(bindings).build();
  }
}
