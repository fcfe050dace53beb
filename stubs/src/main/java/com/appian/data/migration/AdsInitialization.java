// Replacement for the data service client.
package com.appian.data.migration;

import com.appian.data.client.DataClient;

/** Writes a schema's initial data, once. */
public interface AdsInitialization {
  void run(DataClient client);
}
