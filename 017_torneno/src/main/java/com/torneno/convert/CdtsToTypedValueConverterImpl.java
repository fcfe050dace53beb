/*
 * Resolves the data type by qualified name through the type service, then hands the bean or beans,
 * with the resolved id, to JaxbConverter. The service, set once in the constructor, is the only
 * state.
 */
package com.torneno.convert;

import java.util.List;

import javax.xml.namespace.QName;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/** Resolves the data type through the type service and converts the beans with {@link JaxbConverter}. */
public class CdtsToTypedValueConverterImpl implements CdtsToTypedValueConverter {
  private final TypeService typeService;

  public CdtsToTypedValueConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public TypedValue convert(Object cdt, QName typeQName) throws JaxbConversionException {
    Long typeId = typeId(typeQName);
    // A null bean still gets a typed value of the resolved type, holding null, with Object.class
    // passed as the bean class.
    return JaxbConverter.toTypedValue(cdt, typeId, typeService, cdt == null ? Object.class : cdt.getClass());
  }

  @Override
  public TypedValue convertList(List<?> cdts, QName typeQName) throws JaxbConversionException {
    // The list type id is derived from the item type's id through Type.listOf; cdts must be
    // non-null because toArray is called on it.
    return JaxbConverter.toTypedValue(cdts.toArray(), Type.listOf(typeId(typeQName)).getTypeId(), typeService);
  }

  private Long typeId(QName typeQName) throws JaxbConversionException {
    Datatype datatype = typeService.getTypeByQualifiedName(typeQName);
    // An unknown name fails with a checked exception before any conversion happens.
    if (datatype == null) {
      throw new JaxbConversionException("No data type named " + typeQName);
    }
    return datatype.getId();
  }
}
