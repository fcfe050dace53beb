/*
 * Wraps another connector and routes field lookups through a shared cache keyed by source table
 * URN. All other calls pass straight through to the wrapped connector. The URN is built from the
 * configured record source type, the wrapped connector's data source key and the table name.
 * getFields and removeIfCached build the key the same way, so an eviction removes exactly the
 * entry a lookup would read.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;

import java.util.List;

public class FieldCachingSourceSystemConnector<TTable extends SourceTable, TField extends SourceField>
        implements SourceSystemConnector<TTable, TField> {

    /**
     * Forms the first part of every cache key, so the same table name under different source types
     * never shares an entry.
     */
    private final RecordSourceType recordSourceType;
    private final SourceSystemConnector innerConnector;
    private final SourceTableUrnGenerator sourceTableUrnGenerator;
    /**
     * Shared cache that maps a table URN to its field list.
     */
    private final SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache;

    public FieldCachingSourceSystemConnector(
            RecordSourceType recordSourceType,
            SourceSystemConnector<TTable, TField> innerConnector,
            SourceTableUrnGenerator sourceTableUrnGenerator,
            SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache
    ) {
        this.recordSourceType = recordSourceType;
        this.innerConnector = innerConnector;
        this.sourceTableUrnGenerator = sourceTableUrnGenerator;
        this.sourceTableUrnToSourceFieldsCache = sourceTableUrnToSourceFieldsCache;
    }

    @Override
    public List<TTable> getTables() {
        return innerConnector.getTables();
    }

    @Override
    public boolean doesTableExist(String tableName) {
        return innerConnector.doesTableExist(tableName);
    }

    /**
     * Always true, telling callers that field lists from this connector may be served from the
     * cache.
     */
    @Override
    public boolean supportsFieldCaching() {
        return true;
    }

    @Override
    public List<TField> getFields(String sourceTableName) {
        // The table name and the wrapped connector go to the cache along with the key, so the
        // cache can obtain the fields when it has no entry.
        String sourceTableUrn = getCacheKey(sourceTableName);
        return sourceTableUrnToSourceFieldsCache.getSourceFieldsForTableUrn(
            sourceTableUrn, sourceTableName, innerConnector
        );
    }

    @Override
    public void removeIfCached(String sourceTableName) {
        String sourceTableUrn = getCacheKey(sourceTableName);
        // Evicts by the same URN getFields uses, so the next getFields call for this table goes
        // back through the cache's lookup path.
        sourceTableUrnToSourceFieldsCache.remove(sourceTableUrn);
    }

    @Override
    public int getNumRows(String tableName) {
        return innerConnector.getNumRows(tableName);
    }

    @Override
    public String getDataSourceKey() {
        return innerConnector.getDataSourceKey();
    }

    private String getCacheKey(String sourceTableName) {
        // getDataSourceKey delegates to the wrapped connector, so two tables with the same name in
        // different data sources get different keys.
        return sourceTableUrnGenerator.generate(
            recordSourceType,
            getDataSourceKey(),
            sourceTableName
        ).toString();
    }

}
