/*
 * Tests that the Gson from JsonUtils.INSTANCE reads number fields given as JSON text. Empty text,
 * and the text "null", read as zero in boxed and primitive fields. A JSON null for a String reads
 * as empty text. Numeric text parses, and other text throws JsonSyntaxException.
 */
package com.vallerex.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonSyntaxException;

import org.junit.Test;

public class JsonUtilsTest {

    /**
     * Pairs boxed and primitive fields of each number type, so a single JSON object can check both
     * kinds.
     */
    static class Numbers {
        Integer count;
        int pages;
        long total;
        Long size;
        double price;
        Double rate;
        String name;
    }

    @Test
    public void emptyAndNullTextReadAsZero() {
        Numbers n = JsonUtils.INSTANCE.getGson()
                .fromJson("{\"count\":\"\",\"total\":\"null\",\"price\":\"\",\"name\":null}", Numbers.class);
        assertEquals(Integer.valueOf(0), n.count);
        assertEquals(0L, n.total);
        assertEquals(0.0, n.price, 0.0);
        // The String field is given a JSON null, not text, yet comes back as "" rather than null.
        assertEquals("", n.name);
    }

    @Test
    public void emptyTextReadsAsZeroInPrimitiveAndBoxedFieldsAlike() {
        Numbers n = JsonUtils.INSTANCE.getGson()
                .fromJson("{\"pages\":\"\",\"size\":\"\",\"rate\":\"\"}", Numbers.class);
        assertEquals(0, n.pages);
        assertEquals(Long.valueOf(0), n.size);
        assertEquals(Double.valueOf(0), n.rate);
    }

    @Test
    public void numericTextParsesAndOtherTextFails() {
        Numbers n = JsonUtils.INSTANCE.getGson()
                .fromJson("{\"count\":\"12\",\"total\":34,\"price\":\"1.5\"}", Numbers.class);
        assertEquals(Integer.valueOf(12), n.count);
        assertEquals(34L, n.total);
        assertEquals(1.5, n.price, 0.0);
        try {
            JsonUtils.INSTANCE.getGson().fromJson("{\"count\":\"abc\"}", Numbers.class);
            // Reached only if fromJson returned, so the test passes only when "abc" is rejected
            // and the catch swallows that exception.
            throw new AssertionError("text that is no number must not parse");
        } catch (JsonSyntaxException expected) {
        }
    }
}
