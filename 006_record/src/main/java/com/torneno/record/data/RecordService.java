/*
 * Routes record requests to data sources chosen per record type. List views, name searches and
 * title lookups go through a ListViewDataSource taken from the list-view factory. Id conversion
 * goes through a RecordDataAccessor taken from the record data source factory. Most public methods
 * wrap their work in FeatureContext begin and end calls, with the end call in a finally block so
 * the context closes even when the work throws. List-view and search methods write usage audit
 * entries only after the data has been fetched. Batch property lookups turn failures for single
 * references into placeholders instead of failing the whole list.
 */
package com.torneno.record.data;

import com.torneno.common.clientstate.ClientMode;
import com.torneno.common.clientstate.ClientState;
import com.torneno.common.query.Query;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.common.RecordsUsageAuditLogger;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordIdImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.record.service.RecordTypeService;
import com.torneno.sites.SitesUsageAuditLogger;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.refs.RecordReferenceConverter;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public interface RecordService {
  ListView<TypedValue, TypedValue> getListView(RecordTypeWithFacets recordType, Query<TypedValue> query, ClientState cs);

  ListView<TypedValue, TypedValue> getListViewForNameSearch(RecordTypeWithFacets recordType, String searchQuery, Query<TypedValue> query,
      ClientState cs);

  DataSubset<TypedValue, TypedValue> getGridStyleRecordTitlesByName(RecordTypeWithFacets recordType, String searchQuery, Query<TypedValue> query,
      ClientState clientState);

  RecordId getRecordId(String transparentRecordId, RecordTypeWithDefaultFilters recordType);

  TypedValue getTypedValueRecordId(String id, RecordTypeWithRelatedActionCfgs recordType);

  List<RecordProperties> getRecordProperties(List<RecordReferenceRef> recordRefs);

  String getRecordTitle(TypedValue id, RecordTypeWithFacets rt) throws ObjectNotFoundException;

  Map<Object, String> getRecordTitles(TypedValue idset, RecordTypeWithFacets rt);

  RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType);

  public class RecordServiceImpl implements RecordService {
    /**
     * Passed as the owning class to every FeatureContext.beginMethod call in this implementation.
     */
    private static final Class<?> FEATURE_CONTEXT_CLASS = RecordServiceImpl.class;
    private final static Logger LOG = Logger.getLogger(RecordServiceImpl.class);
    private final RecordDataSourceFactory rdsf;
    private final ListViewDataSourceFactory lvdsf;
    private final RecordTypeService rs;
    private final RecordReferenceConverter rrc;

    public RecordServiceImpl(RecordTypeService rs, TypeService ts, RecordDataSourceFactory rdsf, ListViewDataSourceFactory lvdsf,
        RecordReferenceConverter rrc) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "new");
      try {
        this.rdsf = Preconditions.checkNotNull(rdsf);
        this.lvdsf = Preconditions.checkNotNull(lvdsf);
        this.rs = Preconditions.checkNotNull(rs);
        // The type service must be non-null, but it is not stored or used after this check.
        Preconditions.checkNotNull(ts);
        this.rrc = Preconditions.checkNotNull(rrc);
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    public ListView<TypedValue, TypedValue> getListView(RecordTypeWithFacets recordType, Query<TypedValue> query, ClientState clientState) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getListView");
      try {
        // TODO: Validate the record type has list view data source
        ListViewDataSource<TypedValue, TypedValue> lvds = lvdsf.get(recordType);
        // The audit entry is written after the fetch, so a failed fetch leaves no usage record;
        // query.getCriteria() also means a null query throws here.
        ListView<TypedValue, TypedValue> lv = lvds.getDataForListViewExpression(recordType, query);

        RecordsUsageAuditLogger.logViewRecordListViewUsage(recordType, query.getCriteria(), clientState);
        return lv;
      } finally {
        FeatureContext.endMethod();
      }
    }

    /**
     * Feed-view search
     **/
    @Override
    public ListView<TypedValue, TypedValue> getListViewForNameSearch(RecordTypeWithFacets recordType, String searchQuery,
        Query<TypedValue> query, ClientState clientState) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getFeedListViewForNameSearch");
      try {
        ListViewDataSource<TypedValue, TypedValue> lvds = lvdsf.get(recordType);
        ListView<TypedValue, TypedValue> lv = lvds.searchFeedStyleRecordsByName(recordType, searchQuery, query);
        // The site usage entry is written only when a client state exists and its mode is SITES; a
        // null client state skips it but is still passed on to the records audit logger below.
        if (clientState != null && ClientMode.SITES.equals(clientState.getClientMode())) {
          final String siteUrlStub = clientState.getClientMetadata(ClientState.ClientMetadataField.SITE_URL_STUB);
          final String pageUrlStub = clientState.getClientMetadata(ClientState.ClientMetadataField.SITE_PAGE_URL_STUB);

          SitesUsageAuditLogger.logUsage(SitesUsageAuditLogger.Action.SITE_RECORD_LIST_SEARCH, siteUrlStub, pageUrlStub);
        }

        RecordsUsageAuditLogger.logSearchRecordListViewUsage(recordType, query.getCriteria(), searchQuery, clientState);

        return lv;
      } finally {
        FeatureContext.endMethod();
      }
    }

    /**
     * Grid-view search
     **/
    @Override
    public DataSubset<TypedValue, TypedValue> getGridStyleRecordTitlesByName(RecordTypeWithFacets recordType, String searchQuery,
        Query<TypedValue> query, ClientState clientState) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getGridStyleRecordTitlesByName");
      try {
        ListViewDataSource<TypedValue, TypedValue> lvds = lvdsf.get(recordType);
        DataSubset lv = lvds.searchGridStyleRecordsByName(recordType, searchQuery, query);
        // Same site-mode check as in the feed search, so both search styles log site usage under
        // SITE_RECORD_LIST_SEARCH.
        if (clientState != null && ClientMode.SITES.equals(clientState.getClientMode())) {
          final String siteUrlStub = clientState.getClientMetadata(ClientState.ClientMetadataField.SITE_URL_STUB);
          final String pageUrlStub = clientState.getClientMetadata(ClientState.ClientMetadataField.SITE_PAGE_URL_STUB);

          SitesUsageAuditLogger.logUsage(SitesUsageAuditLogger.Action.SITE_RECORD_LIST_SEARCH, siteUrlStub, pageUrlStub);
        }

        RecordsUsageAuditLogger.logSearchRecordListViewUsage(recordType, query.getCriteria(), searchQuery, clientState);

        return lv;
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    public RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getDataAccessor");
      try {
        RecordDataSource<TypedValue, TypedValue> rds = rdsf.get(recordType);
        // Two steps: the factory picks a data source for the record type, then that data source
        // builds the accessor bound to the same type.
        RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> rda = rds.getDataAccessor(recordType);
        return rda;
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    public RecordId getRecordId(String transparentRecordId, RecordTypeWithDefaultFilters recordType) {
      // The context label includes the record type name only when logging is enabled. For example,
      // a type named "Case" with id "17" gives "Case@17" with logging on and just "17" otherwise.
      FeatureContext.beginContext("Record", FeatureContext.isLogEnabled() ? recordType.getName() + "@" + transparentRecordId
          : transparentRecordId, recordType);
      try {
        // getDataAccessor opens its own method scope, which is nested inside this context.
        TypedValue tv = getDataAccessor(recordType).getTypedValueRecordId(transparentRecordId);
        return new RecordIdImpl<RecordTypeWithDefaultFilters>(recordType, transparentRecordId, tv);
      } finally {
        FeatureContext.endContext();
      }
    }

    /**
     * Arrays.asList over this zero-length array yields a fixed-size empty list, so callers cannot
     * add to the result returned for null or empty input.
     */
    private final static RecordProperties[] EMPTY = new RecordProperties[0];

    @Override
    public List<RecordProperties> getRecordProperties(List<RecordReferenceRef> recordRefs) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordProperties");
      try {
        if (null == recordRefs || recordRefs.isEmpty())
          return Arrays.asList(EMPTY);
        List<RecordProperties> props = Lists.newArrayListWithExpectedSize(recordRefs.size());
        for (RecordReferenceRef ref : recordRefs) {
          // A null reference keeps its slot as null, so the output lines up index for index with
          // the input.
          if (null == ref) {
            props.add(null);
            continue;
          }
          try {
            // Every step in this block is contained per reference. A failed id conversion, a
            // missing type, a failed cast or a failed title lookup becomes a
            // NotAvailableRecordProperties entry, and the remaining references are still
            // processed.
            RecordTypeRef rtRef = ref.getRecordTypeRef();
            TypedValue id = rrc.fromRecordRef(ref);
            // The cast requires the record type reference id to be a Long; a ClassCastException
            // falls into the Throwable branch below and becomes a placeholder.
            RecordTypeWithDefaultFilters recordType = rs.getWithDefaultFilters((Long) rtRef.getId());
            String name = getRecordTitle(id, (RecordType) recordType);
            props.add(new RecordProperties(recordType, name, id, ref));
          } catch (Error e) {
            // Errors are logged at error level
            props.add(getNotAvailablePropertiesAndLog(Level.ERROR, e, ref));
          } catch (Throwable t) {
            // If properties could not be found for a RecordReferenceRef,
            // log a debug message and add not-available properties
            props.add(getNotAvailablePropertiesAndLog(Level.DEBUG, t, ref));
          }
        }
        return props;
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    public String getRecordTitle(TypedValue id, RecordTypeWithFacets rt) throws ObjectNotFoundException {
      ListViewDataSource<TypedValue, TypedValue> lvds = lvdsf.get(rt);
      // The layout type picks the lookup. GRID asks the data source for the title directly, while
      // any other layout loads the whole list view item and reads its title.
      switch (rt.getLayoutType()) {
        case GRID:
          return lvds.getTitleForRecord(rt, id);
        default:
          ListViewItem lvi = lvds.getDataForRecord(rt, id);
          return lvi.getTitle();
      }
    }

    @Override
    public Map<Object, String> getRecordTitles(TypedValue idset, RecordTypeWithFacets rt) {
      // Unlike most methods here, this one has no FeatureContext scope; the id set is passed
      // straight to the data source.
      ListViewDataSource<TypedValue, TypedValue> lvds = lvdsf.get(rt);
      return lvds.getRecordTitles(rt, idset);
    }

    private RecordProperties.NotAvailableRecordProperties getNotAvailablePropertiesAndLog(Level level, Throwable t, RecordReferenceRef ref) {
      // Checking the level first avoids building the message string when that level is disabled;
      // ref is never null here because null references are skipped earlier.
      if (LOG.isEnabledFor(level))
        LOG.log(level, "Couldn't retrieve reference:" + ref.toString(), t);

      return new RecordProperties.NotAvailableRecordProperties(ref);
    }

    @Override
    public TypedValue getTypedValueRecordId(String recordId, RecordTypeWithRelatedActionCfgs recordType) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getTypedValueRecordId");
      try {
        // Same conversion as in getRecordId, but the typed value is returned bare instead of being
        // wrapped in a RecordId.
        return getDataAccessor(recordType).getTypedValueRecordId(recordId);
      } finally {
        FeatureContext.endMethod();
      }
    }
  }
}
