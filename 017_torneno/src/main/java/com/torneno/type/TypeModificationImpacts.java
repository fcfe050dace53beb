/*
 * Carries to observers the ids of the types a change touched, as a read-only set.
 */
package com.torneno.type;

import java.util.Collections;
import java.util.Set;

/** The datatypes that a change to the type system touched. */
public class TypeModificationImpacts {
  private final Set<Long> modifiedTypeIds;

  public TypeModificationImpacts(Set<Long> modifiedTypeIds) {
    // A null set becomes empty. Otherwise the set is wrapped, not copied, so later changes to the
    // caller's set show through.
    this.modifiedTypeIds = modifiedTypeIds == null ? Collections.emptySet() : Collections.unmodifiableSet(modifiedTypeIds);
  }

  public Set<Long> getModifiedTypeIds() {
    return modifiedTypeIds;
  }
}
