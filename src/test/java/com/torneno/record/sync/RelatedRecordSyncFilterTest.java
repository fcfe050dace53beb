/*
 * Creates and syncs a customers record type, then an orders record type whose customer_id points
 * at customers. In one transaction, a many-to-one relationship from orders to customers is saved
 * and a related-record sync filter is set on the orders source. The record type is then re-read
 * and synced. The helper returns the synced orders' items by id. The two tests differ only in the
 * extra condition placed inside the filter's logical expression.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.sync.SyncedTypes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.torneno.core.expr.portable.Type;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.relatedrecords.RelationshipType;

/**
 * Job 12: a related record sync filter syncs only the records that have a related record (the RRSF
 * loader, RelatedRecordSyncFilterServiceImpl, the intermediate sync filter table and the by-id bulk
 * load). The filter is written with type constructors, as the designer's function would build it.
 */
class RelatedRecordSyncFilterTest {

  @Test
  void syncsOnlyTheRecordsThatHaveARelatedRecord() throws Exception {
    // With no condition, order 11 is dropped because its customer 3 does not exist, leaving orders
    // 10 and 12.
    assertEquals(Map.of(10, "apple", 12, "plum"), syncOrdersFilteredOnCustomer((relationship, customer) -> ""));
  }

  /** A condition on a field of the related record ("relationship/field") keeps only the records whose related record meets it. */
  @Test
  void syncsOnlyTheRecordsWhoseRelatedRecordMeetsTheCondition() throws Exception {
    // The field path is the relationship uuid, '/', then the customer field's key; only customer 1
    // is "north", so only order 10 stays.
    assertEquals(Map.of(10, "apple"), syncOrdersFilteredOnCustomer((relationship, customer) -> "type!{" + Type.NAMESPACE
        + "}QueryFilter(field: \"" + relationship + "/" + SyncedTypes.field(customer, "region")
        + "\", operator: \"=\", value: \"north\")"));
  }

  /**
   * Syncs customers 1 (north) and 2 (south), then orders 10 (customer 1), 11 (customer 3, absent) and 12
   * (customer 2) filtered on their customer, with the conditions that the function makes from the
   * relationship's uuid and the customer record type; answers the synced orders' items by id.
   */
  private Map<Object, Object> syncOrdersFilteredOnCustomer(BiFunction<String, SupportsReadOnlyReplicatedRecordType, String> conditions) throws Exception {
    String customers = SyncedTypes.newTable();
    SyncedTypes.source("create table " + customers + " (id integer primary key, region varchar(20))",
        "insert into " + customers + " values (1, 'north'), (2, 'south')");
    SupportsReadOnlyReplicatedRecordType customer = SyncedTypes.create(customers, "id");
    // Customers are synced before the orders; customer 3 is never created, which is what excludes
    // order 11.
    SyncedTypes.syncNow(customer);

    String orders = SyncedTypes.newTable();
    SyncedTypes.source("create table " + orders + " (id integer primary key, customer_id integer, item varchar(20))",
        "insert into " + orders + " values (10, 1, 'apple'), (11, 3, 'pear'), (12, 2, 'plum')");
    SupportsReadOnlyReplicatedRecordType order = SyncedTypes.create(orders, "id");
    // One random uuid is shared by the relationship DTO in the filter text and the saved
    // relationship, so both name the same relationship.
    String relationship = UUID.randomUUID().toString();
    String ns = "{" + Type.NAMESPACE + "}";
    // The same DTO text is used twice: in the record type's relationship list and as the filter's
    // relationship.
    String relationshipDto = "type!" + ns + "DesignerDtoRecordRelationshipCfg(uuid: \"" + relationship
        + "\", sourceRecordTypeFieldUuid: \"" + SyncedTypes.field(order, "customer_id") + "\", targetRecordTypeUuid: \""
        + customer.getUuid() + "\", targetRecordTypeFieldUuid: \"" + SyncedTypes.field(customer, "id") + "\")";
    // The filter is a list holding one RelatedRecordSyncFilter. The conditions are inserted
    // unescaped into the AND list, so an empty string leaves that list empty.
    String filter = "{type!" + ns + "RelatedRecordSyncFilter(recordType: type!" + ns + "DesignerDtoRecordType(uuid: \""
        + order.getUuid() + "\", recordRelationshipCfg: {" + relationshipDto + "}), relationship: " + relationshipDto
        + ", logicalExpression: type!" + ns + "LogicalExpression(operator: \"AND\", logicalExpressionOrFilterOrSearch: {" + conditions.apply(relationship, customer) + "}))}";
    // The relationship and the filter, stored as the designer saves them.
    new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
      RecordRelationshipCfg cfg = new RecordRelationshipCfg();
      cfg.setUuid(relationship);
      cfg.setRelationshipName("customer");
      cfg.setRelationshipType(RelationshipType.MANY_TO_ONE);
      cfg.setSourceRecordTypeId(order.getId());
      cfg.setSourceRecordTypeFieldUuid(SyncedTypes.field(order, "customer_id"));
      cfg.setTargetRecordTypeId(customer.getId());
      cfg.setTargetRecordTypeUuid(customer.getUuid());
      cfg.setTargetRecordTypeFieldUuid(SyncedTypes.field(customer, "id"));
      // The relationship is saved in the current session, and the loaded source configuration is
      // changed in place; as a managed entity, the change is written when the transaction commits.
      bean(DaoContext.class).getSession().save(cfg);
      bean(DaoContext.class).getSession().get(RecordSourceCfg.class, order.getSourceConfiguration().getId())
          .setSourceFilterExpr(filter);
    });
    // Re-read after the commit, because the order object was loaded before the relationship and
    // filter existed.
    SupportsReadOnlyReplicatedRecordType filtered = SyncedTypes.get(order.getUuid());

    SyncedTypes.syncNow(filtered);

    Map<Object, Object> items = new TreeMap<>();
    // A TreeMap orders the items by id.
    SyncedTypes.syncedRows(filtered).forEach(row -> items.put(value(filtered, row, "id"), value(filtered, row, "item")));
    return items;
  }
}
