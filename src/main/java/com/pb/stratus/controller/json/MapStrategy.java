package com.pb.stratus.controller.json;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes a Map into a StringBuilder as a JSON object, nested maps and lists included.
 */
public class MapStrategy {

    public void processValue(Object value, StringBuilder b)
    {
        writeValue(value, b);
    }

    // Recursion stays here so that a subclass's processValue is not called for nested values.
    private void writeValue(Object value, StringBuilder b)
    {
        if (value instanceof Map) {
            b.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                b.append(separator).append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
                writeValue(entry.getValue(), b);
                separator = ",";
            }
            b.append('}');
        } else if (value instanceof Collection) {
            b.append('[');
            String separator = "";
            for (Object item : (Collection<?>) value) {
                b.append(separator);
                writeValue(item, b);
                separator = ",";
            }
            b.append(']');
        } else {
            b.append(JSONObject.valueToString(value));
        }
    }
}
