package com.torneno.record.data.query;

/**
 * An interface that specifies how you can store your client cursor with sequential reads to some data source.
 */
public interface Cursor {}
