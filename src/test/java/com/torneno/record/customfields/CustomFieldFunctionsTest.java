/*
 * Evaluates the custom record field functions through the program's expression engine, as the
 * administrator. Values go in as fv! variables built from portable Type values. A shared record
 * type with fields comes from QuerySteps once for the class. Validation functions answer arrays of
 * messages, which are empty when the expression passes. Functions that build query trees are
 * checked through their string form, and misuse through thrown exceptions. Several of these
 * functions only work when the custom-fields context variable is set.
 */
package com.torneno.record.customfields;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.Evaluate;
import com.torneno.record.query.QuerySteps;
import com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator;

/** Jobs 29-32: the custom record field functions, evaluated by the program's expression engine. */
class CustomFieldFunctionsTest {
  static QuerySteps.TypeWithFields type;

  @BeforeAll
  static void recordType() throws Exception {
    type = QuerySteps.typeWithFields();
  }

  static Value<?> text(String s) {
    return Type.STRING.valueOf(s);
  }

  /**
   * Builds a plain source field config. isRecordId is a boolean made from 1 or 0, and the source
   * name also serves as the field name.
   */
  static ImmutableDictionary field(String uuid, String sourceName, Type<?> fieldType, boolean id) {
    return ImmutableDictionary.of("uuid", text(uuid), "sourceFieldName", text(sourceName), "fieldName", text(sourceName),
        "type", text(fieldType.getQName().toString()), "isRecordId", Type.BOOLEAN.valueOf(id ? 1 : 0));
  }

  /**
   * A write-time custom field with no source field name. It is named by its uuid, which is how
   * another custom field expression refers to it.
   */
  static ImmutableDictionary writeTimeField(String uuid, String expression) {
    return ImmutableDictionary.of("uuid", text(uuid), "fieldName", text(uuid), "type",
        text(Type.STRING.getQName().toString()), "isCustomField", Type.BOOLEAN.valueOf(1), "customFieldExpr",
        text(expression), "fieldCalculationType", text("WRITE_TIME"));
  }

  /** Evaluated inside a custom field, as the custom field evaluators and validators do. */
  static Value<?> inCustomField(String expression) throws Exception {
    // Setting the custom-fields context variable to TRUE marks the evaluation as inside a custom
    // field. Without it, sys!customFieldDefaultValue throws, as the default-value test shows.
    return Evaluate.asAdmin(expression, NestedCustomFieldEvaluator.CUSTOM_FIELDS_CONTEXT_VARIABLE_ID, Value.TRUE);
  }

  static String[] disallowed(String expression, String calculation, String... selectedSourceFields) throws Exception {
    // Validation is run in "SIMPLE" mode with an empty list as the fifth argument. The selected
    // source fields go in as a list of text.
    return (String[]) Evaluate.asAdmin("sys!validateCustomFieldForDisallowedElements(fv!e, fv!calc, \"SIMPLE\", fv!rt, {}, fv!sel)",
        "e", text(expression), "calc", text(calculation), "rt", text(type.uuid),
        "sel", Type.LIST_OF_STRING.valueOf(selectedSourceFields)).getValue();
  }

  static String[] required(String expression, String calculation) throws Exception {
    return (String[]) Evaluate.asAdmin("sys!validateCustomFieldForRequiredElements(fv!e, fv!calc, \"SIMPLE\", fv!rt)",
        "e", text(expression), "calc", text(calculation), "rt", text(type.uuid)).getValue();
  }

  /** Job 29: sys!evaluateCustomFields evaluates each write-time custom field for each row, and reports a failing one per row. */
  @Test
  void evaluatesWriteTimeCustomFieldsForEachRow() throws Exception {
    // The fields are an id field, a name field, one custom field that copies the field with uuid
    // fName, and one that calls an unknown function.
    Value<?> source = Type.MAP.valueOf(ImmutableDictionary.of("sourceUuid", text("orders"), "fields",
        Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {field("fId", "id", Type.INTEGER, true),
            field("fName", "name", Type.STRING, false), writeTimeField("cfName", "rv!record.fName"),
            writeTimeField("cfBad", "noSuchFunction(1)")})));
    Value<?> rows = Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {
        ImmutableDictionary.of("id", Type.INTEGER.valueOf(1), "name", text("Ann")),
        ImmutableDictionary.of("id", Type.INTEGER.valueOf(2), "name", text("Bob"))});
    // The result holds one dictionary per row. Each is keyed by custom field uuid, holding either
    // a "value" or an "error".
    ImmutableDictionary[] results = (ImmutableDictionary[]) Evaluate.asAdmin(
        "sys!evaluateCustomFields(recordTypeUuid: fv!rt, sourceCfg: fv!source, rows: fv!rows)",
        "rt", text("rt-orders"), "source", source, "rows", rows).getValue();
    assertEquals(2, results.length);
    // Row 1 has name "Ann", so cfName (rv!record.fName) evaluates to "Ann".
    assertEquals("Ann", ((ImmutableDictionary) results[0].getAtKey("cfName")).getAtKey("value"));
    assertEquals("Bob", ((ImmutableDictionary) results[1].getAtKey("cfName")).getAtKey("value"));
    // cfBad fails on every row, yet cfName still gets its value in the same rows, so one failing
    // field does not stop the others.
    for (ImmutableDictionary row : results) {
      ImmutableDictionary bad = (ImmutableDictionary) row.getAtKey("cfBad");
      assertTrue(String.valueOf(bad.getAtKey("error")).contains("noSuchFunction"), String.valueOf(bad));
    }
  }

  /** Job 30: write-time fields may not call today(), nor name fields of other record types or fields that are not selected. */
  @Test
  void writeTimeValidationRejectsDisallowedElements() throws Exception {
    // rv!record plus a selected field of this type gives no messages.
    assertArrayEquals(new String[0], disallowed("{rv!record, " + type.ref(type.nameField) + "}", "WRITE_TIME", type.nameField));
    String[] today = disallowed("today()", "WRITE_TIME");
    assertEquals(1, today.length);
    // The message names today itself, without the fn! prefix.
    assertTrue(today[0].contains("today") && !today[0].contains("fn!"), today[0]);
    // A record field URN of another record type is refused as a write-time element.
    String other = "#\"urn:torneno:record-field:v1:another-type/x\"";
    assertEquals(1, disallowed(other, "WRITE_TIME").length);
    // The amount field is of this type but not among the selected fields, so the message names it.
    assertTrue(disallowed(type.ref(type.amountField), "WRITE_TIME", type.nameField)[0].contains(type.amountField));
  }

  /** Job 30: a write-time field must use rv!record and a field of its record type; a query-time one a field of its type. */
  @Test
  void validationRequiresFieldsOfTheRecordType() throws Exception {
    assertArrayEquals(new String[0], required("{rv!record, " + type.ref(type.nameField) + "}", "WRITE_TIME"));
    // A constant uses neither rv!record nor a field, so it gives one message.
    assertEquals(1, required("\"constant\"", "WRITE_TIME").length);
    assertArrayEquals(new String[0], required(type.ref(type.amountField), "QUERY_TIME"));
    // For query time only fields of this type count, so another type's field gives one message.
    assertEquals(1, required("#\"urn:torneno:record-field:v1:another-type/x\"", "QUERY_TIME").length);
  }

  /** Job 30: a query-time field must build a query expression, so a plain text result is rejected. */
  @Test
  void queryTimeValidationRejectsPlainValues() throws Exception {
    assertArrayEquals(new String[0], disallowed("sys!customFieldDefaultValue(value: " + type.ref(type.nameField)
        + ", default: \"none\")", "QUERY_TIME"));
    // A query-time field must build a query expression, and plain text gives one message.
    assertEquals(1, disallowed("\"plain\"", "QUERY_TIME").length);
  }

  /** Job 31: sys!customFieldDefaultValue builds a coalesce over the field and its defaults, only inside a custom field. */
  @Test
  void defaultValueBuildsCoalesceInsideCustomFields() throws Exception {
    String expression = "sys!customFieldDefaultValue(value: " + type.ref(type.nameField) + ", default: \"none\")";
    // The string form of the returned query tree is enough to see the coalesce, the field and the
    // default "none".
    String tree = String.valueOf(inCustomField(expression));
    assertTrue(tree.contains("mappingFunction=coalesce") && tree.contains(type.nameField) && tree.contains("none"), tree);
    // The arguments are matched by name, so putting the default first builds the same coalesce.
    String defaultFirst = String.valueOf(inCustomField(
        "sys!customFieldDefaultValue(default: \"none\", value: " + type.ref(type.nameField) + ")"));
    assertTrue(defaultFirst.contains("mappingFunction=coalesce") && defaultFirst.contains(type.nameField), defaultFirst);
    // The same expression outside a custom field throws.
    assertThrows(Exception.class, () -> Evaluate.asAdmin(expression));
    // The value must be a field reference, and a literal "x" is refused.
    assertThrows(Exception.class, () -> inCustomField("sys!customFieldDefaultValue(value: \"x\", default: \"none\")"));
    // A number default for the text field throws, so the default must match the field's type.
    assertThrows(Exception.class, () -> inCustomField(
        "sys!customFieldDefaultValue(value: " + type.ref(type.nameField) + ", default: 5)"));
  }

  /** Job 31: sys!customFieldMatch builds a case over equality tests, and rejects an equals value of another type. */
  @Test
  void matchBuildsCaseAndChecksEqualsTypes() throws Exception {
    // The amount field is numeric, so equals: 1 matches its type and the result is a case tree.
    String tree = String.valueOf(inCustomField("sys!customFieldMatch(value: " + type.ref(type.amountField)
        + ", equals: 1, then: \"one\", default: \"other\")"));
    assertTrue(tree.startsWith("QueryRecordExprTree{mappingFunction=case") && tree.contains("one") && tree.contains("other"), tree);
    String wrongType = assertThrows(Exception.class, () -> inCustomField("sys!customFieldMatch(value: "
        + type.ref(type.amountField) + ", equals: \"a\", then: \"one\", default: \"other\")")).getMessage();
    // Text in equals is refused with a message listing the allowed numeric types.
    assertTrue(wrongType.contains("one of the types {\"Number (Integer)\", \"Number (Decimal)\"}. Received Text."), wrongType);
    String literal = assertThrows(Exception.class, () -> inCustomField(
        "sys!customFieldMatch(value: 5, equals: 1, then: \"one\", default: \"other\")")).getMessage();
    // A literal in value: is refused even when its type matches.
    assertTrue(literal.contains("cannot be a literal value"), literal);
  }

  /** Job 32: the helper functions: parameter return types, condition values and aggregation filter constants. */
  @Test
  void helperFunctionsCheckTypesAndValues() throws Exception {
    // The parameter return type of the amount field is the Integer type value itself.
    assertEquals(Type.INTEGER, Evaluate.asAdmin("sys!getCustomFieldParameterReturnType(" + type.ref(type.amountField) + ")").getValue());
    String condition = "sys!validateConditionValueMatchEquals(field: " + type.ref(type.amountField)
        + ", value: fv!v, operator: fv!op, inCustomFieldCondition: true)";
    // The condition check answers null when the value matches, and throws when it does not.
    assertNull(Evaluate.asAdmin(condition, "v", Type.INTEGER.valueOf(1), "op", text("=")).getValue());
    assertThrows(Exception.class, () -> Evaluate.asAdmin(condition, "v", text("a"), "op", text("=")));
    // A one-element list for between throws, while a null list below is accepted.
    assertThrows(Exception.class, () -> Evaluate.asAdmin(condition, "v", Type.LIST_OF_INTEGER.valueOf(new Integer[] {1}),
        "op", text("between")));
    assertNull(Evaluate.asAdmin(condition, "v", Type.LIST_OF_INTEGER.valueOf(null), "op", text("between")).getValue());
    String constant = "sys!validateAggregationFilterConstant(fieldType: fv!t, operator: fv!op, evaluatedConstantValue: fv!v)";
    Value<?> integer = Type.TYPE.valueOf(Type.INTEGER);
    // This check answers null when the constant is valid and a message text when it is not, rather
    // than throwing.
    assertNull(Evaluate.asAdmin(constant, "t", integer, "op", text("="), "v", Type.INTEGER.valueOf(1)).getValue());
    assertEquals("The \"in\" operator needs a list of values.",
        Evaluate.asAdmin(constant, "t", integer, "op", text("in"), "v", Type.INTEGER.valueOf(1)).getValue());
    assertEquals("The filter value does not match the type of the field.",
        Evaluate.asAdmin(constant, "t", integer, "op", text("="), "v", text("a")).getValue());
  }
}
