/*
 * Being a functional interface, it can be given as a lambda or a method reference over Map<String,
 * Object>.
 */
package com.torneno.record.query;

import java.util.Map;

/**
 * Receives the record instances of a query one by one (field uuid to value), for callers that
 * stream results instead of collecting them.
 */
@FunctionalInterface
public interface RecordInstanceConsumer {
  void accept(Map<String, Object> recordInstance);
}
