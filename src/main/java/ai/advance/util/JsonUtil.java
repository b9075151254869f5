package ai.advance.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static class Values {
        /**
         * Puts the value into the object. A JSONException (a null key or a non-finite number) is
         * swallowed, so callers need no try.
         */
        public static void put(JSONObject object, String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
            }
        }
    }
}
