/*
 * A record field selection over a search-result field; it counts as a base record field only when
 * the parsed search-result reference carries no relationship path.
 */
package com.torneno.record.query.selection;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.RecordPropertyQueryInfo;

public class SearchResultSelection extends RecordFieldSelection {

    public SearchResultSelection(RecordPropertyQueryInfo queryInfo) {
        super(queryInfo);
    }

    @Override
    public boolean isBaseRecordField() {
        RecordSearchResultReference reference = new RecordSearchResultReference(this.getQueryInfo().getQueryInfo());
        return reference.getRelationshipPath() == null || reference.getRelationshipPath().isEmpty();
    }
}
