package com.torneno.record.query;

import com.appian.data.client.Query;

public abstract class AdsQueryModifier {
  public abstract void modifyQuery(Query adsQuery);


  /**
   * Ignores shouldFlattenNToMany and delegates to the one-argument form unless a subclass
   * overrides it.
   */
  public void modifyQuery(Query adsQuery, boolean shouldFlattenNToMany) {
    this.modifyQuery(adsQuery);
  }
}
