/*
 * Labels list view items by category, with each constant carrying a display string. fromString
 * maps a string back to its constant by exact, case-sensitive match and returns null when none
 * matches, null included.
 */
package com.torneno.record.data;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible
public enum ListViewItemCategory  {
  RECORD_INSTANCE("Record Instance"),
  RECORD_TYPE("Record Type"),
  ERROR("Error");

  private final String category;
  
  ListViewItemCategory(String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }
  
  public static ListViewItemCategory fromString(String category) {
    for(ListViewItemCategory r : ListViewItemCategory.values()) {
      if(r.getCategory().equals(category)) {
        return r;
      }
    }
    return null;
  }

}
