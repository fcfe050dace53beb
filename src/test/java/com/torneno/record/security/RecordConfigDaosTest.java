/*
 * Checks the persistence DAOs for record sources, record fields and relationships against rows
 * created by QuerySteps. Every DAO call runs inside a transaction as admin through
 * RecordSecurityTest.inTransaction. The relationship part stores one relationship and checks that
 * it can be found by uuid and by target, and that it raises the usage count.
 */
package com.torneno.record.security;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.security.RecordSecurityTest.inTransaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.persistence.RecordFieldDao;
import com.torneno.record.persistence.RecordSourceCfgDao;
import com.torneno.record.query.QuerySteps;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

/** Job 38: the 005 DAOs of the record configuration tables, as RecordsModulePersistenceSpringConfig exports them. */
class RecordConfigDaosTest {

  /** Sources, their fields and relationships are stored, found by uuid and counted in the usage statistics. */
  @Test
  void configurationRowsAreFoundAndCounted() throws Exception {
    // Two record types with fields are created, giving fields and record types for the lookups
    // below.
    QuerySteps.TypeWithFields orders = QuerySteps.typeWithFields();
    QuerySteps.TypeWithFields customers = QuerySteps.typeWithFields();

    List<Object[]> sources = inTransaction(() -> bean(RecordSourceCfgDao.class).getSourceTypeAndUuid());
    // Each row is read with the record type id at index 0 and a source string at index 2. The
    // orders type's row is expected to carry "orders@jdbc/Orders".
    assertTrue(sources.stream().anyMatch(row -> Long.valueOf(orders.id).equals(row[0]) && "orders@jdbc/Orders".equals(row[2])));

    RecordFieldDao fields = bean(RecordFieldDao.class);
    // The unknown uuid is left out of the returned map rather than mapped to null, so only the two
    // real fields remain as keys.
    Map<String, Long> ids = inTransaction(() -> fields.getIdsFromUuids(orders.nameField, customers.idField, "no-such-field"));
    assertEquals(Set.of(orders.nameField, customers.idField), ids.keySet());
    // Mapping the ids back to uuids must give the same set, which shows the two lookups are
    // inverses.
    Map<Long, String> uuids = inTransaction(() -> fields.getUuidsFromIds(ids.values().toArray(new Long[0])));
    assertEquals(ids.keySet(), Set.copyOf(uuids.values()));
    // Looking up by the name field's uuid yields exactly one field, whose source field name is
    // "name".
    assertEquals(List.of("name"), inTransaction(() -> fields.getByUuid(Set.of(orders.nameField))).stream()
        .map(ReadOnlyRecordSourceField::getSourceFieldName).collect(Collectors.toList()));

    RecordRelationshipCfgDao relationships = bean(RecordRelationshipCfgDao.class);
    // The count is read before storing, because other tests may already have added relationships.
    long before = ((Number) inTransaction(relationships::getNumRecordTypesWithRelationships)).longValue();
    RecordRelationshipCfg cfg = new RecordRelationshipCfg();
    cfg.setUuid(UUID.randomUUID().toString());
    cfg.setRelationshipName("customer");
    cfg.setRelationshipType(RelationshipType.MANY_TO_ONE);
    cfg.setSourceRecordTypeId(orders.id);
    cfg.setSourceRecordTypeFieldUuid(orders.amountField);
    cfg.setTargetRecordTypeId(customers.id);
    cfg.setTargetRecordTypeUuid(customers.uuid);
    cfg.setTargetRecordTypeFieldUuid(customers.idField);
    inTransaction(() -> relationships.create(cfg));
    // The orders type had no relationship before, so storing one raises the count of record types
    // with relationships by exactly one.
    assertEquals(before + 1, ((Number) inTransaction(relationships::getNumRecordTypesWithRelationships)).longValue());
    assertEquals("customer", inTransaction(() -> relationships.getRelationshipByUuid(cfg.getUuid())).getRelationshipName());
    // Customers is the target of only this relationship, so exactly its uuid is found.
    assertEquals(List.of(cfg.getUuid()), inTransaction(() -> relationships.getRelationshipsWithTargetRecordType(customers.uuid))
        .stream().map(r -> r.getUuid()).collect(Collectors.toList()));
  }
}
