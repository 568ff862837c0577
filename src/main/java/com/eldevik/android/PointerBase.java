/*
 * Holds what every channel SDK shares: settings read once from a JSON asset, the game's init
 * config, the init and login flags, and one game callback per result kind. A channel subclass does
 * the abstract jobs and reports each outcome through callback, which updates the flags on success
 * before the game's notification runs. Server calls go through jsonObjectRequest, which works on a
 * new thread and hands the parsed JSON or the failure to a PointerResponse. The lifecycle hooks do
 * nothing here and are driven by the activity. runOnUiThread needs setCurrentActivity to have been
 * called first, and vloginURL needs init.
 */
package com.eldevik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eldevik.android.domain.UserInfo;
import com.eldevik.android.e.Callback;
import com.eldevik.android.i.PointerResponse;
import com.eldevik.android.proxy.PMInitConfigure;
import com.eldevik.android.proxy.PMNotifications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of a channel SDK: its settings, the game's callbacks, the login state and the
 * requests to the SDK's server; the channel implements the jobs.
 */
public abstract class PointerBase {

    /**
     * getSimpleName gives "PointerBase", the log tag that the tests filter on, so renaming the
     * class changes the tag.
     */
    private static final String TAG = PointerBase.class.getSimpleName();

    /** The plugin's settings, a JSON file in the app's assets. */
    private static final String SETTINGS = "eldevik.json";

    private static final String VERSION = "1.0.0";

    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    protected Activity currentActivity;

    protected PMInitConfigure configure;

    protected JSONObject jsonObject;

    /**
     * Set only by callback on a successful INIT.
     */
    protected boolean initialized;

    /**
     * Changed only by callback: set by a successful LOGIN and cleared by a successful LOGOUT.
     */
    private boolean logined;

    /**
     * Holds one callback per kind. Setting a kind again replaces the earlier callback, and a kind
     * that was never set is not notified.
     */
    private final Map<Callback, PMNotifications> notifications = new EnumMap<>(Callback.class);

    public void loadPlugin(Context base) {
        try {
            InputStream is = base.getAssets().open(SETTINGS);
            // Settings are read whole as UTF-8. On a missing file or bad JSON the error is logged
            // and jsonObject keeps its old value, which is null on the first load, so every lookup
            // falls back to its default.
            jsonObject = new JSONObject(new String(readAll(is), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DebugLog.e(TAG, "读取插件配置失败：" + e);
        }
    }

    protected String getString(String key) {
        // Gives "" both when nothing is loaded and when optString finds no such key; a value that
        // is not a string comes back as its text.
        return jsonObject == null ? "" : jsonObject.optString(key);
    }

    protected int getInt(String key) {
        // Gives 0 when nothing is loaded and when the key is missing or not a number.
        return jsonObject == null ? 0 : jsonObject.optInt(key);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void runOnUiThread(Runnable action) {
        // Needs setCurrentActivity first; the action runs on that activity's main thread.
        currentActivity.runOnUiThread(action);
    }

    public void setInitNotify(PMNotifications notify) {
        notifications.put(Callback.INIT, notify);
    }

    public void setLoginNotify(PMNotifications notify) {
        notifications.put(Callback.LOGIN, notify);
    }

    public void setLogoutNotify(PMNotifications notify) {
        notifications.put(Callback.LOGOUT, notify);
    }

    public void setPayNotify(PMNotifications notify) {
        notifications.put(Callback.PAY, notify);
    }

    public void setExitNotify(PMNotifications notify) {
        notifications.put(Callback.EXIT, notify);
    }

    public void setSwitchAccountNotify(PMNotifications notify) {
        notifications.put(Callback.SWITCH_ACCOUNT, notify);
    }

    /** Hands a result to the game's callback for its kind, after noting what it changes. */
    protected void callback(Callback kind, int code, String description) {
        DebugLog.d(TAG, kind + " " + code + " " + description);
        // Only code 0 changes the flags, and only for INIT, LOGIN and LOGOUT, so a failed logout
        // leaves logined true. The flags change before the game is notified, so isLogined already
        // holds the new state inside its callback. For example, callback(LOGIN, 0, "ok") logs
        // "LOGIN 0 ok", sets logined, then calls the LOGIN notification.
        if (code == 0) {
            if (kind == Callback.INIT) {
                initialized = true;
            } else if (kind == Callback.LOGIN) {
                logined = true;
            } else if (kind == Callback.LOGOUT) {
                logined = false;
            }
        }
        PMNotifications notify = notifications.get(kind);
        if (notify != null) {
            notify.callback(code, description);
        }
    }

    public void init(PMInitConfigure configure) {
        this.configure = configure;
    }

    public boolean isLogined() {
        return logined;
    }

    public String loginUin() {
        // Comes from the process-wide UserInfo, not from this object, and is null until something
        // sets it.
        return UserInfo.getInstance().getUin();
    }

    public String sessionId() {
        return UserInfo.getInstance().getSessionId();
    }

    /** The login on this channel carries no nickname. */
    public String nickName() {
        return null;
    }

    public String platform() {
        return getString("platform");
    }

    /** The base address of the SDK's order server. */
    public String hera() {
        return getString("hera");
    }

    public String version() {
        return VERSION;
    }

    public String vloginURL() {
        return hera() + "/user/check_login/" + platform() + "/" + configure.getAppId();
    }

    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned and %02x pads it to two digits, so -1
                // gives "ff" and 10 gives "0a". The result is 32 lowercase hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the SDK's server off the UI thread: "eldevik_method_post" sends the params that have a
     * value form-encoded, "eldevik_method_get" asks for url as it is. The JSON answer, or what
     * failed, goes to response on that thread.
     */
    protected void jsonObjectRequest(final String url, final String method, final Map<String, String> params,
                                     final PointerResponse<JSONObject> response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // Any other method value sends no body and the request stays a GET.
                    if ("eldevik_method_post".equals(method)) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            // Null values are skipped but empty strings are sent, so {a="1 2",
                            // b=null, c=""} becomes "a=1+2&c=". The order follows the map's
                            // iteration order.
                            if (param.getValue() == null) {
                                continue;
                            }
                            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                    .append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        }
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream os = connection.getOutputStream();
                        os.write(form.toString().getBytes(StandardCharsets.UTF_8));
                        os.close();
                    }
                    // An HTTP error status makes getInputStream throw IOException, and a body that
                    // is not JSON throws JSONException. Both end in exception() rather than
                    // success().
                    answer = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
                    connection.disconnect();
                } catch (IOException | JSONException e) {
                    DebugLog.e(TAG, "请求失败：" + url + " " + e);
                    response.exception(e);
                    return;
                }
                // Runs on the worker thread and outside the try. A handler must switch threads to
                // touch the UI, and an exception it throws is not turned into exception().
                response.success(answer);
            }
        }).start();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the end of the stream and then closes it, so callers must not reuse the
        // stream.
        for (int n; (n = is.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        is.close();
        return bytes.toByteArray();
    }

    /**
     * The lifecycle hooks are empty so that a channel overrides only those it needs; AppActivity
     * calls each one from the matching activity event.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void restart() {
    }

    public void destroy() {
    }

    public void newIntent(Intent intent) {
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void login(int flag);

    public abstract void logout();

    public abstract void switchAccount();

    public abstract void pay(Map<String, String> payInfo);

    public abstract void extendData(Map<String, String> data);

    public abstract void exit();

    public abstract void showFloatButton();

    public abstract void hideFloatButton();
}
