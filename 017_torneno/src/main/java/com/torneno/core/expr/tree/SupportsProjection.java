package com.torneno.core.expr.tree;

/** Marks a function whose result can be computed by the data service as part of a query. */
public interface SupportsProjection {
}
