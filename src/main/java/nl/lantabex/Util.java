package nl.lantabex;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conversions between the page's values and what the native code and the social clients take.
 */
public class Util {
    /**
     * The string as a quoted JavaScript string literal.
     */
    public static String jsString(String string) {
        return JSONObject.quote(string);
    }

    /**
     * Every value is stored as text, so numbers and nested objects arrive as their string forms,
     * e.g. 5 becomes "5".
     */
    public static Bundle jsonObjectToBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            bundle.putString(key, object.optString(key));
        }
        return bundle;
    }

    /**
     * Same conversion as jsonObjectToBundle, with every value kept as text.
     */
    public static Map<String, String> jsonObjectToMap(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }
}
