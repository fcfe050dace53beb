package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.function.Supplier;

/**
 * Supplies the connection info of every configured data source.
 */
public interface DataSourceConnectionInfoProvider extends Supplier<List<DataSourceConnectionInfo>> {
}
