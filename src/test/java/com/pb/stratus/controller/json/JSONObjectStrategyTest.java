package com.pb.stratus.controller.json;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class JSONObjectStrategyTest {

    @Test
    public void writesJSONObjectThatParsesBackToAnEqualObject() {
        JSONObject value = new JSONObject("{\"name\":\"a \\\"quoted\\\" name\",\"count\":3,"
                + "\"nested\":{\"list\":[1,\"x\",{\"flag\":true}],\"none\":null}}");
        StringBuilder b = new StringBuilder();

        new JSONObjectStrategy().processValue(value, b);

        assertTrue(value.similar(new JSONObject(b.toString())), b.toString());
    }
}
