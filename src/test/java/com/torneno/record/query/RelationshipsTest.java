/*
 * Checks two things about record relationships. First, a stored relationship configuration is
 * resolved by the relationship service to its target record type. Second,
 * sys!mergeQueryInfosForRecordType expands a record type's field paths through its relationships.
 * Fixtures are built in memory or stored as admin, and results are read back through the
 * application's beans and expression evaluation.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.Steps;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

/** Job 27: the relationship services over stored relationships, and sys!mergeQueryInfosForRecordType. */
class RelationshipsTest {
  /**
   * Wraps the given strings as a list-of-string value, the form in which the merge function
   * receives each record type's field paths.
   */
  static Value<?> strings(String... s) {
    return Type.LIST_OF_STRING.valueOf(s);
  }

  /**
   * Builds one relationship entry in the shape the merge function reads: a query-info path, the
   * target record type's uuid and a valid flag that is always true here.
   */
  static ImmutableDictionary relationship(String queryInfo, String target) {
    return ImmutableDictionary.of("queryInfo", Type.STRING.valueOf(queryInfo), "targetRecordTypeUuid",
        Type.STRING.valueOf(target), "isValid", Value.TRUE);
  }

  /**
   * Evaluates the merge function as admin, binding the relationship map, the field map and the
   * starting record type's uuid, and casts the result to a String array.
   */
  static String[] merge(ImmutableDictionary relationships, ImmutableDictionary fields, String recordTypeUuid) throws Exception {
    return (String[]) Evaluate.asAdmin("sys!mergeQueryInfosForRecordType(fv!r, fv!f, fv!rt)", "r",
        Type.MAP.valueOf(relationships), "f", Type.MAP.valueOf(fields), "rt", Type.STRING.valueOf(recordTypeUuid)).getValue();
  }

  /** A many-to-one relationship stored for a record type leads the relationship service to its target record type. */
  @Test
  void relationshipServiceFollowsStoredRelationships() throws Exception {
    QuerySteps.TypeWithFields orders = QuerySteps.typeWithFields();
    QuerySteps.TypeWithFields customers = QuerySteps.typeWithFields();
    // The relationship runs many-to-one from orders to customers, keyed on the orders amount field
    // and the customers id field.
    RecordRelationshipCfg cfg = new RecordRelationshipCfg();
    cfg.setUuid(UUID.randomUUID().toString());
    cfg.setRelationshipName("customer");
    cfg.setRelationshipType(RelationshipType.MANY_TO_ONE);
    cfg.setSourceRecordTypeId(orders.id);
    cfg.setSourceRecordTypeFieldUuid(orders.amountField);
    cfg.setTargetRecordTypeId(customers.id);
    cfg.setTargetRecordTypeUuid(customers.uuid);
    cfg.setTargetRecordTypeFieldUuid(customers.idField);
    // The configuration is written inside a Spring transaction, so it is committed before the
    // service reads it back.
    Steps.asAdmin(() -> new TransactionTemplate(bean(PlatformTransactionManager.class))
        .execute(status -> bean(RecordRelationshipCfgDao.class).create(cfg)));

    // The service is asked to follow the relationship's uuid from the orders record type, and the
    // uuid of the record type it reaches is kept.
    String target = Steps.asAdmin(() -> bean(RelationshipServiceFactory.class).get()
        .getRelatedRecordType(List.of(cfg.getUuid()), bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(orders.uuid), bean(SupportsReplicatedRecordTypeResolverFactory.class).get())
        .getUuid());
    assertEquals(customers.uuid, target);
    // An unknown relationship uuid makes the lookup throw rather than return null.
    assertThrows(Exception.class, () -> Steps.asAdmin(() -> bean(RelationshipServiceFactory.class).get()
        .getRelatedRecordType(List.of("no-such-relationship"),
            bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(orders.uuid),
            bean(SupportsReplicatedRecordTypeResolverFactory.class).get())));
  }

  /** The record type's own fields come first, then the fields reached through each relationship, and a cycle ends. */
  @Test
  void mergesQueryInfosThroughRelationships() throws Exception {
    // a links to b, and b links back to a and on to c, so following relationships from a meets a
    // cycle.
    ImmutableDictionary relationships = ImmutableDictionary.of(
        "a", Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {relationship("&toB", "b")}),
        "b", Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {relationship("&toA", "a"), relationship("&toC", "c")}));
    ImmutableDictionary fields = ImmutableDictionary.of("a", strings("a1"), "b", strings("b1", "b2"));
    // Traced from a: its own field a1 comes first, then b's fields prefixed toB/, then the path to
    // c, which has no fields and is kept as "&toB/toC", then a's field reached back through b as
    // toB/toA/a1, after which the cycle is not followed again.
    assertArrayEquals(new String[] {"a1", "toB/b1", "toB/b2", "&toB/toC", "toB/toA/a1"}, merge(relationships, fields, "a"));
    // With no relationships and no fields the result is an empty array, not null.
    assertArrayEquals(new String[0], merge(ImmutableDictionary.empty(), ImmutableDictionary.empty(), "a"));
  }
}
