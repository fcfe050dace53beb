/*
 * Describes a report over the tasks of one user. The report context is a single user object built
 * from the id given at construction, and identifiers are typed as tasks. Each query adds two
 * property descriptors, one for task properties and one for task details. These are resolved
 * through the type service on first use and kept in static fields, so every instance shares them
 * after that.
 */
package com.torneno.record.data.bridge;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Type.PropertyDescriptor;
import com.torneno.process.properties.TaskDetails;
import com.torneno.process.properties.TaskProperties;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;

public class QueryUserTaskBridge extends TypedValueAbstractQueryBridge {
  private final String REPORT_NAME = "Report on user's tasks";
  private final String username;
  private static PropertyDescriptor tpProps;
  private static PropertyDescriptor tdProps;

  public QueryUserTaskBridge(TypeService ts, String userId) {
    super(ts);
    this.username = userId;
  }

  @Override
  protected int getReportContextType() {
    return 10;
  }

  @Override
  protected int getReportType() {
    return 2;
  }

  @Override
  protected LocalObject[] getReportContext() {
    return new LocalObject[] { new LocalObject(ObjectTypeMapping.TYPE_USER, username) };
  }


  public Type getIdentifiersType() {
    return Type.TASK;
  }

  @Override
  protected String getReportName() {
    return REPORT_NAME;
  }


  /**
   * Initialize and return tpProps
   *
   * @return the task properties
   */
  protected final PropertyDescriptor getTaskProperties() {
    // The first call from any instance resolves the type by qualified name and caches it under the
    // alias tp; later calls reuse that cached descriptor.
    if (null == tpProps) {
      Datatype dt = ts.getTypeByQualifiedName(TaskProperties.QNAME);
      Type t = Type.getType(dt.getId());
      tpProps = new PropertyDescriptor(t, "tp");
    }
    return tpProps;
  }

  /**
   * Initialize and return tdProps
   *
   * @return the task details
   */
  protected final PropertyDescriptor getTaskDetails() {
    if (null == tdProps) {
      Datatype dt = ts.getTypeByQualifiedName(TaskDetails.QNAME);
      Type t = Type.getType(dt.getId());
      tdProps = new PropertyDescriptor(t, "td");
    }
    return tdProps;
  }

  @Override
  protected void addLocalInstanceProperties(List<PropertyDescriptor> props) {
    // Task properties go in before task details, so the list keeps that order.
    props.add(getTaskProperties());
    props.add(getTaskDetails());
  }
}
