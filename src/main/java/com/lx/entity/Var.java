package com.lx.entity;

import com.lx.util.LX;

import java.util.HashMap;

/**
 * A JSON object as a map: request parameters, a signed body, a swagger header entry.
 */
public class Var extends HashMap<String, Object> {

    /**
     * The value as a String, null when absent.
     */
    public String getStr(String key) {
        Object value = get(key);
        // A non-String value comes back as its toString text, so a number comes back as its
        // digits.
        return value == null ? null : value.toString();
    }

    public String toJsonString() {
        return LX.toJSONString(this);
    }
}
