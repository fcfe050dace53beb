/*
 * Combines the detail view and related action views, so one record type object provides both.
 */
package com.torneno.record.domain;

public interface RecordTypeWithRelatedActionsAndDetailViewCfgs extends RecordTypeWithDetailViewCfgs, RecordTypeWithRelatedActionCfgs {}
