package com.torneno.common.query;

import java.io.Serializable;

/**
 * A condition of a query: a {@link Filter}, a {@link LogicalExpression} or a {@link Search}.
 *
 * @param <T> the type of the values compared
 */
public interface Criteria<T> extends Serializable {
}
