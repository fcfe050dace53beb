/*
 * Looks up a connector by record source type and data source key, either plain or with field
 * caching, with table and field types fixed by the generics.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;

public interface SourceSystemConnectorFactory<TTable extends SourceTable, TField extends SourceField> {

  SourceSystemConnector<TTable, TField> get(RecordSourceType recordSourceType, String dataSourceKey);

  SourceSystemConnector<TTable, TField> getWithFieldCaching(RecordSourceType recordSourceType, String dataSourceKey);
}
