/*
 * Exercises record-level security rules from three sides: the DAO's storage and counts, the
 * comparator's equivalence check, and a synced record type whose rule filters rows. It also checks
 * which fields the field security services show. inTransaction runs a call as admin inside a
 * Spring transaction. rule builds an active rule with the data filter "true" and the given order
 * and membership filter. Other tests also store rules, so store-wide counts are only checked as
 * lower bounds.
 */
package com.torneno.record.security;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.google.common.collect.ImmutableList;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.Steps;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordLevelSecurityCfg;
import com.torneno.record.query.QuerySteps;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordlevelsecurity.persistence.RecordLevelSecurityDao;
import com.torneno.record.sync.SyncedTypes;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparator;

/** Job 37: the record-level security DAO, comparator and the policy that its rules make, and the field security services. */
class RecordSecurityTest {
  /**
   * The call's result is returned from the transaction, and a checked exception is wrapped in
   * IllegalStateException because the transaction callback cannot throw it.
   */
  static <T> T inTransaction(java.util.concurrent.Callable<T> call) throws Exception {
    return Steps.asAdmin(() -> new TransactionTemplate(bean(PlatformTransactionManager.class)).execute(status -> {
      try {
        return call.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }));
  }

  static RecordLevelSecurityCfg rule(long recordTypeId, int order, String membership) {
    RecordLevelSecurityCfg cfg = new RecordLevelSecurityCfg();
    // A fresh uuid means two rules built with the same arguments still differ in uuid.
    cfg.setUuid(UUID.randomUUID().toString());
    cfg.setRecordTypeId(recordTypeId);
    cfg.setOrderIdx(order);
    cfg.setMembershipFilter(membership);
    cfg.setDataFilter("true");
    cfg.setIsActive(true);
    return cfg;
  }

  /** Rules stored for a record type are read back by its id, counted, and compared position by position. */
  @Test
  void rulesAreStoredCountedAndCompared() throws Exception {
    long typeA = Steps.newRecordType("srcType=None");
    // typeB gets a rule too, so reading by typeA's id must leave it out.
    long typeB = Steps.newRecordType("srcType=None");
    RecordLevelSecurityDao dao = bean(RecordLevelSecurityDao.class);
    inTransaction(() -> {
      dao.create(rule(typeA, 0, "a"));
      dao.create(rule(typeA, 1, "b"));
      dao.create(rule(typeA, 2, "c"));
      // Returning the last create result only gives the Callable a value; all four rules are
      // stored in the same transaction.
      return dao.create(rule(typeB, 0, "x"));
    });
    List<ReadOnlyRecordLevelSecurity> rules = inTransaction(() -> dao.getAllSecurityCfgsForRecordTypeIds(List.of(typeA)));
    // Rules are sorted by orderIdx before comparing, so the assertion doesn't depend on the order
    // the DAO returns them in.
    assertEquals(List.of("a", "b", "c"), rules.stream().sorted((x, y) -> x.getOrderIdx() - y.getOrderIdx())
        .map(ReadOnlyRecordLevelSecurity::getMembershipFilter).collect(Collectors.toList()));
    // Counts include other tests' rules, so at least typeA and typeB have rules and typeA's 3
    // rules bound the maximum.
    long withRules = ((Number) inTransaction(dao::getNumRecordTypesWithRls)).longValue();
    assertTrue(withRules >= 2, "record types with rules: " + withRules);
    // The maximum comes as an Optional, and orElseThrow fails the test when it is empty.
    long maxRules = ((Number) inTransaction(dao::getMaxNumberOfRlsRules).orElseThrow()).longValue();
    assertTrue(maxRules >= 3, "most rules of a record type: " + maxRules);

    RecordLevelSecurityComparator comparator = bean(RecordLevelSecurityComparator.class);
    ImmutableList<ReadOnlyRecordLevelSecurity> stored = ImmutableList.copyOf(rules);
    assertTrue(comparator.areRecordLevelSecurityConfigsEquivalent(stored,
        ImmutableList.copyOf(inTransaction(() -> dao.getAllSecurityCfgsForRecordTypeIds(List.of(typeA))))));
    // The copy keeps the first rule's uuid, order and membership but is inactive, so the active
    // flag alone must make the lists differ.
    RecordLevelSecurityCfg changed = rule(typeA, rules.get(0).getOrderIdx(), rules.get(0).getMembershipFilter());
    changed.setUuid(rules.get(0).getUuid());
    changed.setIsActive(false);
    assertFalse(comparator.areRecordLevelSecurityConfigsEquivalent(stored,
        ImmutableList.<ReadOnlyRecordLevelSecurity>builder().add(changed).addAll(rules.subList(1, rules.size())).build()));
    // Reversing the same rules is not equivalent, so the comparison is by position.
    assertFalse(comparator.areRecordLevelSecurityConfigsEquivalent(stored, stored.reverse()));
  }

  /** A rule whose data filter holds a search lets its members see only the synced rows that match the search. */
  @Test
  void dataFilterWithASearchKeepsTheMatchingRows() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, item varchar(20))",
        "insert into " + table + " values (1, 'apple'), (2, 'plum')");
    SupportsReadOnlyReplicatedRecordType type = SyncedTypes.create(table, "id", source -> {
      RecordLevelSecurityCfg cfg = rule(source.getRecordTypeId(), 0, "true");
      // Membership is "true", and the data filter wraps a single search for "plum" in an AND
      // expression.
      cfg.setDataFilter("type!{" + Type.NAMESPACE + "}LogicalExpression(operator: \"AND\", logicalExpressionOrFilterOrSearch: {type!{"
          + Type.NAMESPACE + "}Search(searchQuery: \"plum\")})");
      bean(RecordLevelSecurityDao.class).create(cfg);
    });
    SyncedTypes.syncNow(type);
    // After the sync only row 2, 'plum', is stored.
    assertEquals(List.of(2), SyncedTypes.syncedRows(type).stream().map(row -> SyncedTypes.value(type, row, "id"))
        .collect(Collectors.toList()));
  }

  /** A field whose membership expression is false is hidden, except from data stewards when they are exempted. */
  @Test
  void fieldSecurityHidesFieldsByMembership() throws Exception {
    // The type's membership expression is "false", and the assertions below show the name field is
    // the one it hides.
    QuerySteps.TypeWithFields type = QuerySteps.typeWithFields("false");
    FieldSecurityServiceFactory factory = bean(FieldSecurityServiceFactory.class);
    List<String> enforced = Steps.asAdmin(() -> factory.get().getAllVisibleFieldsForLoggedInUser(type.uuid)).stream()
        .map(ReadOnlyRecordSourceField::getUuid).collect(Collectors.toList());
    // Even for admin, the enforcing service returns only the id and amount fields.
    assertEquals(List.of(type.idField, type.amountField), enforced);
    assertFalse(Steps.asAdmin(() -> factory.getWithDataStewardPrivilegeChecker().isFieldVisibleForLoggedInUser(type.uuid, "name")));
    // The service from get(false) reports the name field visible.
    assertTrue(Steps.asAdmin(() -> factory.get(false).isFieldVisibleForLoggedInUser(type.uuid, type.nameField)));
  }
}
