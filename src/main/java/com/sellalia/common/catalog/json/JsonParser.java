/*
 * Generic base for the key-driven parsers. A subclass supplies an empty item, a map from
 * lower-cased JSON key to its field enum, and parseField for a single key. parse walks the keys
 * present in an object, so a missing key simply leaves the item untouched. parseArray applies a
 * parser to every object in a JSON array.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.util.DebugLog;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser<T, E extends Enum<?>> {
    
    protected final Class<?> tag = getClass();
    
    private HashMap<String, E> fieldsByName;
    
    public JsonParser(final HashMap<String, E> fieldsByName) {
        this.fieldsByName = fieldsByName;
    }
    
    /**
     * Keys are lower-cased with Locale.US before lookup, so "PageSize" and "pagesize" both match.
     * A JSONException on one key is logged and the loop continues, so a partly filled item is
     * still returned.
     */
    public final T parse(final JSONObject data) {
        final T item = createItem();
        final Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            final String token = keys.next();
            final E field = fieldsByName.get(token.toLowerCase(Locale.US));
            try {
                if (null != field) {
                    parseField(data, field, item);
                } else if (DebugLog.debugEnabled) {
                    DebugLog.logDebug(tag,  "Unrecognized feed tag: "
                            + token + " = " + data.get(token));
                }
            } catch (JSONException e) {
                DebugLog.logException(tag, "Error parsing data for item: " + token, e);
            }
        }
        return item;
    }
    
    protected abstract T createItem();
    
    protected abstract void parseField(JSONObject data, E field, T item) throws JSONException;
    
    
    /**
     * Null parse results are skipped and the array is shrunk by copying; for example, 5 objects
     * with 2 nulls give a 3-element array. An element that is not an object makes getJSONObject
     * throw out of the whole call.
     */
    protected static <T> T[] parseArray(Class<T> clazz, final JSONArray data,
            final JsonParser<T, ?> parser) throws JSONException {
        final int size = data.length();
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(clazz, size);
        int index = 0;
        for (int i=0; i<size; i++) {
            T item = parser.parse(data.getJSONObject(i));
            if (null != item) {
                result[index++] = item;
            }
        }
        if (index < size) {
            @SuppressWarnings("unchecked")
            T[] copy = (T[]) Array.newInstance(clazz, index);
            System.arraycopy(result, 0, copy, 0, index);
            result = copy;
        }
        return result;
    }

}
