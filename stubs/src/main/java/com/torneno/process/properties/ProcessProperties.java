// Stand-in for the host process engine's system data type ProcessProperties, named by its qualified
// name, with the properties of a process that records read (its id and name).
package com.torneno.process.properties;

import javax.xml.namespace.QName;

import com.torneno.config.xsd.TypeQNameUtil;
import com.torneno.core.expr.portable.Type;

/**
 * Stand-in for the host process engine's system data type ProcessProperties, named by its qualified
 * name: a process's id and name.
 */
public final class ProcessProperties {
  public static final QName QNAME = new QName(TypeQNameUtil.NAMESPACE, "ProcessProperties");

  static {
    Type.getType(QNAME).setInstanceProperties(new Type.PropertyDescriptor(Type.INTEGER, "id"),
        new Type.PropertyDescriptor(Type.STRING, "name"));
  }

  private ProcessProperties() {
  }
}
