package com.pb.stratus.controller.json;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A very simple implementation of JSONString to send back any json
 */
public class JSONStringImpl implements JSONString {

    private JSONObject json;

    /**
     * Keeps the reference it is given, so toJSONString reflects any later changes to the object.
     */
    public JSONStringImpl(JSONObject json)
    {
        this.json = json;
    }

    @Override
    public String toJSONString() {
        return json.toString();
    }
}
