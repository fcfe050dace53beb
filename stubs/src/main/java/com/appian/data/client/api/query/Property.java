// Replacement for the data service client.
package com.appian.data.client.api.query;

import com.appian.data.client.MemoryStore;

/**
 * Something a query reads from a row: a column, a related property or a function of them. It is
 * also a property of the legacy queries.
 */
public interface Property extends MemoryStore.Expr, com.torneno.types.ads.Property {
}
