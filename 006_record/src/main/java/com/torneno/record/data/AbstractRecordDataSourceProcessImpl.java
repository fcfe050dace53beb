/*
 * Supplies record data sources backed by processes, in two kinds: one reads the records of a
 * process model and one reads those of a task node. For each record type, getDataAccessor checks
 * the type's source reference, builds a query bridge bound to that source's UUIDs and wraps the
 * bridge in an accessor. The accessor turns a query into report data through the bridge, runs it
 * on the process analytics service and converts the result page back into a data subset. The
 * accessors are inner classes, so they read the outer instance's service context and services
 * directly.
 */
package com.torneno.record.data;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.process.analytics2.service.InvalidSorting;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.record.data.bridge.AbstractQueryProcessesBridge;
import com.torneno.record.data.bridge.QueryProcessModelBridge;
import com.torneno.record.data.bridge.QueryTaskBridge;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.TaskDesignProperties;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.TaskRef;
import com.google.common.base.Preconditions;

public abstract class AbstractRecordDataSourceProcessImpl implements RecordDataSource<TypedValue, TypedValue> {
    protected final ServiceContext sc;
    protected final ProcessAnalyticsService pas;
    protected final ProcessDesignService pds;
    protected final TypeService ts;

    public AbstractRecordDataSourceProcessImpl(ServiceContext sc, ProcessAnalyticsService pas, ProcessDesignService pds,
            TypeService typeService) {
        // Checks the services at construction, so a missing service fails at once instead of
        // inside a later query.
        this.sc = Preconditions.checkNotNull(sc);
        this.pas = Preconditions.checkNotNull(pas);
        this.pds = Preconditions.checkNotNull(pds);
        ts = Preconditions.checkNotNull(typeService);
    }

    public static class RecordDataSourceProcessModelImpl extends AbstractRecordDataSourceProcessImpl {
        public RecordDataSourceProcessModelImpl(ServiceContext sc, ProcessAnalyticsService pas, ProcessDesignService pds,
                TypeService typeService) {
            super(sc, pas, pds, typeService);
        }

        @Override
        public RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
            Ref<?, ?> recordTypeSource = recordType.getSource();
            // Checks the source against ProcessModelRef before the cast below, which would
            // otherwise throw ClassCastException for any other Ref type.
            RecordDataAccessor.validateRecordTypeSource(recordTypeSource, recordType, ProcessModelRef.class);
            ProcessModelRef pmr = (ProcessModelRef)recordTypeSource;
            // A new bridge is built on every call, bound to this model's UUID.
            QueryProcessModelBridge queryBridge = new QueryProcessModelBridge(pmr.getUuid(), pds, ts);
            return new RecordProcessDataAccessor(recordType, queryBridge);
        }
    }

    public static class RecordDataSourceTaskImpl extends AbstractRecordDataSourceProcessImpl {
        private final CoreAccessDesign coreDesignService;
        public RecordDataSourceTaskImpl(ServiceContext sc, ProcessAnalyticsService pas, ProcessDesignService pds,
                TypeService typeService, CoreAccessDesign coreDesignService) {
            super(sc, pas, pds, typeService);
            // Unlike the inherited services, this one is stored without a null check.
            this.coreDesignService = coreDesignService;
        }

        @Override
        public RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
            Ref<?, ?> recordTypeSource = recordType.getSource();
            RecordDataAccessor.validateRecordTypeSource(recordTypeSource, recordType, TaskRef.class);
            TaskRef tref = (TaskRef)recordTypeSource;
            String uuid = tref.getUuid();
            // A null UUID is reported with the same error code as a failed lookup, wrapping a new
            // NullPointerException.
            if (null == uuid)
                throw new AppianRuntimeException(new NullPointerException(), ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
            TaskDesignProperties node;
            try {
                node = coreDesignService.getProcessModelNodeByUuidNoValidation(uuid);
            } catch (Exception e) {
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
            }
            // The bridge needs both the node's process model UUID and the node's own UUID.
            QueryTaskBridge queryBridge = new QueryTaskBridge(node.getProcessModelUuid(), node.getUuid(), pds, ts);
            return new RecordTaskDataAccessor(recordType, queryBridge);
        }
    }

    // the process id field (pp.id) used to identify the records
    private static final String identifierField = new IdChain(new Id[] { new Id("pp"), new Id("id", true) }).getVariableName();
    /**
     * Non-static inner class: it uses the outer sc and pas, and the recordType field it inherits.
     */
    class RecordProcessDataAccessor extends TypedValueRecordDataAccessor {
        private final AbstractQueryProcessesBridge queryBridge;

        protected RecordProcessDataAccessor(RecordTypeWithDefaultFilters rt, AbstractQueryProcessesBridge queryBridge) {
            super(rt);
            this.queryBridge = queryBridge;
        }

        @Override
        public Long getIdentifierFieldTypeId() {
            return AppianTypeLong.INTEGER;
        }

        @Override
        protected String getIdentifierField() {
            return identifierField;
        }

        @Override
        protected DataSubset<TypedValue, TypedValue> getRecordsInner(Query query) {
            // The matching endMethod is in the finally block, so it runs on every exit, thrown
            // exceptions included.
            FeatureContext.beginMethod(RecordProcessDataAccessor.class, "getRecordsInner");
            try {
                TypedValueQueryValidator rqv = getQueryValidator();
                ReportData rd = queryBridge.internalize(query, rqv.getAliasesPosition(), rqv.getAliasDotNotation());
                // If pas is not an OceanService the cast throws ClassCastException, which the
                // final catch wraps as RECORD_CANNOT_RETRIEVE_DATA.
                ReportResultPageRows rrp = ((OceanService)pas).getOceanReportPage(rd, true);
                DataSubset<TypedValue,TypedValue> reportResultToDataSubset = queryBridge.reportResultToDataSubset(rqv, rd, rrp);
                return reportResultToDataSubset;
            } catch (PrivilegeException e) {
                throw new AppianRuntimeException(e, ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES_TEMP, recordType.getUuid());
            } catch (InvalidProcessModelException e) {
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
            } catch (AppianRuntimeException e) {
                throw e;
            } catch (InvalidSorting e) {
                // InvalidSorting is wrapped without an error code.
                throw new AppianRuntimeException(e);
            } catch (Exception e) {
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
            } finally {
                FeatureContext.endMethod();
            }
        }

        @Override
        public Type.PropertyDescriptor[] getInstanceProperties() {
            try {
                return this.queryBridge.getProperties();
            } catch (Exception e) {
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
            }
        }

        @Override
        protected ServiceContext getServiceContext() {
            return sc;
        }

        @Override
        public TypedValue getTypedValueRecordId(String id) {
            // Parses the id as a long, so "42" becomes a PROCESS typed value holding 42L, while
            // any non-numeric id throws NumberFormatException.
            Long longId = Long.parseLong(id);
            return new TypedValue(AppianTypeLong.PROCESS, longId);
        }
    }

    /**
     * Runs queries the same way as the process accessor, and only record id conversion is turned
     * off.
     */
    class RecordTaskDataAccessor extends RecordProcessDataAccessor {
        protected RecordTaskDataAccessor(RecordTypeWithDefaultFilters rt, AbstractQueryProcessesBridge queryBridge) {
            super(rt, queryBridge);
        }

        @Override
        public TypedValue getTypedValueRecordId(String id) {
            throw new UnsupportedOperationException();
        }
    }
}
