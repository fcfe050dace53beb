// Replacement for the data service client.
package com.appian.data.schema;

/** Marks a generated legacy entity interface. */
public interface _IsEntity {
}
