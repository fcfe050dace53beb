/*
 * Converts a record type UUID string into a record type value. This happens when the target is the
 * manager's record type and the source is the record type UUID type. An empty record type is
 * fetched for the UUID, turned into a typed value and unwrapped to its plain value. Any other pair
 * of types is rejected with an InvalidTypeException.
 */
package com.torneno.record.domain;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.services.Session;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts a record type UUID string to a record type
 */
public class CastRecordTypeUuid extends Cast {

  private final RecordTypeManager recordTypeManager;

  public CastRecordTypeUuid(RecordTypeManager recordTypeManager) {
    this.recordTypeManager = recordTypeManager;
  }

  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

    if (to.getTypeId().equals(recordTypeManager.getRecordTypeId()) && Type.RECORDTYPE_UUID.equals(from)) {

      String uuid = (String) value;
      RecordType recordType = recordTypeManager.getEmptyRecordType(uuid);
      TypedValue typedValue;
      try {
        typedValue = recordTypeManager.getTypedValueFromRecordType(recordType);
      } catch (JaxbConversionException e) {
        // A conversion failure surfaces as the cast's own checked exception.
        throw new InvalidTypeException(e);
      }

      Value unwrappedValue = API.typedValueToValue(typedValue);
      return (T) unwrappedValue.getValue();
    } else {
      throw new InvalidTypeException("Invalid - cannot cast from RecordType to: " + to.getTypeName());
    }

  }
}
