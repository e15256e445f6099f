/*
 * Checks the JSON reader used by the other tests: parse turns text into Double numbers, booleans,
 * null, strings, lists and insertion-ordered maps; obj and str narrow a parsed value; malformed
 * text raises IllegalArgumentException.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    @Test
    public void parsesValues() {
        Map<String, Object> m = Json.obj(Json.parse(" {\"n\": [1, -2.5e1, true, false, null],"
            + " \"s\": \"q\\\"\\\\\\/\\n\\u00e9\", \"n\": [3]} "));
        // 중복 키는 나중 값이 이기고 자리는 처음 것을 지킨다
        assertEquals(Arrays.asList("n", "s"), new ArrayList<>(m.keySet()));
        // Every number comes back as a Double, so 1 is 1.0 and -2.5e1 is -25.0.
        assertEquals(Arrays.asList(3.0), m.get("n"));
        assertEquals("q\"\\/\né", m.get("s"));
        assertEquals(Arrays.asList(1.0, -25.0, true, false, null), Json.parse("[1, -2.5e1, true, false, null]"));
        // str yields null for a non-string, and obj yields an empty map for a non-object instead
        // of throwing.
        assertNull(Json.str(1.0));
        assertEquals(0, Json.obj("x").size());
    }

    @Test
    public void rejectsBrokenText() {
        // Each input must be refused: blank text, trailing text, a missing colon or comma, a bad
        // escape, a cut literal, a trailing comma and a lone minus.
        for (String bad : new String[] {"", "  ", "{} x", "{\"a\" 1}", "[1 2]", "\"\\x\"", "tru", "{\"a\":1,}", "-"}) {
            try {
                Json.parse(bad);
                fail("accepted: " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
