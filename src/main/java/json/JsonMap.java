package json;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A JSON object as a map: built and written out with toJson(), or returned by JsonParser (whole
 * numbers as Long).
 */
public class JsonMap extends HashMap<String, Object> {

    public String toJson() {
        return new JSONObject(this).toString();
    }
}
