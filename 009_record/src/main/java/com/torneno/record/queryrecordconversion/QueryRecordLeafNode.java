/*
 * Base for leaf nodes of the query expression tree, which have no child parameters and so report
 * their own stored permission status.
 */
package com.torneno.record.queryrecordconversion;

import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;

public abstract class QueryRecordLeafNode extends QueryRecordExprTree {
    /**
     * Starts valid, and subclasses may replace it to mark the leaf as failing object or field
     * security.
     */
    protected QueryRecordNodeStatus queryRecordNodeStatus = QueryRecordNodeStatus.valid();

    protected QueryRecordLeafNode(
            QueryRecordConversionServices queryRecordConversionServices,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams
    ) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    @Override
    protected QueryRecordNodeStatus hasInvalidPermissionsOnRelationship() {
        return queryRecordNodeStatus;
    }
}
