/*
 * Derives a type's qualified name from the Ref-suffixed interface that a class implements: the
 * suffix is stripped and the rest is placed in the built-in types namespace.
 */
package com.torneno.config.xsd;

import com.torneno.record.domain.RecordTypeInfo;
import com.torneno.type.refs.Ref;
import javax.xml.namespace.QName;

/**
 * Qualified names of the reference types: a ref interface named "XxxRef" stands for the type
 * "{types namespace}Xxx", e.g. ProcessModelRef for ProcessModel.
 */
public final class TypeQNameUtil {
  /** The namespace of the built-in types, the one that the record type's own name uses. */
  public static final String NAMESPACE = RecordTypeInfo.QNAME.getNamespaceURI();

  private TypeQNameUtil() {
  }

  /** The type name of a ref interface or of a class implementing one; null for null. */
  public static QName getQName(Class<?> refClass) {
    if (refClass == null) {
      return null;
    }
    // The search checks the class itself, then its interfaces depth-first in declaration order,
    // then its superclass chain, and takes the first match.
    Class<?> refInterface = findRefInterface(refClass);
    if (refInterface == null) {
      throw new IllegalArgumentException("Not a reference type: " + refClass.getName());
    }
    String name = refInterface.getSimpleName();
    // E.g. an interface named DocumentRef gives the local part Document; the suffix check in
    // findRefInterface keeps the substring in range.
    return new QName(NAMESPACE, name.substring(0, name.length() - "Ref".length()));
  }

  private static Class<?> findRefInterface(Class<?> c) {
    // The base Ref interface is excluded, so a class that implements only Ref finds no match and
    // getQName throws.
    if (c.isInterface() && c != Ref.class && Ref.class.isAssignableFrom(c) && c.getSimpleName().endsWith("Ref")) {
      return c;
    }
    for (Class<?> i : c.getInterfaces()) {
      Class<?> found = findRefInterface(i);
      if (found != null) {
        return found;
      }
    }
    return c.getSuperclass() == null ? null : findRefInterface(c.getSuperclass());
  }
}
