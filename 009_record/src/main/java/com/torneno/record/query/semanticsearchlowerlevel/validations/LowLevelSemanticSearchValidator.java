/*
 * Contract for one check on a converted SearchQuery: return a ValidationResult with an error code
 * to reject, or a no-argument one to pass.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations;

import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;

public interface LowLevelSemanticSearchValidator {

    ValidationResult validate(SearchQuery searchQuery);
}
