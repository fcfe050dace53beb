/*
 * Groups field type ids that may stand in for one another, each group led by a core type. A base
 * set of groups applies everywhere, and some database types add more groups. forType finds the
 * group holding a given type, merging the base and database groups that share a core type. Callers
 * would usually get the database extras from additionalMappingsForDbType and pass them to forType.
 */
package com.torneno.record.fields;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InterchangeableRecordFieldTypes {
  /**
   * With INTEGER_TYPES below, these are the base groups searched for every database: a username
   * may stand in for text, and a group id for an integer.
   */
  static InterchangeableRecordFieldTypes STRING_TYPES = new InterchangeableRecordFieldTypes(AppianTypeLong.STRING,
      AppianTypeLong.USERNAME);

  static InterchangeableRecordFieldTypes INTEGER_TYPES = new InterchangeableRecordFieldTypes(AppianTypeLong.INTEGER,
      AppianTypeLong.GROUP);

  /**
   * Keyed by core type so that forType can merge a database group into the base group with the
   * same core.
   */
  private static final Map<Long, InterchangeableRecordFieldTypes> TYPES_MAP = Collections
      .unmodifiableMap(new HashMap<Long, InterchangeableRecordFieldTypes>() {
        {
          put(STRING_TYPES.getCoreType(), STRING_TYPES);
          put(INTEGER_TYPES.getCoreType(), INTEGER_TYPES);
        }
      });

  public static final InterchangeableRecordFieldTypes DB_INTEGER_TYPES = new InterchangeableRecordFieldTypes(
      AppianTypeLong.INTEGER,
      AppianTypeLong.BOOLEAN);
  public static final InterchangeableRecordFieldTypes DB_TIMESTAMP_TYPES = new InterchangeableRecordFieldTypes(
      AppianTypeLong.TIMESTAMP,
      AppianTypeLong.DATE);

  /**
   * DB2 adds only BOOLEAN as an integer; SQL Server and Oracle also let DATE stand in for
   * TIMESTAMP. Other database types have no entry here.
   */
  private static final Map<DatabaseType, Map<Long, InterchangeableRecordFieldTypes>> ADDITIONAL_DB_MAPPINGS = new HashMap<DatabaseType, Map<Long, InterchangeableRecordFieldTypes>>() {
    {
      put(DatabaseType.DB2, new HashMap<Long, InterchangeableRecordFieldTypes>() {
        {
          put(DB_INTEGER_TYPES.getCoreType(), DB_INTEGER_TYPES);
        }
      });
      put(DatabaseType.SQLSERVER, new HashMap<Long, InterchangeableRecordFieldTypes>() {
        {
          put(DB_INTEGER_TYPES.getCoreType(), DB_INTEGER_TYPES);
          put(DB_TIMESTAMP_TYPES.getCoreType(), DB_TIMESTAMP_TYPES);
        }
      });
      put(DatabaseType.ORACLE, new HashMap<Long, InterchangeableRecordFieldTypes>() {
        {
          put(DB_INTEGER_TYPES.getCoreType(), DB_INTEGER_TYPES);
          put(DB_TIMESTAMP_TYPES.getCoreType(), DB_TIMESTAMP_TYPES);
        }
      });
    }
  };

  private final Long coreType;
  private final List<Long> interchangeableTypes;

  public InterchangeableRecordFieldTypes(Long coreType, Long... interchangeableTypes) {
    this.coreType = coreType;

    // Drops any repeat of the core type and then puts the core at index 0, so new(INTEGER,
    // BOOLEAN, INTEGER) gives [INTEGER, BOOLEAN]; repeats of other types are kept.
    List<Long> list = Arrays.asList(interchangeableTypes).stream().filter(type -> !Objects.equals(type, coreType))
        .collect(Collectors.toList());
    list.add(0, coreType);
    this.interchangeableTypes = Collections.unmodifiableList(list);
  }

  public Long getCoreType() {
    return coreType;
  }

  public List<Long> getInterchangeableTypes() {
    return interchangeableTypes;
  }

  public static Optional<InterchangeableRecordFieldTypes> forType(Long type) {
    return forType(type, null);
  }

  public static Optional<InterchangeableRecordFieldTypes> forType(Long type,
      Map<Long, InterchangeableRecordFieldTypes> additionalInterchangeableRecordFieldTypes) {
    // With null or empty extras only the base groups are searched; a type matches a group if it is
    // the core or any other member.
    if (additionalInterchangeableRecordFieldTypes == null || additionalInterchangeableRecordFieldTypes.isEmpty()) {
      return TYPES_MAP.values().stream().filter(value -> value.getInterchangeableTypes().contains(type)).findFirst();
    }

    // Entries that share a core type are merged. For INTEGER on SQL Server, [INTEGER, GROUP] and
    // [INTEGER, BOOLEAN] become [INTEGER, GROUP, BOOLEAN], so INTEGER, GROUP and BOOLEAN all find
    // that one group.
    return Stream
        .concat(TYPES_MAP.entrySet().stream(), additionalInterchangeableRecordFieldTypes.entrySet().stream())
        .collect(Collectors.toMap(
            entry -> entry.getKey(), entry -> entry.getValue(), (value1, value2) -> merge(value1, value2)))
        .values().stream().filter(value -> value.getInterchangeableTypes().contains(type)).findFirst();
  }

  public static Map<Long, InterchangeableRecordFieldTypes> additionalMappingsForDbType(DatabaseType databaseType) {
    // Unknown database types get a new empty map, which sends forType down the base-only path.
    return ADDITIONAL_DB_MAPPINGS.containsKey(databaseType)
        ? ADDITIONAL_DB_MAPPINGS.get(databaseType)
        : new HashMap<Long, InterchangeableRecordFieldTypes>();
  }

  /**
   * Only groups with the same core can merge. The result keeps o1's order, then adds o2's new
   * types, with the core still first and duplicates dropped.
   */
  static InterchangeableRecordFieldTypes merge(InterchangeableRecordFieldTypes o1, InterchangeableRecordFieldTypes o2) {
    if (!Objects.equals(o1.getCoreType(), o2.getCoreType())) {
      throw new IllegalArgumentException("Cannot merge interchangeable field types with different core types");
    }

    return new InterchangeableRecordFieldTypes(o1.getCoreType(), Stream
        .concat(o1.getInterchangeableTypes().stream(), o2.getInterchangeableTypes().stream())
        .distinct().toArray(Long[]::new));
  }
}
