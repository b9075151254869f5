package ai.advance.deviceinfo;

import android.content.Context;

import org.json.JSONObject;

import ai.advance.util.JsonUtil;

/**
 * A key/value store of collected fields for the request to url with method. toJson adds the cell
 * fields through put, so a subclass's put rule applies to them too.
 */
public abstract class BaseInfo {
    protected Context context;
    protected String url;
    protected String method;
    private final JSONObject data = new JSONObject();

    public BaseInfo(Context context, String url, String method) {
        this.context = context;
        this.url = url;
        this.method = method;
    }

    public void put(String key, Object value) {
        JsonUtil.Values.put(data, key, value);
    }

    public JSONObject toJson() {
        put("lac", getLac());
        put("cid", getCid());
        put("mcc", getMcc());
        return data;
    }

    protected abstract String getLac();

    protected abstract String getCid();

    protected abstract String getMcc();
}
