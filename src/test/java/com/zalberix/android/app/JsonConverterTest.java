/*
 * Checks JsonConverter in both directions between React Native bridge maps and org.json objects,
 * using one converter per test instance. The first test builds a nested WritableNativeMap and
 * reads back the JSONObject. The second builds a JSONObject and compares the WritableMap's printed
 * form and the value types it reports.
 */
package com.zalberix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonConverterTest {
    private final JsonConverter converter = new JsonConverter();

    @Test
    public void bridgeMapBecomesJsonSkippingNullsInArraysOnly() throws Exception {
        WritableArray array = new WritableNativeArray();
        array.pushString("a");
        array.pushString(null);
        array.pushInt(2);
        WritableMap inner = new WritableNativeMap();
        inner.putBoolean("ok", true);
        WritableMap map = new WritableNativeMap();
        map.putNull("none");
        map.putInt("count", 3);
        map.putArray("list", array);
        map.putMap("inner", inner);

        // A null map entry becomes JSONObject.NULL, but the null pushed into the array is dropped.
        // The list therefore shrinks from three items to two, and the int 2 moves from index 2 to
        // index 1.
        JSONObject json = converter.toJsonObject(map);
        assertSame(JSONObject.NULL, json.get("none"));
        // Bridge ints come back as the Double 3.0, so comparing against the Integer 3 would fail.
        assertEquals(3.0, json.get("count"));
        assertEquals("[\"a\",2]", json.getJSONArray("list").toString());
        assertEquals(2.0, json.getJSONArray("list").get(1));
        assertEquals(true, json.getJSONObject("inner").get("ok"));
    }

    @Test
    public void jsonBecomesBridgeMapKeepingIntegersAndCopyingOptionValues() throws Exception {
        JSONObject json = new JSONObject()
                .put("count", 3)
                .put("price", 2.5)
                .put("big", 12345678901L)
                .put("none", JSONObject.NULL)
                .put("option_values", new JSONArray().put(1).put(1.5).put(JSONObject.NULL))
                .put("inner", new JSONObject().put("ok", true));

        // Ints and doubles keep their numeric form. The long 12345678901 and JSONObject.NULL
        // arrive as String-typed values. option_values is also copied under an options key, which
        // prints right after it, and whose null item is String-typed too.
        WritableMap map = converter.toWritableMap(json);
        assertEquals("{count=3, price=2.5, big=12345678901, none=null, option_values=[1, 1.5, null],"
                + " options=[1, 1.5, null], inner={ok=true}}", map.toString());
        assertEquals(ReadableType.String, map.getType("big"));
        assertEquals(ReadableType.String, map.getType("none"));
        assertEquals(ReadableType.String, map.getArray("options").getType(2));
        // options holds its own array object, not the same reference put in twice.
        assertNotSame(map.getArray("option_values"), map.getArray("options"));
    }
}
