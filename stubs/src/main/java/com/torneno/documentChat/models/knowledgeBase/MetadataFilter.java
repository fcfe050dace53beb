// Stand-in for the knowledge-base retrieval service's filter on a result's metadata: the operator
// ("equals": the key's value is one of the values), the metadata key and the values.
package com.torneno.documentChat.models.knowledgeBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the knowledge-base retrieval service's filter on a result's metadata: the operator
 * ("equals": the key's value is one of the values), the metadata key and the values.
 */
public class MetadataFilter {
  private final String operator;
  private final String key;
  private final List<String> values;

  public MetadataFilter(String operator, String key, List<String> values) {
    this.operator = operator;
    this.key = key;
    this.values = Collections.unmodifiableList(values);
  }

  public String getOperator() {
    return operator;
  }

  public String getKey() {
    return key;
  }

  public List<String> getValues() {
    return values;
  }

  /** Whether the metadata passes; an operator other than "equals" throws IllegalArgumentException. */
  public boolean matches(Map<String, String> metadata) {
    if (!"equals".equals(operator)) {
      throw new IllegalArgumentException("Unsupported metadata filter operator " + operator);
    }
    return values.contains(metadata.get(key));
  }
}
