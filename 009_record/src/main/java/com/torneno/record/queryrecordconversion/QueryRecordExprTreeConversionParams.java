package com.torneno.record.queryrecordconversion;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a parameter used to track the position of the conversion as it
 * traverses the expression tree.  It is easier to house the parameters in this
 * single object and pass this object around instead of any changes to the parameters
 * to have to be reflected to the method signatures over and over again.
 */
public class QueryRecordExprTreeConversionParams {
  private final ReadOnlyRecordSourceField topLevelCustomField;
  private final ReadOnlyRecordSourceField firstNestedQueryTimeCustomField;
  private final int nestingLevel;
  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  private final boolean inMatch;
  /**
   * One mutable set is shared by every copy made from the same starting instance, so a UUID added
   * at any nesting level is visible to all of them.
   */
  private final Set<String> customFieldUuids;

  /**
   * Creates a new instance of the conversion parameters
   * which should be used at the start of a new conversion.
   *
   * @param topLevelCustomField the top level querytime custom field to be converted at this level of the recursion
   * @param nestingLevel the level which the given querytime custom field is being converted at
   * @param recordTypeResolver the object for resolving replicated versions of record types, if needed
   * @param inMatch the flag which indicates that the conversion is inside a match to ensure any params are boxed in
   */
  public QueryRecordExprTreeConversionParams(
      ReadOnlyRecordSourceField topLevelCustomField,
      int nestingLevel,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      boolean inMatch) {
    // Each new conversion starts with no first nested field and its own empty UUID set.
    this(topLevelCustomField, nestingLevel, recordTypeResolver, null, inMatch, new HashSet<String>());
  }

  /**
   * Creates a new instance of the conversion parameters
   * NOTE: THIS CONSTRUCTOR SHOULD NOT BE USED EXTERNALLY, PLEASE CONSIDER THE PUBLIC SIGNATURE.
   *
   * @param topLevelCustomField the top level querytime custom field to be converted at this level of the recursion
   * @param nestingLevel the level which the given querytime custom field is being converted at
   * @param recordTypeResolver the object for resolving replicated versions of record types, if needed
   * @param firstNestedQueryTimeCustomField the first querytime custom field found when recursively converting
   * @param inMatch the flag which indicates that the conversion is inside a match to ensure any params are boxed in
   * @param customFieldUuids the set of custom field UUIDs to track to find circular references between custom fields
   */
  private QueryRecordExprTreeConversionParams(
      ReadOnlyRecordSourceField topLevelCustomField,
      int nestingLevel,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      ReadOnlyRecordSourceField firstNestedQueryTimeCustomField,
      boolean inMatch,
      Set<String> customFieldUuids) {
    this.topLevelCustomField = topLevelCustomField;
    this.nestingLevel = nestingLevel;
    this.recordTypeResolver = recordTypeResolver;
    this.firstNestedQueryTimeCustomField = firstNestedQueryTimeCustomField;
    this.inMatch = inMatch;
    this.customFieldUuids = customFieldUuids;
  }

  /**
   * make a copy of this object, sharing the set of custom field UUIDs, and increase its nesting level by 1
   */
  public QueryRecordExprTreeConversionParams copyAndIncreaseNestingLevel(ReadOnlyRecordSourceField nestedQueryTimeCustomField) {
    // The first nested field is recorded only on the step from level 0 to 1 and deeper copies keep
    // it. For example, level 0 copied with A gives level 1 with first A, and that copied with B
    // gives level 2 with first still A.
    ReadOnlyRecordSourceField firstNestedQueryTimeCustomField = (this.getNestingLevel() == 0) ?
        nestedQueryTimeCustomField : this.getFirstNestedQueryTimeCustomField();
    return new QueryRecordExprTreeConversionParams(
        this.getTopLevelCustomField(),
        this.getNestingLevel() + 1,
        this.getRecordTypeResolver(),
        firstNestedQueryTimeCustomField,
        this.isInMatch(),
        customFieldUuids);
  }

  /**
   * make a copy of this object, sharing the set of custom field UUIDs, and set its inMatch field
   */
  public QueryRecordExprTreeConversionParams copyAndSetInMatch() {
    // inMatch can only be switched to true, so once a conversion is inside a match, every copy
    // made below it stays in match.
    return new QueryRecordExprTreeConversionParams(
        this.getTopLevelCustomField(),
        this.getNestingLevel(),
        this.getRecordTypeResolver(),
        this.getFirstNestedQueryTimeCustomField(),
        true,
        customFieldUuids);
  }

  /**
   * add custom field UUID to the set to keep track of instances where circular references between custom fields occur
   * @param uuid - the UUID of the custom field
   */
  public void addCustomFieldUuid(String uuid) {
    // UUIDs are only ever added here, and nothing in this class removes them.
    customFieldUuids.add(uuid);
  }

  /**
   * checks if the set of UUIDs contains instances of circular references between custom fields
   * @param uuid - the UUID to check for circular reference
   * @return a boolean if the custom field contains instance of circular reference
   */
  public boolean containsCircularReference(String uuid) {
    return customFieldUuids.contains(uuid);
  }

  public ReadOnlyRecordSourceField getTopLevelCustomField() {
    return topLevelCustomField;
  }

  public int getNestingLevel() {
    return nestingLevel;
  }

  public SupportsReplicatedRecordTypeResolver getRecordTypeResolver() {
    return recordTypeResolver;
  }

  public ReadOnlyRecordSourceField getFirstNestedQueryTimeCustomField() {
    return firstNestedQueryTimeCustomField;
  }
  /**
   * Boxes the primitive field, so the result is never null.
   */
  public Boolean isInMatch() { return inMatch;}
}
