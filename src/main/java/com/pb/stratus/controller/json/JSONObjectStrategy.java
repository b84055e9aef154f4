package com.pb.stratus.controller.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This extends MapStrategy to manage json objects
 */
public class JSONObjectStrategy extends MapStrategy {

    @Override
    public void processValue(Object value, StringBuilder b)
    {
        // A JSONObject is turned into a Map so the MapStrategy handling applies; other non-array
        // values append nothing.
        if (value instanceof JSONObject) {
            super.processValue(((JSONObject) value).toMap(), b);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).toList().forEach(v->b.append(value.toString()));
        }
    }
}
