package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

/**
 * Marker interface for the different types of condition that can be put in the criteria section of a
 * Semantic Search Query. These conditions are composable into a tree, via
 * {@link SearchLogicalExpression}.
 *
 * Implementors of this interface must define equals() and hashcode methods
 * at each level.
 */
public interface SearchCriteria {}
