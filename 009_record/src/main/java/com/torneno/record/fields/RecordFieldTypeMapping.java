/*
 * Holds one type mapping: an ADS storage attribute type, a default type id and a list of
 * interchangeable type ids. The fields are final and set only by the constructor, with no null
 * checks, and the list is stored as given.
 */
package com.torneno.record.fields;

import com.appian.data.schema.AdsAttributeType;

import java.util.List;

public final class RecordFieldTypeMapping {

    private final AdsAttributeType storageType;
    private final Long defaultType;
    private final List<Long> interchangeableTypes;

    public RecordFieldTypeMapping(AdsAttributeType storageType, Long defaultType, List<Long> interchangeableTypes) {
        this.storageType = storageType;
        this.defaultType = defaultType;
        this.interchangeableTypes = interchangeableTypes;
    }

    public AdsAttributeType getStorageType() {
        return storageType;
    }

    public Long getDefaultType() {
        return defaultType;
    }

    public List<Long> getInterchangeableTypes() {
        return interchangeableTypes;
    }

}
