/*
 * Narrows the process-model query to a single task. The report uses type 2, with the task UUID as
 * its only context object and context type 21, and results are identified as tasks. The process
 * model UUID still drives the process variable lookup. Task properties and task metrics are each
 * resolved once by qualified name, cached in static fields shared by all instances, and appended
 * after the inherited properties.
 */
package com.torneno.record.data.bridge;

import com.torneno.core.expr.portable.Type;
import com.torneno.process.properties.TaskMetrics;
import com.torneno.process.properties.TaskProperties;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;

public class QueryTaskBridge extends QueryProcessModelBridge {
    private static final int CONTEXT_TYPE_TASK_UUID = 21;

    private final String taskUuid;

    /**
     * Property descriptor for task properties
     */
    private static Type.PropertyDescriptor tpProps;

    /**
     * Property descriptor for task metrics
     */
    private static Type.PropertyDescriptor taskMetrics;

    public QueryTaskBridge(String processModelUuid, String taskUuid, ProcessDesignService pds, TypeService ts) {
        super(processModelUuid, pds, ts);
        this.taskUuid = taskUuid;
    }

    @Override
    protected int getReportType() {
        return 2;
    }

    /**
     * Unlike the parent, the context is the task rather than the process model, so no process
     * model lookup happens here and no checked exception is declared.
     */
    @Override
    protected LocalObject[] getReportContext() {
        return new LocalObject[] {
                new LocalObject(ObjectTypeMapping.TYPE_BPM_TASK, taskUuid)
        };
    }

    @Override
    protected int getReportContextType() {
        return CONTEXT_TYPE_TASK_UUID;
    }

    protected final Type.PropertyDescriptor getTaskProperties() {
        if (null == tpProps) {
            Datatype dt = ts.getTypeByQualifiedName(TaskProperties.QNAME);
            Type t = Type.getType(dt.getId());
            tpProps = new Type.PropertyDescriptor(t, "tp");
        }
        return tpProps;
    }

    protected final Type.PropertyDescriptor getTaskMetrics() {
        if (null == taskMetrics) {
            Datatype dt = ts.getTypeByQualifiedName(TaskMetrics.QNAME);
            Type t = Type.getType(dt.getId());
            taskMetrics = new Type.PropertyDescriptor(t, "tm");
        }
        return taskMetrics;
    }

    @Override
    protected void addLocalInstanceProperties(List<Type.PropertyDescriptor> props) {
        // Repeats the parent's three properties instead of calling super, then adds tp and tm; a
        // change to the parent's list has to be made here as well.
        props.add(getProcessModelProperties());
        props.addAll(getProcessVariables());
        props.add(getProcessProperties());
        props.add(getTaskProperties());
        props.add(getTaskMetrics());
    }

    @Override
    public Type getIdentifiersType() {
        return Type.TASK;
    }

}
