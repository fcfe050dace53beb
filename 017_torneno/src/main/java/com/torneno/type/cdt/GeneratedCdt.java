/*
 * Lets a bean subclass turn itself into a typed value. Each subclass names its data type through
 * dataTypeName. toTypedValue resolves that name to a type id and hands the bean, its runtime class
 * and the type service given at construction to the XML converter.
 */
package com.torneno.type.cdt;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import javax.xml.namespace.QName;

/**
 * Base of the beans of the system data types: a bean's readable and writable properties are the
 * fields of a value of its data type, named by {@link #getQName()}.
 */
public abstract class GeneratedCdt {
  /**
   * Marked transient, so Java serialization leaves it out, and no getter exposes it as a bean
   * property.
   */
  private final transient TypeService typeService;

  protected GeneratedCdt(TypeService typeService) {
    this.typeService = typeService;
  }

  /** The qualified name of the bean's data type. */
  protected abstract QName dataTypeName();

  /** The bean as a typed value of its data type. */
  public TypedValue toTypedValue() {
    try {
      return JaxbConverter.toTypedValue(this, Type.getType(dataTypeName()).getTypeId(), typeService, getClass());
    } catch (JaxbConversionException e) {
      // A checked conversion failure becomes an unchecked IllegalStateException that names the
      // subclass and keeps the original cause.
      throw new IllegalStateException("Cannot convert " + getClass().getSimpleName(), e);
    }
  }
}
