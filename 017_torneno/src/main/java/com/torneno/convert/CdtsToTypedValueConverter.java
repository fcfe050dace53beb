package com.torneno.convert;

import java.util.List;

import javax.xml.namespace.QName;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.suiteapi.type.TypedValue;

/** Converts data type beans (CDTs) to typed values of their data type. */
public interface CdtsToTypedValueConverter {

  /** The typed value of the data type named by the qualified name, holding the bean. */
  TypedValue convert(Object cdt, QName typeQName) throws JaxbConversionException;

  /** The typed value of the list of the data type named by the qualified name, holding the beans. */
  TypedValue convertList(List<?> cdts, QName typeQName) throws JaxbConversionException;
}
