package com.torneno.record.data.bridge;

import com.torneno.core.expr.portable.Type;
import com.torneno.process.properties.ProcessModelProperties;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Not thread safe because the descriptor caches below are filled lazily without locking, and
 * pmProps is static, so it is also shared across instances.
 */
@NotThreadSafe
public abstract class AbstractQueryProcessesBridge extends TypedValueAbstractQueryBridge {
    private final String processModelUuid;
    private final ProcessDesignService pds;

    /**
     * Property descriptor for the process model properties
     */
    private static Type.PropertyDescriptor pmProps;
    /**
     * Property descriptors for the process variables
     */
    private List<Type.PropertyDescriptor> pvsProps;

    public AbstractQueryProcessesBridge(String processModelUuid, ProcessDesignService pds, TypeService ts) {
        super(ts);
        this.processModelUuid = processModelUuid;
        this.pds = pds;
    }

    /**
     * Retrieve the process model uuid.
     *
     * @return      a String uuid
     *
     * @throws PrivilegeException
     * @throws InvalidProcessModelException
     */
    protected String getProcessModelUuid() throws PrivilegeException, InvalidProcessModelException {
        return processModelUuid;
    }

    /**
     * Lazy retrieval and caches the property descriptor of the process model properties.
     *
     * @return  one property descriptor
     */
    protected final Type.PropertyDescriptor getProcessModelProperties() {
        // The cache is static, so the first call from any instance of any subclass fills it for
        // all of them. This is valid only because the lookup uses the fixed
        // ProcessModelProperties.QNAME and nothing from this instance.
        if (null == pmProps) {
            Datatype dt = ts.getTypeByQualifiedName(ProcessModelProperties.QNAME);
            Type t = Type.getType(dt.getId());
            pmProps = new Type.PropertyDescriptor(t, "pm");
        }
        return pmProps;
    }

    /**
     * Lazy retrieval and caches the property descriptors of the properties of all process
     * variables in the process model.
     *
     * @return  a list of property descriptors
     */
    protected final List<Type.PropertyDescriptor> getProcessVariables() {
        // Unlike pmProps, this cache is per instance because the variables depend on
        // processModelUuid. It is fetched once, so later changes to the model are not seen by this
        // instance.
        if (null == pvsProps) {
            ProcessVariable[] vars = null;
            try {
                vars = pds.getProcessVariablesForModel(processModelUuid, false);
            } catch (InvalidProcessModelException e) {
                // The checked exception is wrapped with the model uuid, so callers of this final
                // getter need not declare it.
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE_PROCESS_MODEL_UUID, processModelUuid);
            }
            // A model with no variables caches an empty list, so the service is not asked again.
            // The length check only skips the loop.
            pvsProps = Lists.newArrayListWithCapacity(vars.length);
            if (0 != vars.length) {
                for (ProcessVariable pv : vars) {
                    pvsProps.add(new Type.PropertyDescriptor(Type.getType(pv.getInstanceType()), pv.getName()));
                }
            }
        }
        return pvsProps;
    }

    @Override
    protected void addLocalInstanceProperties(List<Type.PropertyDescriptor> props) {
        // The order is the "pm" descriptor first, then one descriptor per process variable in the
        // order the service returns them. Subclasses restate this order and append to it.
        props.add(getProcessModelProperties());
        props.addAll(getProcessVariables());
    }
}
