/*
 * Gives the expression-rule datatype a QName in the same namespace as RecordTypeInfo.QNAME, with
 * the local name "Rule".
 */
package com.torneno.suiteapi.rules;

import com.torneno.record.domain.RecordTypeInfo;

import javax.xml.namespace.QName;

/** The data type of expression rules, named by its qualified name. */
public final class RuleDataType {
  public static final QName QNAME = new QName(RecordTypeInfo.QNAME.getNamespaceURI(), "Rule");

  private RuleDataType() {
  }
}
