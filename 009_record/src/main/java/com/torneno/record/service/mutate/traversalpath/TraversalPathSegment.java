package com.torneno.record.service.mutate.traversalpath;

/*
 * Marker interface so paths can be composed with both nodes and edges
 */
public interface TraversalPathSegment {}
