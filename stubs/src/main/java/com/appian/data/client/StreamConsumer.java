// Replacement for the data service client.
package com.appian.data.client;

import java.util.List;
import java.util.Map;

/** Receives a streamed query's rows chunk by chunk. */
public interface StreamConsumer {
  void consume(List<Map<String, Object>> rows);

  void onComplete(Map<String, Object> summary);
}
