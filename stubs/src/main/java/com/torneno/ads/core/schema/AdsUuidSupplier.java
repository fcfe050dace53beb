// Replacement for the data service's schema helper that makes uuids for new rows: a new random uuid
// per call.
package com.torneno.ads.core.schema;

import java.util.UUID;
import java.util.function.Supplier;

/** Replacement for the data service's schema helper that makes uuids for new rows: a new random uuid per call. */
public class AdsUuidSupplier implements Supplier<String> {
  @Override
  public String get() {
    return UUID.randomUUID().toString();
  }
}
