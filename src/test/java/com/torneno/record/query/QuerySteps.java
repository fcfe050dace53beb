/*
 * Creates the synced record type that the query tests share. Its id, name and amount fields, plus
 * an optional query-time custom label field, all carry one random suffix, and it can hide the name
 * field behind a membership expression. The record type and its RDBMS source are saved in one
 * transaction as the administrator. The field uuids are returned so that tests can build
 * references to them.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.Steps;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.persistence.RecordSourceCfgDao;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.domain.RecordType;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.type.refs.RecordsReplicaRef;
import com.torneno.record.sources.RecordSourceType;

/** Steps that the query-side tests share: a record type with a source table and its fields. */
public final class QuerySteps {
  private QuerySteps() {
  }

  /** A synced record type with an RDBMS source table, its source and fields stored through the 005 DAO. */
  public static final class TypeWithFields {
    /**
     * This is the database id assigned when the record type is saved.
     */
    public final long id;
    public final String uuid;
    /** Field uuids: id (Integer, the record id), name (Text), amount (Integer). */
    public final String idField;
    public final String nameField;
    public final String amountField;

    /**
     * All three field uuids are the fixed prefix plus the shared suffix, so with suffix s the
     * fields are "id"+s, "name"+s and "amount"+s.
     */
    TypeWithFields(long id, String uuid, String suffix) {
      this.id = id;
      this.uuid = uuid;
      this.idField = "id" + suffix;
      this.nameField = "name" + suffix;
      this.amountField = "amount" + suffix;
    }

    /** The stored reference to one of the fields, as a record field appears in expression text. */
    public String ref(String fieldUuid) {
      // The reference joins the record type uuid and the field uuid; for example, field "amountX"
      // of type U becomes #"urn:torneno:record-field:v1:U/amountX".
      return "#\"urn:torneno:record-field:v1:" + uuid + "/" + fieldUuid + "\"";
    }
  }

  public static TypeWithFields typeWithFields() throws Exception {
    return typeWithFields(null);
  }

  /** With the name field shown only to those for whom the membership expression is true (null: to all). */
  public static TypeWithFields typeWithFields(String nameFieldMembership) throws Exception {
    return typeWithFields(nameFieldMembership, null);
  }

  /**
   * With a query-time custom field "label" + suffix whose expression is made by the function from the
   * stored references of this record type's fields (null: no custom field).
   */
  public static TypeWithFields typeWithFields(String nameFieldMembership,
      java.util.function.Function<TypeWithFields, String> labelExpression) throws Exception {
    // The suffix is the first ten characters of the uuid with its dashes removed, so it also
    // changes on every call.
    String uuid = UUID.randomUUID().toString();
    String suffix = uuid.replace("-", "").substring(0, 10);
    // This provisional instance has id 0 and exists only so that labelExpression can build field
    // references before the real id is known.
    TypeWithFields made = new TypeWithFields(0, uuid, suffix);
    List<RecordSourceFieldCfg> fields = new ArrayList<>();
    fields.add(field("id" + suffix, "id", Type.INTEGER, true));
    fields.add(field("name" + suffix, "name", Type.STRING, false));
    fields.add(field("amount" + suffix, "amount", Type.INTEGER, false));
    // Index 1 is the name field, given the order in which the fields were added above.
    fields.get(1).setRecordFieldSecurityMembershipFilter(nameFieldMembership);
    if (labelExpression != null) {
      // The custom field's uuid follows the same "label" + suffix pattern that the tests
      // reconstruct from idField.
      RecordSourceFieldCfg label = field("label" + suffix, "label", Type.STRING, false);
      label.setIsCustomField(true);
      label.setFieldCalculationType(RecordFieldCalculationType.QUERY_TIME);
      label.setCustomFieldExpr(labelExpression.apply(made));
      fields.add(label);
    }
    // The save and the source creation share one transaction, so the source can refer to the
    // record type id within that same unit.
    long id = Steps.asAdmin(() -> new TransactionTemplate(bean(PlatformTransactionManager.class)).execute(status -> {
      RecordType recordType = new RecordType();
      recordType.setUuid(uuid);
      recordType.setName("Order");
      recordType.setPluralName("Orders");
      recordType.setUrlStub("o" + suffix);
      // The source is a replica reference whose id and uuid are both null.
      recordType.setSource(new RecordsReplicaRef() {
        @Override
        public Long getId() {
          return null;
        }

        @Override
        public String getUuid() {
          return null;
        }
      });
      // Saving through the session assigns the id that the source and the return value read next.
      bean(DaoContext.class).getSession().save(recordType);
      RecordSourceCfg source = new RecordSourceCfg();
      source.setUuid(UUID.randomUUID().toString());
      source.setRecordTypeId(recordType.getId());
      source.setSourceType(RecordSourceType.RDBMS_TABLE);
      source.setSourceUuid("orders@jdbc/Orders");
      source.setFields(fields);
      // The fields prepared above are stored together with the source through its DAO.
      bean(RecordSourceCfgDao.class).create(source);
      return recordType.getId();
    }));
    return new TypeWithFields(id, uuid, suffix);
  }

  /**
   * The source field name and the field name are the same. The type is stored as the text of its
   * qualified name.
   */
  static RecordSourceFieldCfg field(String uuid, String name, Type<?> type, boolean recordId) {
    RecordSourceFieldCfg f = new RecordSourceFieldCfg();
    f.setUuid(uuid);
    f.setSourceFieldName(name);
    f.setFieldName(name);
    f.setType(type.getQName().toString());
    f.setIsRecordId(recordId);
    return f;
  }
}
