// Replacement for the data service client.
package com.appian.data.client.foreign;

import java.util.Map;
import java.util.function.Supplier;

/** Supplies the external databases, keyed by data source uuid. */
public interface AdsForeignDatabaseSupplier extends Supplier<Map<String, ForeignDatabase>> {
}
