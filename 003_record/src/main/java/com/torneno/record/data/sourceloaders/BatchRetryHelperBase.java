/*
 * Empty interface in the source loader package; it declares no members.
 */
package com.torneno.record.data.sourceloaders;

public interface BatchRetryHelperBase {
}
