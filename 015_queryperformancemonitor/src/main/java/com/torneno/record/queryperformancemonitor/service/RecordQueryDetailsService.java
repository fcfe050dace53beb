/*
 * Returns query details and parameters as dictionary Values, looked up by a stored details Long id
 * or built from supplied QueryParameters, with a RecordQuerySource given for details.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.QueryParameters;

public interface RecordQueryDetailsService {
    Value<ImmutableDictionary> getQueryDetailsMapFromId(Long id, RecordQuerySource source);

    Value<ImmutableDictionary> getQueryParametersMap(Long id);

    Value<ImmutableDictionary> getQueryDetailsMapFromParams(QueryParameters params, RecordQuerySource source, Long id);
}
