package com.torneno.record.domain;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/**
 * The read-only side of a record type template: the binding names its expressions use.
 */
public interface ReadOnlyRecordTypeTemplate {
  /** rp!id: the identifier of the record that an expression is evaluated for. */
  Id RP_ID = new Id(Domain.RECORD_PROPERTY, "id");
}
