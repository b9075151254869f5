package ai.advance.liveness.lib;

import org.json.JSONObject;

/**
 * Settings of the detection log. The app adds its own entries to getExtraInfo().
 */
public class LivenessConfig {
    static boolean enabled = true;
    // The mouth history's timeout and skip count.
    static long prepareTimeoutMs = 10000;
    static int prepareSkipFrames = 3;
    static long blinkTimeoutMs = 10000;
    static int blinkSkipFrames = 3;
    // A history holds at most prepareMinActions entries, and minActionCount once timed out.
    static int minActionCount = 3;
    static int prepareMinActions = 10;
    static String logPrefix = "liveness";
    private static final JSONObject extraInfo = new JSONObject();

    public static boolean isEnabled() {
        return enabled;
    }

    public static long getPrepareTimeoutMs() {
        return prepareTimeoutMs;
    }

    public static int getPrepareSkipFrames() {
        return prepareSkipFrames;
    }

    public static long getBlinkTimeoutMs() {
        return blinkTimeoutMs;
    }

    public static int getBlinkSkipFrames() {
        return blinkSkipFrames;
    }

    public static int getMinActionCount() {
        return minActionCount;
    }

    public static int getPrepareMinActions() {
        return prepareMinActions;
    }

    public static String getLogPrefix() {
        return logPrefix;
    }

    public static JSONObject getExtraInfo() {
        return extraInfo;
    }
}
