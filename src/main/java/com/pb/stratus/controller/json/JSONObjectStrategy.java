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
        // A JSONObject or JSONArray is turned into a Map or List so the MapStrategy handling
        // applies; other values append nothing.
        if (value instanceof JSONObject) {
            super.processValue(((JSONObject) value).toMap(), b);
        } else if (value instanceof JSONArray) {
            super.processValue(((JSONArray) value).toList(), b);
        }
    }
}
