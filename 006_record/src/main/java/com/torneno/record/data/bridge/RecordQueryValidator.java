/*
 * Extends the typed-value query validator so that column validation strips out every column whose
 * field is the record id property name, keeping the other columns in their original order.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.query.Column;
import com.torneno.common.query.TypedValueCriteriaValidatorProvider;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.portable.Type.PropertyDescriptor;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.google.common.collect.Lists;

import java.util.List;

public class RecordQueryValidator extends TypedValueQueryValidator {

  public RecordQueryValidator(ServiceContext sc, PropertyDescriptor[] properties) {
    super(sc, properties);
  }

  public RecordQueryValidator(ServiceContext sc, PropertyDescriptor[] properties, TypedValueCriteriaValidatorProvider criteriaValidatorProvider) {
    super(sc, properties, criteriaValidatorProvider);
  }

  protected List<Column> validateColumns(List<Column> columns){

    // A null or empty list is returned as is, not copied.
    if (null == columns || 0 == columns.size()) {
      return columns;
    }

    List<Column > cols = Lists.newArrayListWithCapacity(columns.size());

    for (Column c : columns) {
      // Every column naming the record id is dropped, so a list made only of id columns comes back
      // empty.
      if (!RecordType.RECORD_ID_PROP_DESC.getName().equals(c.getField())) {
        cols.add(c);
      }
    }

    return cols;

  }
}
