/*
 * Checks how a query-time custom field is turned into a data query property. convert reloads the
 * record type read-only as the administrator and finds the custom label field by its uuid. It then
 * asks the factory for the converter that fits that field and builds the property from the type
 * and the field. The assertions compare the property's text form.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.appian.data.client.api.query.Property;
import com.torneno.record.Steps;
import com.torneno.record.customfields.QueryTimeCustomFieldToQueryConverterFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.cdt.value.QueryRecordExprTree;

/** Job 24: a query-time custom field evaluated and converted into a data service query property. */
class QueryTimeCustomFieldTest {
  static Property convert(QuerySteps.TypeWithFields t) throws Exception {
    return Steps.asAdmin(() -> {
      SupportsReadOnlyReplicatedRecordType type = bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid);
      // The label field's uuid is "label" plus the suffix, which is recovered from idField by
      // dropping its "id" prefix.
      ReadOnlyRecordSourceField label = type.getReadOnlyRecordFieldByUuid("label" + t.idField.substring(2)).orElseThrow();
      return bean(QueryTimeCustomFieldToQueryConverterFactory.class).get(label, bean(AdsFilterService.class))
          .buildAdsQueryForField(type, bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), label);
    });
  }

  @Test
  void defaultValueFieldBecomesCoalesceOverTheField() throws Exception {
    // The default value wraps the name field reference with the default "none".
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields(null,
        made -> "sys!customFieldDefaultValue(value: " + made.ref(made.nameField) + ", default: \"none\")");
    Property property = convert(t);
    String text = String.valueOf(property);
    // The check runs on the text form only: "coalesce" is matched in any case, and the field uuid
    // and "none" must both appear. The full text is shown if it fails.
    assertTrue(text.toLowerCase().contains("coalesce") && text.contains(t.nameField) && text.contains("none"), text);
  }

  /** Three operands of a difference are taken from left to right: amount - 3 - 2. */
  @Test
  void differenceOfThreeOperandsNestsFromTheLeft() throws Exception {
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields(null, made -> "type!{" + QueryRecordExprTree.QNAME.getNamespaceURI()
        + "}QueryRecordExprTree(mappingFunction: \"diff\", parameters: {" + made.ref(made.amountField) + ", 3, 2})");
    // With parameters amount, 3 and 2, the inner diff takes amount and 3 and the outer one
    // subtracts 2 from that, giving diff[diff[amount, 3], 2].
    assertEquals("diff[diff[" + t.amountField + ", 3], 2]", String.valueOf(convert(t)));
  }

  @Test
  void fieldThatBuildsNoQueryIsRejected() throws Exception {
    // A plain string constant builds no query, so the conversion is expected to throw some
    // RuntimeException.
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields(null, made -> "\"plain text\"");
    assertThrows(RuntimeException.class, () -> convert(t));
  }
}
