package parser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

import json.JsonMap;

/**
 * Parses JSON text with org.json and hands objects back as JsonMap, whole numbers as Long.
 */
public class JsonParser {

    /**
     * The parser keeps no state between texts, so there is nothing to clear.
     */
    public void reset() {
    }

    public Object parse(String text) throws JSONException {
        return convert(new JSONTokener(text).nextValue());
    }

    static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JsonMap map = new JsonMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
