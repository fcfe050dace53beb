/*
 * Sends each operation's data to one summary and to per-key aggregates held in a concurrent map,
 * which can be handed off and replaced by a fresh map.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregates operations' data into one summary and one aggregate per key.
 *
 * @param <L> the data of one operation
 * @param <A> the aggregate
 * @param <K> the key of a detailed aggregate
 */
public abstract class AggregatedDataCollector<L extends LoggingData, A extends AggregatedData<L>, K> {

  public abstract void recordData(L loggingData);

  public abstract A getSummaryData();

  public abstract ConcurrentHashMap<K, A> getDetailsData();

  /** The detailed aggregates so far; later data goes to fresh ones. */
  protected abstract ConcurrentHashMap<K, A> getAndResetDetailsData();

  protected abstract A createNewAggregatedData(K key, L loggingData);

  /** Adds the data to the key's aggregate, creating it on first use. */
  protected void recordDetailedData(K key, L loggingData) {
    // computeIfAbsent builds a key's aggregate at most once even under races. The creator gets the
    // data only for setup, since recordData then adds it; recording it in createNewAggregatedData
    // as well would count it twice.
    getDetailsData().computeIfAbsent(key, k -> createNewAggregatedData(k, loggingData)).recordData(loggingData);
  }
}
