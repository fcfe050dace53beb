package com.torneno.record;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.sources.ReadOnlyRecordSource;
import java.util.function.Function;

/**
 * Converts a record source configuration given as an expression value (the designer's source
 * DTO) into a record source.
 */
public interface DtoToRecordSourceFunction extends Function<Value<?>, ReadOnlyRecordSource> {
}
