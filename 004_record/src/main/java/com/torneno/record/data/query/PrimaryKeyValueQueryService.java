package com.torneno.record.data.query;

import com.appian.data.client.api.query.Query;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Interface to provide primary key values query service
 */
public interface PrimaryKeyValueQueryService {

  /**
   * @param query                  primary key value query to retrieve results from db to get the rows from the record
   *                               type live tables
   * @param queryResultsFormatter  formatter method to parse the results into a list of primary key values
   * @return                       list of primary key values
   */
  List<Object> getPrimaryKeyValues(Query query, Function<List<Map<String, Object>>, List<Object>> queryResultsFormatter);

}
