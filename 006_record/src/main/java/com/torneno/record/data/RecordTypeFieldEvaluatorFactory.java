/*
 * Deprecated factory that builds a new RecordTypeFieldEvaluatorImpl on each get() call. It pairs
 * the TypeService fixed at construction with whatever ServiceContext the provider returns at that
 * moment.
 */
package com.torneno.record.data;

import com.torneno.record.domain.RecordTypeFieldEvaluator;
import com.torneno.record.domain.RecordTypeFieldEvaluatorImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.base.Preconditions;

@Deprecated
public class RecordTypeFieldEvaluatorFactory {
  private final ServiceContextProvider scp;
  private final TypeService ts;
  
  /**
   * Both arguments are rejected if null.
   */
  public RecordTypeFieldEvaluatorFactory(ServiceContextProvider scp, TypeService ts) {
      this.scp = Preconditions.checkNotNull(scp);
      this.ts = Preconditions.checkNotNull(ts);
  }

  public RecordTypeFieldEvaluator get() {
      return new RecordTypeFieldEvaluatorImpl(ts, scp.get());
  }
}
