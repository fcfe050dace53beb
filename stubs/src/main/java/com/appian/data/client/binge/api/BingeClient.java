// Replacement for the data service client.
package com.appian.data.client.binge.api;

import com.appian.data.client.DataClient;
import com.appian.data.client.TxResult;
import com.appian.data.client.api.write.TxData;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bulk loads ("binges"). A binge starts by writing its
 * schema (tables or legacy attributes); its rows are then staged and written all at once when it
 * is finalized.
 */
public final class BingeClient {
  private final DataClient client;
  private final Map<String, BingeOperation> binges = new ConcurrentHashMap<>();

  public BingeClient(DataClient client) {
    this.client = client;
  }

  public BingeInitResult initBinge(TxData schema) {
    return start(client.write(schema));
  }

  /** Starts a binge with legacy schema descriptors (attribute and view definitions). */
  public BingeInitResult initBinge(Object schemaDescriptors) {
    return start(client.write(schemaDescriptors));
  }

  private BingeInitResult start(TxResult result) {
    String id = UUID.randomUUID().toString();
    binges.put(id, new BingeOperation(id, client, () -> binges.remove(id)));
    return new BingeInitResult(id, result);
  }

  /** The running binge with this id. */
  public BingeOperation bingeFrom(String bingeId) {
    BingeOperation op = binges.get(bingeId);
    if (op == null) {
      throw new com.appian.data.client.AdsUserInputException("APNX-3-1000-06C", "no binge " + bingeId,
          Map.of("bingeId", bingeId));
    }
    return op;
  }
}
