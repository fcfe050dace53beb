package com.torneno.record.data;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.DeferredTreeEvaluable;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;
import com.torneno.type.system.TypedValueListView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * An abstract {@link ListViewDataSource} implementation for feed-style {@link RecordTypeWithFacets} data access,
 *   fetching the record fields used by the record type's list view expression through a {@link RecordDataSource}.
 */
public abstract class AbstractListViewDataSource<T>
    implements ListViewDataSource<TypedValue, TypedValue> {

    private static final Logger LOG = Logger.getLogger(AbstractListViewDataSource.class);

    private final RecordDataSource<T, TypedValue> recordDataSource;

    /**
     * @param recordDataSource the {@link RecordDataSource} used to fetch the record data
     */
    public AbstractListViewDataSource(RecordDataSource<T, TypedValue> recordDataSource) {
        this.recordDataSource = Preconditions.checkNotNull(recordDataSource);
    }

    /**
     * @return the underlying {@link RecordDataSource} associated with this {@link ListViewDataSource}
     */
    @VisibleForTesting
    RecordDataSource<T, TypedValue> getRecordDataSource() {
        return recordDataSource;
    }

    /**
     * A shared zero-length array, so no ids are passed as defined to discovery and nothing can
     * change it.
     */
    private static final Id[] definedIds = new Id[0];
    @Override
    public ListView<TypedValue, TypedValue> getDataForListViewExpression(RecordTypeWithFacets recordType, Query<TypedValue> query) {
        try {
            // Any failure while narrowing the query is reported as RECORD_CANNOT_RETRIEVE_DATA for
            // this record type. This includes a null column set from getSearchColumns, which makes
            // the select fail.
            String expr = recordType.getListViewTemplateExpr();

            // only select the record fields used by the list view expression
            Set<String> cols = getSearchColumns(expr);
            // The caller's query is rebuilt so it selects only the record fields the list view
            // expression reads.
            query = TypedValueQuery.builder(query)
                    .select(cols.toArray(new String[cols.size()]))
                    .build();

        } catch (Exception e) {
            throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
        }

        // get a ListView of TypedValues
        return getDataInnerForFeedStyle(recordType, query);
    }

    /**
     * Searches the feed-style records whose title, as defined by the list view expression, matches the given search
     *   string.
     *
     * @param recordType the {@link RecordTypeWithFacets} to search
     * @param searchStrQuery the text to search the record titles for
     * @param query the query to narrow the search with
     * @return the matching records, or an empty list view if no search criteria could be built
     */
    @Override
    public ListView<TypedValue, TypedValue> searchFeedStyleRecordsByName(RecordTypeWithFacets recordType, String searchStrQuery,
            Query<TypedValue> query) {
        // The name search fields are null when no title can be found; they are passed to
        // prepareSearchCriteria as they are.
        RecordDataSource.RecordDataAccessor<T, TypedValue> dataAccessor = getRecordDataSource().getDataAccessor(recordType);
        Set<String> recordNameSearchFields = getRecordNameSearchFields(recordType.getListViewTemplateExpr());

        Criteria searchCriteria = dataAccessor.prepareSearchCriteria(recordNameSearchFields, searchStrQuery);
        // With no criteria, an empty list view is returned and no query is run.
        if (null == searchCriteria) {
            return TypedValueListView.EMPTY;
        }

        // The search criteria are ANDed onto the caller's query. The list view path then narrows
        // the selected columns again.
        Query<TypedValue> search = TypedValueQuery.builder(query)
                .and(searchCriteria)
                .build();
        return getDataForListViewExpression(recordType, search);
    }

    @Override
    public String getTitleForRecord(RecordTypeWithFacets recordType, TypedValue id) throws ObjectNotFoundException {
        return null;
    }

    /**
     * Finds the title of the {@link ListViewItem} in the given list view expression and returns the record fields
     *   used in it, following rule inputs into rules used by the title.
     * <p>
     * When the expression has no {@link ListViewItem} constructor, the title is looked up by field name in the
     *   parsed expression.
     * <p>
     * If no title can be found or the expression cannot be discovered, null is returned.
     *
     * @return the record fields used in the title of the list view expression, or null
     */
    @VisibleForTesting
    static Set<String> getRecordNameSearchFields(String listViewExpr) {
        try {
            // This discovery also collects the type constructors, which is what finds any
            // ListViewItem calls.
            DiscoveryBindings exprBindings = Discovery.discover(true, true, DefaultSession.getDefaultSession(),
                    Domain.DEFAULT, null, listViewExpr);
            Map<QName, List<TypeCall>> ctc = exprBindings.getCollectedTypeConstructors();
            List<TypeCall> typeCalls = ctc.get(ListViewItem.QNAME);

            // Without a ListViewItem constructor, the whole expression is parsed and expected to
            // be a ListAtIndices. Any other shape fails the cast, and the catch below turns that
            // into null.
            if (null == typeCalls || 0 >= typeCalls.size()) {
                Parse p = ParseFactory.create(listViewExpr);
                ListAtIndices lai = (ListAtIndices)p.getParseTree();
                // indexOf gives -1 when there is no title field, and then no title is used.
                int titleIndex = lai.indexOf(ListViewItem.Field.TITLE.toFieldName());
                Tree title = null;
                if(-1 < titleIndex)
                    title = lai.getBody()[titleIndex];

                // Here only the title's direct record fields are returned; rule inputs are not
                // followed.
                if (null != title)
                    return Discovery.discover(true, DefaultSession.getDefaultSession(), Domain.DEFAULT, null,
                            title).getDataDependenciesForDomain(Domain.RECORD_FIELD);
                return null;
            }

            // only the first ListViewItem constructor is used to find the title
            TypeCall tc = typeCalls.iterator().next();
            Tree title = null;
            Tree[] body = tc.getBody();
            String[] keywords = tc.getKeywords();
            /* If keywords are present, find the title Tree via the field name,
             * else use the default position if it's applicable */
            if (keywords != null) {
                // Keywords line up with the body by index, and the title keyword matches
                // case-insensitively.
                for (int i = 0; i < keywords.length; i++) {
                    if (ListViewItem.Field.TITLE.toFieldName().equalsIgnoreCase(keywords[i])) {
                        title = body[i];
                        break;
                    }
                }
            } else if (1 < body.length) {
                title = body[ListViewItem.Field.TITLE.toPositionalValue()];
            }

            if (null == title)
                return null;

            return discoverRecordFields(exprBindings, tc, title);

        } catch (Exception e) {
            LOG.debug("Error while discovering the records fields used in the feed style record's list view expression", e);
            return null;
        }
    }

    /**
     * This method determines the properties needed in the query to fetch the data for the provided expression.
     * @param expr data being requested
     * @return a distinct set of properties to limit the query to, or null if the expression cannot be discovered
     */
    protected Set<String> getSearchColumns(String expr) {
        // Returns null on any discovery failure; callers must handle that.
        try {
            DiscoveryBindings exprBindings = Discovery.discover(
                    DefaultSession.getDefaultSession(),
                    Domain.DEFAULT, definedIds, expr);

            return exprBindings.getDataDependenciesForDomain(Domain.RECORD_FIELD);
        } catch (Exception e) {
            LOG.debug("Error while discovering the records fields used in the given expression", e);
            return null;
        }
    }

    /**
     * Discovers the record fields used in the given branch, following rule inputs into the arguments passed to the
     *   enclosing rule.
     *
     * @param exprBindings the bindings of the whole discovered expression
     * @param currentDTE the {@link DeferredTreeEvaluable} the branch belongs to
     * @param titleBranch the {@link Tree} branch to discover the record fields in
     * @return the discovered record fields
     *
     * @see #getRecordNameSearchFields(String)
     */
    private static Set<String> discoverRecordFields(DiscoveryBindings exprBindings, DeferredTreeEvaluable currentDTE,
            Tree titleBranch) throws ScriptException {
        // The title is discovered in the RI domain, so the rule inputs it references are reported
        // apart from its record fields.
        DiscoveryBindings titleBindings = Discovery.discover(
                true,
                DefaultSession.getDefaultSession(),
                Domain.RI, null, titleBranch);
        Set<String> searchFields = titleBindings.getDataDependenciesForDomain(Domain.RECORD_FIELD);

        // get the RIs inputs of the subexprs and use their fields to do the direct search
        Set<String> ri = titleBindings.getDataDependenciesForDomain(Domain.RI);
        // Rule inputs are followed only when the enclosing collected evaluable is a FreeformRule.
        // In every other case only the title's direct fields count.
        if (0 < ri.size()) {
            DeferredTreeEvaluable dte = exprBindings.getCollectedDeferredTreeEvaluables().get(currentDTE);
            if (dte instanceof FreeformRule) {
                FreeformRule ffr = (FreeformRule)dte;
                Rule rule = ffr.getRule();
                String[] keywords = ffr.getKeywords();
                List<Integer> indices = Lists.newArrayList();

                // If keywords are defined, use the keywords to find the parameters; else, use the parameterNames from the rule.
                String[] paramNames = (keywords != null) ? keywords : rule.getParameterName();
                for (int i = 0; i < paramNames.length; i++) {
                    for (String input : ri) {
                        if (paramNames[i].equals(input)) {
                            indices.add(i);
                        }
                    }
                }
                Tree[] paramsTree = ffr.getBody();
                List<Tree> subParamsTreeList = Lists.newArrayList();
                for (Integer i : indices) {
                    subParamsTreeList.add(paramsTree[i]);
                }
                Tree[] subParamsTree = subParamsTreeList.toArray(new Tree[subParamsTreeList.size()]);
                for (Tree sub : subParamsTree) {
                    // The recursion passes ffr as the current evaluable, so the next level follows
                    // inputs of the rule that encloses this argument.
                    Set<String> fields = discoverRecordFields(exprBindings, ffr, sub);
                    searchFields.addAll(fields);
                }
            }
        }
        return searchFields;
    }

    /**
     * Fetches the data for a feed-style {@link RecordTypeWithFacets}.
     *
     * @param recordType the {@link RecordTypeWithFacets} to retrieve data for
     * @param query the query selecting the record fields used by the list view expression
     * @return the record data for the list view
     */
    @VisibleForTesting
    abstract ListView<TypedValue, TypedValue> getDataInnerForFeedStyle(RecordTypeWithFacets recordType, Query<TypedValue> query);
}
