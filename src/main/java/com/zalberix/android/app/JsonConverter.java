/*
 * Converts data both ways between React Native bridge values and org.json objects. toJsonObject
 * and toJsonArray walk a ReadableMap or ReadableArray by each entry's reported type. toWritableMap
 * and toWritableArray walk JSON containers and choose a branch by the Java class of each value.
 * The methods call each other recursively, so nested containers of any depth are copied into new
 * containers at every level, and no fields hold state between calls.
 */
package com.zalberix.android.app;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter
{
    public JSONArray toJsonArray(final ReadableArray readableArray) throws JSONException
    {
        JSONArray array = new JSONArray();

        for (int i = 0; i < readableArray.size(); i++)
        {
            switch (readableArray.getType(i))
            {
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    // The bridge has a single Number type, so every number becomes a double; an
                    // entry of 3 is stored as 3.0.
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(toJsonObject(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(toJsonArray(readableArray.getArray(i)));
                    break;
            }
        }

        return array;
    }

    public WritableArray toWritableArray(final JSONArray array) throws JSONException
    {
        WritableArray writableArray = new WritableNativeArray();

        for (int i = 0; i < array.length(); i++)
        {
            final Object object = array.get(i);

            if (object instanceof JSONObject)
            {
                writableArray.pushMap(toWritableMap((JSONObject) object));
            }
            else if (object instanceof JSONArray)
            {
                writableArray.pushArray(toWritableArray((JSONArray) object));
            }
            else if (object instanceof Boolean)
            {
                writableArray.pushBoolean((Boolean) object);
            }
            else if (object instanceof Integer)
            {
                // Only Integer and Double get typed pushes; other numbers such as Long or Float
                // fall through to the final branch.
                writableArray.pushInt((Integer) object);
            }
            else if (object instanceof Double)
            {
                writableArray.pushDouble((Double) object);
            }
            else if (object instanceof String)
            {
                writableArray.pushString((String) object);
            }
            else
            {
                // Any other value is stored as its toString text, so JSONObject.NULL arrives in
                // JavaScript as the string "null" and a Long 5000000000 as "5000000000".
                writableArray.pushString(object.toString());
            }
        }

        return writableArray;
    }
    public WritableMap toWritableMap(final JSONObject jsonObject)
    {
        // The whole body is wrapped so that the checked JSONException from get can leave this
        // method, which declares no throws clause.
        try
        {

            WritableMap writableMap = new WritableNativeMap();
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext())
            {
                String key = iterator.next();
                Object object = jsonObject.get(key);

                if (object instanceof JSONObject)
                {
                    writableMap.putMap(key, toWritableMap((JSONObject) object));
                }
                else if (object instanceof JSONArray)
                {

                    writableMap.putArray(key, toWritableArray((JSONArray) object));

                    // An array under option_values is also copied under the key options, converted
                    // a second time so each key holds its own WritableArray;
                    // {"option_values":[1,2]} yields both option_values and options as [1,2].
                    if ("option_values".equals(key)) {
                        writableMap.putArray("options", toWritableArray((JSONArray) object));
                    }
                }
                else if (object instanceof Boolean)
                {
                    writableMap.putBoolean(key, (Boolean) object);
                }
                else if (object instanceof Integer)
                {
                    writableMap.putInt(key, (Integer) object);
                }
                else if (object instanceof Double)
                {
                    writableMap.putDouble(key, (Double) object);
                }
                else if (object instanceof String)
                {
                    writableMap.putString(key, (String) object);
                }
                else
                {
                    // As in toWritableArray, JSONObject.NULL and numeric types other than Integer
                    // and Double are stored as strings.
                    writableMap.putString(key, object.toString());
                }
            }

            return writableMap;
        }
        catch (Throwable t)
        {
            // sneakyThrow never returns; writing its call as a throw lets the compiler treat this
            // path as ending the method, so no return is needed after the catch.
            throw sneakyThrow(t);
        }
    }

    public JSONObject toJsonObject(final ReadableMap readableMap) throws JSONException
    {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey())
        {
            String key = iterator.nextKey();
            // Null entries are kept as JSONObject.NULL, so the key stays present in the result.
            switch (readableMap.getType(key))
            {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, toJsonObject(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, toJsonArray(readableMap.getArray(key)));
                    break;
            }
        }

        return object;
    }

    // Rethrows the original throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so callers need no throws clause,
        // and the erased cast never fails at run time.
        throw (T) thrown;
    }
}
