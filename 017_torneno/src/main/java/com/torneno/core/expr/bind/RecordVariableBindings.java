/*
 * Fills the two rv! bindings a per-row custom field evaluation reads. The Id constants can be
 * passed to get or getAttributeOrNull to read the values back.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

/** Binds rv!identifier and rv!record for evaluating a custom field on one row. */
public class RecordVariableBindings extends AppianBindings {
  public static final Id RV_ID = new Id(Domain.RECORD_VARIABLE, "identifier");
  public static final Id RV_RECORD = new Id(Domain.RECORD_VARIABLE, "record");

  public RecordVariableBindings(Value<?> identifier, Value<?> record) {
    set(RV_ID, identifier);
    set(RV_RECORD, record);
  }
}
