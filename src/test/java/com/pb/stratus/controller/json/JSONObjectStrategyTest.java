/*
 * Checks that JSONObjectStrategy.processValue writes a JSONObject as text that parses back to
 * similar content, and writes a JSONArray in exactly its compact form.
 */
package com.pb.stratus.controller.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class JSONObjectStrategyTest {

    @Test
    public void writesJSONObjectsAndArraysThatParseBackToEqualValues() {
        JSONObject value = new JSONObject("{\"name\":\"a \\\"quoted\\\" name\",\"count\":3,"
                + "\"nested\":{\"list\":[1,\"x\",{\"flag\":true}],\"none\":null}}");
        StringBuilder b = new StringBuilder();

        new JSONObjectStrategy().processValue(value, b);

        // similar compares content without regard to key order; the written text doubles as the
        // failure message.
        assertTrue(value.similar(new JSONObject(b.toString())), b.toString());

        String array = "[1,\"x\",{\"flag\":true},[2]]";
        StringBuilder arrayText = new StringBuilder();
        new JSONObjectStrategy().processValue(new JSONArray(array), arrayText);
        assertEquals(array, arrayText.toString());
    }
}
