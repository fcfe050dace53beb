/*
 * Lists two mutation kinds, WRITE and DELETE, as enum constants.
 */
package com.torneno.record.service;

public enum RecordMutationAction {
    WRITE, DELETE
}
