/*
 * Configures a process-model report for a record query. It reports on the process model identified
 * by the inherited UUID, using report type 1 and context type 1, and identifies results as
 * processes. Compared with its parent, it adds the process properties, resolved once by qualified
 * name and cached, after the process model properties and the process variables in the instance
 * property list.
 */
package com.torneno.record.data.bridge;

import com.torneno.core.expr.portable.Type;
import com.torneno.process.properties.ProcessProperties;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;

public class QueryProcessModelBridge extends AbstractQueryProcessesBridge {
    private final String REPORT_NAME = "Report on Record Type";

    /**
     * Property descriptor for process properties
     */
    private static Type.PropertyDescriptor ppProps;

    public QueryProcessModelBridge(String processModelUuid, ProcessDesignService pds, TypeService ts) {
        super(processModelUuid, pds, ts);
    }

    @Override
    protected int getReportType() {
        return 1;
    }

    @Override
    protected LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException {
        return new LocalObject[] {
                new LocalObject(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, getProcessModelUuid())
        };
    }

    @Override
    protected int getReportContextType() {
        return 1;
    }

    /**
     * Resolves the process-properties datatype on the first call and keeps the descriptor, named
     * pp, in a static field, so every later instance reuses the first resolved descriptor.
     */
    protected final Type.PropertyDescriptor getProcessProperties() {
        if (null == ppProps) {
            Datatype dt = ts.getTypeByQualifiedName(ProcessProperties.QNAME);
            Type t = Type.getType(dt.getId());
            ppProps = new Type.PropertyDescriptor(t, "pp");
        }
        return ppProps;
    }

    @Override
    protected void addLocalInstanceProperties(List<Type.PropertyDescriptor> props) {
        // This order sets the order of instance properties: pm, then the process variables, then
        // pp.
        props.add(getProcessModelProperties());
        props.addAll(getProcessVariables());
        props.add(getProcessProperties());
    }

    @Override
    public Type getIdentifiersType() {
        return Type.PROCESS;
    }

    @Override
    protected String getReportName() {
        return REPORT_NAME;
    }
}
