package com.torneno.record.data.query;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Interface to build the Intermediate Sync Filter Table or synchronizing intermediate tables for Record Syncing
 */

public interface IntermediateTableQueryBuilder {

	/**
	 * To get the query for CTAS.
	 * @param recordType record type to get the query for
	 * @return query to retrieve intermediate sync filter table query
	 */
	Query getQuery(SupportsReadOnlyReplicatedRecordType recordType);

	/**
	 * To parse the results of the query to a list of objects.
	 * @param recordType record type to get the query for
	 * @return Function to parse the results of the query to a list of objects.
	 */
	Function<List<Map<String, Object>>, List<Object>> getQueryResultsFormatter(SupportsReadOnlyReplicatedRecordType recordType);

}
