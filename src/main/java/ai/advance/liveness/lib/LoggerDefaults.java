package ai.advance.liveness.lib;

/**
 * Where the liveness logs are written, under the app's files folder.
 */
class LoggerDefaults {

    static String getBaseDir() {
        return "advance_logs";
    }

    static String getDefaultLogDir() {
        return "liveness";
    }

    static String getDefaultLogName() {
        return "liveness_detection.log";
    }
}
