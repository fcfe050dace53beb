/*
 * Binds each record field under rf! by its field name, taken either from named typed values or
 * from a record value's field map.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.suiteapi.type.NamedTypedValue;

/** Binds the fields of a record under rf!. */
public class RecordFieldBindings extends AppianBindings {
  public RecordFieldBindings(NamedTypedValue[] fields) {
    super(Domain.RECORD_FIELD, fields);
  }

  public RecordFieldBindings(com.torneno.core.Value<? extends FieldAddressable> record) {
    // A null record gives empty bindings.
    if (!record.isNull()) {
      record.getValue().toMap().forEach((name, value) -> put(Domain.RECORD_FIELD, name, value));
    }
  }
}
