// Replacement for the data service client.
package com.appian.data.client;

import com.appian.data.client.binge.api.BingeClient;
import java.util.function.Supplier;

/** Supplies the one client (and bulk-load client) of a store. */
public class DataClientSingletonSupplier implements Supplier<DataClient> {
  private final DataClient client;
  private final BingeClient bingeClient;

  public DataClientSingletonSupplier() {
    this(new MemoryStore());
  }

  public DataClientSingletonSupplier(MemoryStore store) {
    this.client = new DataClient(store);
    this.bingeClient = new BingeClient(client);
  }

  @Override
  public DataClient get() {
    return client;
  }

  public BingeClient getBingeClient() {
    return bingeClient;
  }
}
