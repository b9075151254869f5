package ai.advance.deviceinfo;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import ai.advance.util.JsonUtil;

/**
 * Keeps one log as a JSONObject. buildResult appends it as one line (prefix, tag, JSON) to the file
 * getLogName() in the folder getLogDir() under baseDir in the app's files folder.
 */
public abstract class BaseLogger {
    protected Context context;
    protected JSONObject logData = new JSONObject();
    protected long authStartTime;
    protected boolean authInProgress;
    private final String tag;
    private final String baseDir;

    public BaseLogger(Context context, String tag, String baseDir) {
        this.context = context;
        this.tag = tag;
        this.baseDir = baseDir;
    }

    public void putValue(String key, Object value) {
        JsonUtil.Values.put(logData, key, value);
    }

    protected abstract String getLogDir();

    protected abstract String getLogName();

    protected abstract String getLogPrefix();

    public JSONObject buildResult() {
        return buildResult(logData);
    }

    /**
     * Returns null for a null log, else the same object after it is written. A failed write is
     * swallowed: the log is still returned.
     */
    public JSONObject buildResult(JSONObject log) {
        if (log == null) {
            return null;
        }
        File dir = new File(new File(context.getFilesDir(), baseDir), getLogDir());
        dir.mkdirs();
        try (Writer writer = new FileWriter(new File(dir, getLogName()), true)) {
            writer.write(getLogPrefix() + " " + tag + " " + log + "\n");
        } catch (IOException e) {
        }
        return log;
    }
}
