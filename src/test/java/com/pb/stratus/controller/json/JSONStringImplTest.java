/*
 * Checks that JSONStringImpl reads its JSONObject when asked, so a key put after wrapping shows in
 * toJSONString and in valueToString.
 */
package com.pb.stratus.controller.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class JSONStringImplTest {

    @Test
    public void reflectsChangesMadeAfterWrapping() {
        JSONObject json = new JSONObject().put("a", 1);
        JSONStringImpl wrapper = new JSONStringImpl(json);
        json.put("b", "two");

        assertEquals(json.toString(), wrapper.toJSONString());
        assertEquals(json.toString(), JSONObject.valueToString(wrapper));
    }
}
