// Stand-in for the host process engine's system data type TaskMetrics, named by its qualified name.
package com.torneno.process.properties;

import javax.xml.namespace.QName;

import com.torneno.config.xsd.TypeQNameUtil;

/** Stand-in for the host process engine's system data type TaskMetrics, named by its qualified name. */
public final class TaskMetrics {
  public static final QName QNAME = new QName(TypeQNameUtil.NAMESPACE, "TaskMetrics");

  private TaskMetrics() {
  }
}
