// Replacement for the data service's schema helper that finds views by their name.
package com.torneno.ads.core.schema;

import java.util.List;
import java.util.Map;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.ViewRef;

/** Replacement for the data service's schema helper that finds views by their name. */
public final class AdsViewUtil {
  private AdsViewUtil() {
  }

  /**
   * The uuid of the view that holds the name, or null when none does. View names are unique, so
   * at most one view matches. The lookup reads the committed schema: a name given on the branch
   * is not seen before the branch is merged.
   */
  public static String getViewUuidFromViewName(DataClient dataClient, String viewName, long branchId) {
    List<Map<String, Object>> rows = dataClient.query(Query.searchSpace(ViewRef.of("View"))
      .filter(Query.Filter.eq(AttrRef.of("viewName"), viewName))
      .project("uuid"));
    return rows.isEmpty() || rows.get(0).get("uuid") == null ? null : rows.get(0).get("uuid").toString();
  }
}
