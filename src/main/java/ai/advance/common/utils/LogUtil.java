package ai.advance.common.utils;

import org.json.JSONObject;

import java.util.Map;

public class LogUtil {

    public static JSONObject toJson(Map<String, Integer> counts) {
        return new JSONObject(counts);
    }

    /**
     * Only the shape is checked: text that starts with { and ends with }. Callers drop what then
     * fails to parse.
     */
    public static boolean isValidLog(String log) {
        return log != null && log.startsWith("{") && log.endsWith("}");
    }
}
