/*
 * Builds and caches, once per HTTP request, the expression bindings for a single record. The
 * factory takes the request bound to the current thread and gives it to a RecordBindingProvider,
 * which stores its bindings as a request attribute. When no bindings are cached yet, the provider
 * picks the expression set from the record type: the related-actions set, or the dashboard set
 * named by the URL stub. It then asks the RecordService's data accessor for the fields those
 * expressions read. It wraps that data in record field bindings and adds the record id, the record
 * type and any client environment values. A lookup or conversion failure becomes a runtime error
 * with the record-not-found/insufficient-privileges code.
 */
package com.torneno.record.data;

import com.torneno.common.clientstate.ClientState;
import com.torneno.common.clientstate.TempoClientState;
import com.torneno.common.web.ThreadLocalRequest;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.core.API;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RecordFieldBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordIdWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.util.TypedValues;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface RecordBindingProviderFactory {
    RecordBindingProviderFactoryImpl.RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId);

    RecordBindingProviderFactoryImpl.RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId, ClientState clientState);

    RecordBindingProviderFactoryImpl.RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId, String dashboardUrlStub, ClientState clientState);

    public static class RecordBindingProviderFactoryImpl implements RecordBindingProviderFactory {

        /**
         * Passed to FeatureContext.beginMethod so that binding generation is recorded under this
         * class.
         */
        private static final Class FEATURE_CONTEXT_CLASS = RecordBindingProviderFactoryImpl.class;
        private final RecordService recordService;

        public RecordBindingProviderFactoryImpl(RecordService recordService) {
            this.recordService = Preconditions.checkNotNull(recordService, "Null RecordService");
        }

        @Override
        public RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId) {
            // Passes a null dashboard stub and a null client state; the provider later replaces
            // the null state with a new TempoClientState.
            return get(recordId, null, null);
        }

        @Override
        public RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId, ClientState clientState) {
            return get(recordId, null, clientState);
        }

        @Override
        public RecordBindingProvider get(RecordId<? extends RecordTypeWithDefaultFilters> recordId, String dashboardUrlStub, ClientState clientState) {
            // Captures the request bound to the current thread; if there is none, the provider
            // constructor's null check throws, so this only works while a request is being served.
            return new RecordBindingProvider(recordService, recordId, dashboardUrlStub, ThreadLocalRequest.get(), clientState);
        }

        /**
         * This is for getting record data, to cache the record data for a given record ID.
         * <p>
         * This cache is request scoped.
         */
        public static class RecordBindingProvider {
            /**
             * Namespaces the request attributes so cached bindings do not clash with other
             * attributes on the same request.
             */
            private static final String RECORD_BINDINGS_ATTRIBUTE_KEY_PREFIX = "record_bindings/";

            private final HttpServletRequest request;

            private final RecordId<? extends RecordTypeWithDefaultFilters> recordId;

            private final String dashboardUrlStub;

            private final RecordService recordService;

            private final ClientState clientState;

            /**
             * Request attribute name under which this provider's bindings are cached; built once
             * in the constructor.
             */
            private final String key;
            /**
             * True when the id also carries related-action and detail-view configuration; this
             * selects which expression set is evaluated.
             */
            private final boolean relatedActions;

            private RecordBindingProvider(RecordService recordService, RecordId<? extends RecordTypeWithDefaultFilters> recordId, String dashboardUrlStub,
                    HttpServletRequest request, ClientState clientState) {
                this.request = Preconditions.checkNotNull(request, "Cannot create RecordBindingProvider with a null Request in context");
                this.recordId = Preconditions.checkNotNull(recordId, "Null RecordId");
                this.dashboardUrlStub = dashboardUrlStub;
                this.recordService = recordService;
                this.clientState = clientState;

                // Recorded before the key is built because it forms part of the key.
                relatedActions = recordId instanceof RecordIdWithRelatedActionsAndDetailViewCfgs;
                // For a related-actions id whose id string is "42" the key is
                // "record_bindings/true/42". A plain id for the same record caches under
                // "record_bindings/false/42", so the two expression sets never share an entry.
                key = RECORD_BINDINGS_ATTRIBUTE_KEY_PREFIX + relatedActions + "/" + recordId.getRecordIdString();
            }

            private ClientState getClientState() {
                if (clientState == null) {
                    // A new default state is created on each call; it is used for one generation
                    // only.
                    return new TempoClientState();
                }
                return clientState;
            }

            /**
             * Returns the request-cached bindings, so later calls in the same request with an
             * equal key reuse the first result without fetching again.
             */
            public AppianBindings getBindings() {
                AppianBindings bindings = (AppianBindings) request.getAttribute(key);
                if (bindings == null) {
                    bindings = generateBindings();
                    // Only a non-null result is cached; a thrown error leaves the attribute unset,
                    // so the next call retries.
                    request.setAttribute(key, bindings);
                }
                return bindings;
            }

            private AppianBindings generateBindings() {
                // Paired with endMethod in the finally block, so the context is closed even when
                // fetching throws.
                FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "generateBindings");
                try {
                    RecordTypeWithDefaultFilters recordType = recordId.getRecordType();

                    // Chooses the expression set: related actions ignore the dashboard stub,
                    // otherwise the stub selects the dashboard's expressions.
                    Set<String> expressions = relatedActions ? recordType.getExpressionsRelatedActions() : recordType.getExpressionsDashboard(dashboardUrlStub);

                    RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> rda = recordService.getDataAccessor(recordType);
                    return generateBindings(recordId, expressions, rda, getClientState());
                } finally {
                    FeatureContext.endMethod();
                }
            }

            /**
             * Static so that tests can supply the expressions, accessor and client state directly,
             * without a request or a RecordService.
             */
            @VisibleForTesting
            static AppianBindings generateBindings(RecordId<? extends RecordTypeWithDefaultFilters> recordId, Set<String> expressions,
                    RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> rda, ClientState clientState) {
                try {
                    // get expressions from rt and get the discoverybindings first
                    // then populate data bindings with record data value of the relevant expressions.
                    TypedValue idTv = recordId.getRecordId();

                    // With no expressions, no data is fetched and the record's existence is not
                    // checked. A fetch can also return null when the expressions read no record
                    // fields; in both cases the bindings start empty.
                    TypedValue recordData = (null == expressions || expressions.isEmpty()) ? null : rda.getRecordDataForId(idTv, expressions);

                    RecordFieldBindings bindings;
                    if (recordData != null) {
                        Value<FieldAddressable> recordDataValue = API.typedValueToValue(recordData);
                        // The fetched record value becomes the field bindings, so expressions can
                        // read its fields.
                        bindings = new RecordFieldBindings(recordDataValue);
                    } else {
                        bindings = new RecordFieldBindings(new NamedTypedValue[] {});
                    }

                    RecordTypeWithDefaultFilters rt = recordId.getRecordType();
                    RecordTypeManager rtm = RecordTypeManager.getInstance();
                    // Added whether or not data was fetched. The record id, record type id and
                    // record type uuid are always available to expressions.
                    bindings.put(RecordType.RECORD_ID, API.typedValueToValue(idTv));
                    // The record type id is the typed value of an empty record type built from the
                    // type's uuid, which is cast to String here.
                    bindings.put(RecordType.RECORD_TYPE_ID, API.typedValueToValue(rtm.getTypedValueFromRecordType(rtm.getEmptyRecordType((String) rt.getUuid()))));
                    bindings.put(Domain.RECORD_TYPE_PROPERTY, "id", Type.STRING.valueOf(recordId.getRecordType().getUuid()));
                    // Client mode and metadata are added only when a mode is set. The default
                    // TempoClientState is added only if it reports a mode.
                    if (clientState.getClientMode() != null) {
                        bindings.put(Domain.ENVIRONMENT, "clientMode", Type.STRING.valueOf(clientState.getClientMode().getSailValue()));
                        bindings.put(Domain.ENVIRONMENT, "clientMetadataMap", API.typedValueToValue(TypedValues.tvDictionary(clientState.getMetadataMap())));
                    }
                    return bindings;
                } catch (ObjectNotFoundException | JaxbConversionException e) {
                    throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_DATA_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
                }
            }

            /**
             * Hashes on recordId only, matching equals; dashboard stub and client state play no
             * part.
             */
            @Override
            public int hashCode() {
                return recordId != null ? recordId.hashCode() : 0;
            }

            @Override
            public boolean equals(Object other) {
                if (!(other instanceof RecordBindingProvider)) {
                    return false;
                }
                RecordBindingProvider o = (RecordBindingProvider) other;

                // The same id instance, or both null, counts as equal. The constructor rejects a
                // null id, so the null branch below only guards against that.
                if (this.recordId == o.recordId) {
                    return true;
                }

                if (this.recordId == null) {
                    return false;
                }
                return this.recordId.equals(o.recordId);
            }
        }
    }
}
