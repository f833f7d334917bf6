package com.lx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;

/**
 * Static helpers: emptiness, JSON, checks that throw, signing.
 */
public class LX {

    /**
     * One shared mapper. It is only used to read and write here and is never reconfigured, so
     * threads can share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * null, a blank String, an empty collection, map or array are empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, so "  " is left out by createLinkString and
            // fails exObj.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object is not empty, including a number 0 and false.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Var toMap(String json) {
        try {
            return MAPPER.readValue(json, Var.class);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> List<T> toList(Class<T> clazz, String jsonArray) {
        try {
            return MAPPER.readValue(jsonArray, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        return StreamUtils.copyToByteArray(in);
    }

    /**
     * Throws with the message when the object is empty.
     */
    public static void exObj(Object obj, String message) {
        exMsg(isEmpty(obj), message);
    }

    public static void exMsg(String message) {
        throw new RuntimeException(message);
    }

    /**
     * Throws with the message when the flag is true.
     */
    public static void exMsg(boolean flag, String message) {
        if (flag) {
            exMsg(message);
        }
    }

    /**
     * The MD5 hex of the UTF-8 bytes.
     */
    public static String md5(String str) {
        // The bytes are fixed to UTF-8, so non-ASCII text gets the same digest on every platform.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The entries sorted by key and joined as key=value with &amp;, leaving out sign and empty values.
     */
    public static String createLinkString(Map<String, ?> map) {
        // TreeMap sorts the keys in String order, so the result does not depend on the field order
        // of the JSON. For example, {timestamp:5, data:"x", sign:"s"} gives data=x&timestamp=5.
        return new TreeMap<>(map).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && isNotEmpty(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    public static byte[] base64Decode(String str) {
        // Uses the standard alphabet, so text that is not standard Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(str);
    }
}
