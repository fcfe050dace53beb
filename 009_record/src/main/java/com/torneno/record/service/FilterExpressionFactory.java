/*
 * Turns a list of query filters on one record type into a stored-form expression string. No
 * filters gives an empty string, and one filter gives a single unnested queryFilter call. Two or
 * more filters are each rendered with a four-space indent and joined by a comma and newline. That
 * joined text is then wrapped in a queryLogicalExpression whose operator is AND.
 */
package com.torneno.record.service;

import com.torneno.common.query.Filter;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * A factory to build a filter expression for a query
 */
public class FilterExpressionFactory {

	/**
	 * %n is the platform line separator, and %s receives the already-joined nested filter
	 * expressions.
	 */
	private static final String QUERY_LOGICAL_EXPRESSION_TEMPLATE =
			"(%n  operator: \"AND\",%n  filters: {%n%s%n  }%n)";

	public String getAsStoredForm(List<Filter<TypedValue>> filters, String recordTypeUuid) {
		return getExpression(filters, recordTypeUuid);
	}

	private String getExpression(List<Filter<TypedValue>> filters, String recordTypeUuid) {
		// Null and empty lists both give "".
		if(CollectionUtils.isEmpty(filters)) {
			return "";
		}

		if(filters.size() == 1) {
			return convertToFilterExpression(filters.get(0), recordTypeUuid, false);
		}

		String queryLogicalExpressionPrefix = "#\"SYSTEM_SYSRULES_queryLogicalExpression\"";
		String filterExpressions = filters
				.stream()
				.map(filter -> convertToFilterExpression(filter, recordTypeUuid, true))
				.collect(Collectors.joining(String.format(",%n")));
		return queryLogicalExpressionPrefix + String.format(QUERY_LOGICAL_EXPRESSION_TEMPLATE, filterExpressions);
	}

	private String convertToFilterExpression(Filter<TypedValue> filter, String recordTypeUuid, boolean isNested) {
		return new QueryFilterExpressionBuilder()
				.target(filter.getField())
				.operator(filter.getOperator().getSymbol())
				.value(filter.getValueExpression())
				.recordTypeUuid(recordTypeUuid)
				.build(isNested);
	}

	/**
	 * A single-use builder: the setters fill the four fields and build renders them. Each filter
	 * gets a new instance.
	 */
	private static class QueryFilterExpressionBuilder {
		private static final String INDENT_EXPRESSION = "  ";
		private static final String QUERY_FILTER_PREFIX = "#\"SYSTEM_SYSRULES_queryFilter\"(";

		private String target;
		private String operator;
		private String value;
		private String recordTypeUuid;

		QueryFilterExpressionBuilder target(String target) {
			this.target = target;
			return this;
		}

		QueryFilterExpressionBuilder operator(String operator) {
			this.operator = operator;
			return this;
		}

		QueryFilterExpressionBuilder value(String value) {
			this.value = value;
			return this;
		}

		QueryFilterExpressionBuilder recordTypeUuid(String recordTypeUuid) {
			this.recordTypeUuid = recordTypeUuid;
			return this;
		}

		String getTargetStoredForm() {
			// Builds the field reference from the record field prefix, the record type uuid and
			// the field name, with a slash between the uuid and the field.
			return String.format("#\"%s%s/%s\"", LiteralObjectReference.RECORD_FIELD_PREFIX, recordTypeUuid, target);
		}

		String build(boolean isNested) {
			String indents = isNested ? "    " : "";
			// The delimiter is a newline plus the indent, and the prefix is the indent, so when
			// nested every line starts with four spaces.
			StringJoiner joiner = new StringJoiner(
					String.format("%n%s", indents),
					indents,
					"");

			joiner.add(QUERY_FILTER_PREFIX);
			joiner.add(INDENT_EXPRESSION + String.format("field: %s,", getTargetStoredForm()));
			// With a null or empty value, the value line is left out and the operator line loses
			// its trailing comma, so the argument list stays well formed.
			if (StringUtils.isNotEmpty(value)) {
				joiner.add(INDENT_EXPRESSION + String.format("operator: \"%s\",", operator));
				joiner.add(INDENT_EXPRESSION + String.format("value: %s", value));
			} else {
				joiner.add(INDENT_EXPRESSION + String.format("operator: \"%s\"", operator));
			}
			joiner.add(")");

			return joiner.toString();
		}
	}
}
