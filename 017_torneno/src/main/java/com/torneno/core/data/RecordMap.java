/*
 * Extends ImmutableDictionary with a second dictionary of hidden attributes, which every copy made
 * by set or withHiddenAttributes carries along. Field lookups differ from the parent: get reports
 * an absent key as null rather than a null value. The record id field is found through a resolver
 * shared by all record maps, so getIdentifierKey and getIdentifierValue give null results until
 * the host sets it.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.function.Function;

/**
 * The value of a record type: field and relationship values keyed by UUID, plus hidden attributes
 * (the record type UUID under "recordType", the version under "V", the write UUID and change
 * tracking entries; see HiddenAttributes).
 */
public class RecordMap extends ImmutableDictionary implements FieldAddressable {
  private static final long serialVersionUID = 1L;
  public static final String RECORD_TYPE_KEY = "recordType";
  /**
   * Static and shared by every RecordMap; volatile so a resolver set on one thread is seen by
   * others.
   */
  private static volatile Function<String, String> identifierFieldResolver;

  private final ImmutableDictionary hiddenAttributes;

  public RecordMap(String[] keys, Value<?>[] values, ImmutableDictionary hiddenAttributes) {
    super(keys, values);
    // Null becomes the empty dictionary, so hidden attribute lookups never meet a null dictionary.
    this.hiddenAttributes = hiddenAttributes == null ? ImmutableDictionary.empty() : hiddenAttributes;
  }

  /**
   * Sets how the identifier field of a record type is found: from the record type UUID to the
   * UUID of its record id field. The host sets it from its record type lookup.
   */
  public static void setIdentifierFieldResolver(Function<String, String> resolver) {
    identifierFieldResolver = resolver;
  }

  public ImmutableDictionary getHiddenAttributes() {
    return hiddenAttributes;
  }

  public <T> Value<T> getHiddenAttribute(String key) {
    return hiddenAttributes.get(key);
  }

  public RecordMap withHiddenAttributes(ImmutableDictionary newHiddenAttributes) {
    return new RecordMap(getKeys(), getValues(), newHiddenAttributes);
  }

  /** The UUID of the record type, from the "recordType" hidden attribute. */
  public String getRecordTypeUuid() {
    Value<?> v = hiddenAttributes.get(RECORD_TYPE_KEY);
    return Value.isNull(v) ? null : Type.STRING.castStorage(v, null);
  }

  public Type<RecordMap> getType() {
    return RecordProxyDatatypeUtils.getProxyType(getRecordTypeUuid());
  }

  /** The key (field UUID) of the record id field; null when it cannot be found. */
  public String getIdentifierKey() {
    // Reads the field once into a local, so a concurrent reset cannot turn it null between the
    // check and the call.
    Function<String, String> resolver = identifierFieldResolver;
    return resolver == null || getRecordTypeUuid() == null ? null : resolver.apply(getRecordTypeUuid());
  }

  /** The value of the record id field; a null value when it is absent or cannot be found. */
  public <T> Value<T> getIdentifierValue() {
    String idField = getIdentifierKey();
    // containsKey is checked first because get below returns null for an absent key.
    return idField == null || !containsKey(idField) ? Value.getNull() : get(idField);
  }

  /** The value of the key; null (not a null value) when the record map does not hold the key. */
  @Override
  public <T> Value<T> get(String key) {
    // HiddenAttributes.getRelatedRecordIdentifierValues depends on this null to tell an absent
    // relationship apart.
    return containsKey(key) ? super.get(key) : null;
  }

  /** The value of the key; a null value when the record map does not hold the key. */
  @Override
  public <T> Value<T> getValue(String key) {
    return super.get(key);
  }

  @Override
  public RecordMap set(String key, Value<?> value) {
    return (RecordMap) super.set(key, value);
  }

  @Override
  protected ImmutableDictionary newInstance(String[] keys, Value<?>[] values) {
    // Passes the same hidden attributes on, so set changes a value without marking it changed;
    // change tracking is added only through HiddenAttributes.addChangedFields.
    return new RecordMap(keys, values, hiddenAttributes);
  }

  @Override
  public boolean equals(Object o) {
    // The parent's exact class check guarantees the cast. Maps with equal fields but different
    // hidden attributes, such as change tracking, are unequal.
    return super.equals(o) && hiddenAttributes.equals(((RecordMap) o).hiddenAttributes);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + hiddenAttributes.hashCode();
  }
}
