/*
 * Serializes objects to JSON with Gson and reads them back, storing every Value field as a string
 * that holds the value's variant JSON rather than as a nested object. toJson and fromJson each
 * build a fresh Gson with the ValueAdapter registered, so no Gson instance or state is shared
 * between calls.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Helper class to convert objects to and from a JSON string, writing {@link Value} fields as variant JSON strings.
 */
public final class QueryRecordRequestJsonConversionHelper {

    private QueryRecordRequestJsonConversionHelper() {}

    public static String toJson(Object object) {
        return getGsonWithValueAdapter().toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGsonWithValueAdapter().fromJson(json, classOfT);
    }

    private static final class ValueAdapter extends TypeAdapter<Value> {
        @Override
        public Value read(JsonReader in) throws IOException {
            // A JSON null maps back to a null Value, and the null token is consumed so the reader
            // stays positioned for the next field.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            String valueJson = in.nextString();
            // The string holds the variant JSON produced by write, so it is parsed as a Variant,
            // whose type then rebuilds a typed Value from the raw payload.
            Variant variant = (Variant) Type.VARIANT.fromJson(valueJson);

            Type variantType = variant.getType();
            Object variantValue = variant.getValue();

            return variantType.valueOf(variantValue);
        }

        @Override
        public void write(JsonWriter out, Value value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            JsonContext jsonContext = JsonContextHelper.getJsonContext();
            // Wrapping the value in a Variant keeps its type next to the payload, which read needs
            // in order to restore the same Value type.
            String externalizedResult = Type.VARIANT.valueOf(new Variant(value)).toJson(jsonContext);
            out.value(externalizedResult);
        }
    }

    private static Gson getGsonWithValueAdapter() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Value.class, new ValueAdapter());
        return builder.create();
    }
}
