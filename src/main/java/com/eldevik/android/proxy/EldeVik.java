/*
 * Connects the game to Tencent MSDK for QQ and WeChat login and to the Unipay plug-in for payment,
 * and reports results through callback with a Callback code, 0 or -1, and a message. loadPlugin
 * reads the app keys and settings, then init starts MSDK, registers the login observer and tries a
 * login from stored credentials. The observer either opens the login-choice dialog or stores
 * openid, pf, pfKey, tokens and platform in shared fields. pay uses those fields to create a
 * server order, startPay hands the order to Unipay, and the Unipay callback checks the result with
 * a signed GET request. The calls must come in order: loadPlugin, then init, then start to bind
 * the payment service, and only then pay.
 */
package com.eldevik.android.proxy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevik.android.DebugLog;
import com.eldevik.android.PointerBase;
import com.eldevik.android.domain.UserInfo;
import com.eldevik.android.e.Callback;
import com.eldevik.android.i.PointerResponse;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through defaultPlatform(). Lifecycle hooks forward to WGPlatform
 * only once the initialized flag is set, and the fields filled by the login observer are read
 * later by the payment path.
 */
public class EldeVik extends PointerBase {

    private static final String TAG = EldeVik.class.getSimpleName();

    /**
     * Seconds since the epoch, set at construction, so resume always has a pause time to compare
     * against, even when pause never ran.
     */
    private long pauseTime = System.currentTimeMillis() / 1000L;

    /**
     * Lets a -2 or 2004 login notification open the login dialog. Every path in the observer that
     * reads it also sets it to false, and nothing in this class sets it back to true.
     */
    private boolean autoLogin = true;

    private AlertDialog loginDialog;

    private String qqAppId;
    private String qqAppKey;
    private String wxAppId;
    private String wxAppKey;
    private String offerId;

    /**
     * Set from the successful LoginRet and passed unchanged to Unipay and to the payment
     * verification URL.
     */
    private String pf;

    private String pfKey;

    /**
     * Payment token taken from the login tokens of type 2 or 3. Sent to Unipay and signed into the
     * verification request.
     */
    private String userKey;

    private String environment;

    /**
     * Percentage factor that turns the order amount into the coin count given to Unipay. See
     * startPay.
     */
    private int scale;
    private String payCoin;

    /**
     * Stores loginRet.platform after a successful login. It picks the Unipay session names and the
     * acctype. While it holds the ePlatform_None value, neither the QQ branch nor the WeChat
     * branch matches.
     */
    private static int platform = EPlatform.ePlatform_None.val();

    private Map<String, String> userData;

    /**
     * Written on the UI thread in startPay just before Unipay is launched, and read in
     * UnipayCallBack to build the verification request. A second payment started before the first
     * callback arrives replaces it.
     */
    protected String order;


    private EldeVik() {
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE on first access to
     * SingletonHolder, so construction is lazy and runs once without explicit locking.
     */
    public static EldeVik defaultPlatform() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static EldeVik INSTANCE = new EldeVik();
    }

    @Override
    public void loadPlugin(Context base) {
        super.loadPlugin(base);
        // Configuration values are looked up by key through getString and getInt after the base
        // plugin load has run.
        qqAppId = getString("qqAppId");
        qqAppKey = getString("qqAppKey");
        wxAppId = getString("wxAppId");
        wxAppKey = getString("wxAppKey");
        offerId = getString("offerId");
        environment = getString("environment");
        scale = getInt("scale");
        payCoin = getString("payCoin");
        // A null or empty payCoin setting falls back to the asset "payCoin.png", which startPay
        // decodes as the coin icon.
        payCoin = TextUtils.isEmpty(payCoin) ? "payCoin.png" : payCoin;
    }

    @Override
    public void init(final PMInitConfigure configure) {
        super.init(configure);
        // When MSDK sees a second game activity instance, that activity is finished and none of
        // the MSDK or Unipay setup below runs for it.
        if (WGPlatform.IsDifferentActivity(currentActivity)) {
            DebugLog.e(TAG, "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            currentActivity.finish();
        } else {
            MsdkBaseInfo baseInfo = new MsdkBaseInfo();
            baseInfo.qqAppId = qqAppId;
            baseInfo.qqAppKey = qqAppKey;
            baseInfo.wxAppId = wxAppId;
            baseInfo.wxAppKey = wxAppKey;
            baseInfo.offerId = offerId;
            // The observer is registered before handleCallback and WGLoginWithLocalInfo, so login
            // results from the launch intent or from stored credentials reach OnLoginNotify.
            WGPlatform.Initialized(currentActivity, baseInfo);
            WGPlatform.WGSetPermission(16777215);
            WGPlatform.WGSetObserver(observer);
            WGPlatform.handleCallback(currentActivity.getIntent());
            // INIT success is reported before the local login attempt finishes. Its result arrives
            // later in OnLoginNotify.
            callback(Callback.INIT, 0, "初始化成功！");
            WGPlatform.WGLoginWithLocalInfo();
            // unipayAPI is created only in this branch. start, stop and startPay use it and depend
            // on init having reached this point.
            unipayAPI = new UnipayPlugAPI(currentActivity);
        }
    }

    @Override
    public void login(int flag) {
        // WeChat installation is checked once, when the dialog is built, and the inner callback
        // reads that captured value.
        final boolean installWX = WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_Weixin);
        // The dialog is created once and reused. Each call replaces its content view with a fresh
        // one from getDialogView.
        if (loginDialog == null) {
            loginDialog = new AlertDialog.Builder(currentActivity).create();
        }
        // Dialog choice 1 starts QQ login and choice 2 starts WeChat login. If WeChat is not
        // installed, a toast is shown and no login call is made.
        loginDialog.setView(getDialogView(new LoginCB() {
            @Override
            public void login(int flag) {
                switch (flag) {
                    case 1:
                        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
                        break;
                    case 2:
                        if (!installWX) {
                            Toast.makeText(currentActivity, "您当前没有安装最新版本微信，请先下载并安装，登录更快更安全", Toast.LENGTH_LONG).show();
                        } else {
                            WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
                        }
                        break;
                }
            }
        }, loginDialog));
        // With both cancel paths off, the dialog closes only through one of the two click
        // handlers.
        loginDialog.setCancelable(false);
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.show();
    }

    @Override
    public void extendData(Map<String, String> data) {
        userData = data;
    }

    @Override
    public void switchAccount() {
        // Logout runs first, so MSDK has cleared the session and LOGOUT has been reported before
        // SWITCH_ACCOUNT and the new login dialog.
        logout();
        callback(Callback.SWITCH_ACCOUNT, 0, "切换账号，不弹出登录界面！");
        login(0);
    }

    @Override
    public void logout() {
        WGPlatform.WGLogout();
        hideFloatButton();
        callback(Callback.LOGOUT, 0, "注销成功！");
    }

    @Override
    public void pay(final Map<String, String> payInfo) {
        // zoneId is required, because it becomes gmService in both the request and the signature.
        // A null or empty value ends the call with a PAY failure and nothing is sent.
        if (TextUtils.isEmpty(payInfo.get("zoneId"))) {
            callback(Callback.PAY, -1, "支付服务器id为空");
        } else {
            // Replaces any caller-supplied roleId with the logged-in uin before signing, so
            // platformUin in the signature matches the one sent.
            payInfo.put("roleId", UserInfo.getInstance().getUin());
            // The signature covers the same fields as params except signature itself, built by
            // getSignature from the same payInfo.
            final String signature = md5(getSignature(payInfo));
            Map<String, String> params = new HashMap<>();
            params.put("appId", "" + configure.getAppId());
            params.put("appkey", configure.getAppKey());
            params.put("platform", platform());
            params.put("order", payInfo.get("order"));
            params.put("productId", payInfo.get("productId"));
            params.put("productName", payInfo.get("productName"));
            params.put("amount", payInfo.get("amount"));
            params.put("paydes", payInfo.get("paydes"));
            // ingr and inrr are fixed at "0" both here and in getSignature. The two must match for
            // the signature to describe the fields actually sent.
            params.put("ingr", "0");
            params.put("goodsId", payInfo.get("productId"));
            params.put("inrr", "0");
            params.put("signature", signature);
            params.put("platformUin", payInfo.get("roleId"));
            params.put("gmService", payInfo.get("zoneId"));
            PointerResponse<JSONObject> response = new PointerResponse<JSONObject>() {
                @Override
                public void exception(Exception ex) {
                    callback(Callback.PAY, -1, "支付访问网络失败！");
                    DebugLog.e(TAG, "创建订单出现异常");
                }

                @Override
                public void success(JSONObject jsonObject) {
                    // A null body is reported as a PAY failure.
                    if (jsonObject == null) {
                        callback(Callback.PAY, -1, "支付创建订单返回null");
                    } else {
                        DebugLog.e(TAG, jsonObject.toString());
                        int code = 0;
                        String order = "";
                        // If parsing throws a JSONException, code stays 0 and order stays "", so
                        // the branch below reports failure.
                        try {
                            code = jsonObject.getInt("code");
                            JSONObject result = jsonObject.getJSONObject("result");
                            if (EldeVik.this.jsonObject == null) {
                                callback(Callback.PAY, -1, "支付创建订单失败");
                                return;
                            }
                            order = result.getString("order");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The server-assigned order replaces the caller's value in payInfo.
                        // startPay copies it into the order field for the verification step.
                        payInfo.put("order", order);
                        // ingr is always "0" in params, so a code of 200 goes to startPay with the
                        // original productId. Any other code reports PAY failure.
                        if (code == 200 && "0".equals(params.get("ingr"))) {
                            startPay(payInfo);
                        } else if (code == 200 && "1".equals(params.get("ingr"))) {
                            String goodsId = jsonObject.optJSONObject("result").optString("platformGoodsId");
                            DebugLog.e(TAG, "goodsId=" + goodsId);
                            payInfo.put("productId", goodsId);
                            startPay(payInfo);
                        } else {
                            callback(Callback.PAY, -1, "支付创建订单失败");
                        }
                    }
                }
            };
            // POSTs params to the order endpoint. The response or exception comes back through the
            // PointerResponse above.
            jsonObjectRequest(hera() + "/pay/add_order_info", "eldevik_method_post", params, response);
        }
    }


    /**
     * Builds the string to be signed: a fixed set of fields, with null or empty values dropped, in
     * sorted key=value form joined by "&".
     */
    private String getSignature(Map<String, String> payInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", "" + configure.getAppId());
        map.put("appkey", configure.getAppKey());
        map.put("platform", platform());
        map.put("order", payInfo.get("order"));
        map.put("productId", payInfo.get("productId"));
        map.put("productName", payInfo.get("productName"));
        map.put("amount", payInfo.get("amount"));
        map.put("paydes", payInfo.get("paydes"));
        map.put("ingr", "0");
        map.put("goodsId", payInfo.get("productId"));
        map.put("inrr", "0");
        map.put("platformUin", payInfo.get("roleId"));
        map.put("gmService", payInfo.get("zoneId"));
        // Iterates over a copy of the key set, so removing entries does not disturb the loop. Keys
        // named sign or signature, in any case, are also removed.
        for (String key : new ArrayList<String>(map.keySet())) {
            String value = map.get(key);
            if (value == null || value.equals("") || key.equalsIgnoreCase("sign") || key.equalsIgnoreCase("signature")) {
                map.remove(key);
            }
        }
        List<String> keys = new ArrayList<String>(map.keySet());
        // The sort is case-sensitive by char code, giving amount, appId, appkey, gmService,
        // goodsId, ingr, inrr, order, paydes, platform, platformUin, productId, productName for
        // the keys that remain.
        Collections.sort(keys);
        String prestr = "";

        // Only the last pair has no trailing "&". For example, if just amount=6 and appId=100
        // remained, the result would be "amount=6&appId=100".
        for (int i = 0; i < keys.size(); i++) {
            if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
                prestr = prestr + keys.get(i) + "=" + map.get(keys.get(i));
            } else {
                prestr = prestr + keys.get(i) + "=" + map.get(keys.get(i)) + "&";
            }
        }
        return prestr;
    }

    private void startPay(Map<String, String> payInfo) {
        final String amount = payInfo.get("amount");
        // Integer math: amount "600" with scale 10 gives 600*10/100 = 60, and amount "5" gives
        // 50/100 = 0. A non-numeric amount throws NumberFormatException.
        final String saveValue = String.valueOf(Integer.parseInt(amount) * scale / 100);
        final String userId = UserInfo.getInstance().getUin();
        String _sessionId = "";
        String _sessionType = "";
        // Unipay session names depend on the login platform. If the platform is neither QQ nor
        // WeChat, both stay empty strings.
        if (EPlatform.ePlatform_QQ.val() == platform) {
            _sessionId = "openid";
            _sessionType = "kp_actoken";
        } else if (EPlatform.ePlatform_Weixin.val() == platform) {
            _sessionId = "hy_gameid";
            _sessionType = "wc_actoken";
        }
        final String sessionId = _sessionId;
        final String sessionType = _sessionType;

        // The coin icon is re-encoded as PNG bytes. PNG is lossless, so the quality argument 100
        // has no effect.
        Bitmap bmp = getImageFromAssetsFile(payCoin);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        final byte[] gameCoinResData = baos.toByteArray();

        // Environment and offer id are set again on each payment. SDK logging is on only when the
        // environment is "test".
        unipayAPI.setEnv(environment);
        unipayAPI.setOfferId(offerId);
        unipayAPI.setLogEnable("test".equals(environment));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // order is set on the UI thread just before SaveGameCoinsWithNum, so
                    // UnipayCallBack sees the order of the payment that was launched. The zone is
                    // fixed to "1" and the account type to "common".
                    order = payInfo.get("order");
                    unipayAPI.SaveGameCoinsWithNum(userId, userKey, sessionId, sessionType, "1", pf,
                            pfKey, "common", saveValue, true, gameCoinResData);
                    DebugLog.e(TAG,
                            "userId=" + userId + ",sessionId=" + sessionId + ",sessionType=" + sessionType + ",zoneId=1,pf=" + pf
                                    + ",acctType=common,saveValue=" + saveValue);
                } catch (RemoteException e) {
                    // A failed service call is reported as a PAY failure. No UnipayCallBack is
                    // expected for it.
                    e.printStackTrace();
                    callback(Callback.PAY, -1, "支付服务调用失败");
                }
            }
        });
    }

    /**
     * Decodes an asset as a Bitmap. It returns null if the asset cannot be opened.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = currentActivity.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }


    @Override
    public void pause() {
        super.pause();
        // Records the pause time in seconds only after init, so the pauseTime set at construction
        // stays in place until then.
        if (initialized) {
            WGPlatform.onPause();
            pauseTime = System.currentTimeMillis() / 1000L;
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (initialized) {
            WGPlatform.onResume();
            // Stored login is retried only after more than 1800 seconds (30 minutes) in the
            // background. Paused at t and resumed at t+1800, it skips; at t+1801, it calls
            // WGLoginWithLocalInfo.
            if (pauseTime == 0L || System.currentTimeMillis() / 1000L - pauseTime <= 1800) {
                DebugLog.e("MsdkStat", "do not start auto login");
            } else {
                WGPlatform.WGLoginWithLocalInfo();
            }
        }
    }

    @Override
    public void destroy() {
        // MSDK cleanup runs before the base class teardown.
        if (initialized)
            WGPlatform.onDestory(currentActivity);
        super.destroy();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (initialized)
            WGPlatform.onActivityResult(requestCode, resultCode, data);
        super.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void newIntent(Intent intent) {
        if (initialized)
            WGPlatform.handleCallback(intent);
        super.newIntent(intent);
    }

    @Override
    public void restart() {
        if (initialized)
            WGPlatform.onRestart();
        super.restart();
    }

    @Override
    public void start() {
        if (initialized) {
            // The callback is registered before the service is bound. This pairs with the unbind
            // in stop.
            unipayAPI.setCallBack(unipayStubCallBack);
            unipayAPI.bindUnipayService();
        }
        super.start();
    }

    @Override
    public void stop() {
        if (initialized) {
            WGPlatform.onStop();
            // Unbinds the Unipay service bound in start, so each start/stop cycle binds it once.
            unipayAPI.unbindUnipayService();
        }
        super.stop();
    }

    /**
     * Empty here, but logout and the successful login path call it and showFloatButton.
     */
    @Override
    public void hideFloatButton() {
    }

    @Override
    public void showFloatButton() {
    }

    /**
     * Receives MSDK login results. Flags -2 and 2004 open the login dialog while autoLogin is
     * still true, flag 0 stores the session, and any other flag reports LOGIN failure.
     */
    private WGPlatformObserver observer = new WGPlatformObserver() {

        @Override
        public void OnLoginNotify(LoginRet loginRet) {
            DebugLog.e(TAG, "tencent login callback----flag=" + loginRet.flag);
            switch (loginRet.flag) {
                case -2:
                    if (autoLogin) {
                        autoLogin = false;
                        login(0);
                    }
                    break;
                case 0:
                    // Session state that the payment path reads later: platform, uin (open_id), pf
                    // and pfKey.
                    platform = loginRet.platform;
                    UserInfo.getInstance().setUin(loginRet.open_id);
                    pf = loginRet.pf;
                    pfKey = loginRet.pf_key;
                    for (TokenRet tokenRet : loginRet.token) {
                        switch (tokenRet.type) {
                            case 1:
                                // Session ids get a suffix chosen by token type and environment:
                                // type 1 gets ___0 in test and ___1 otherwise, type 3 gets ___2 or
                                // ___3. UnipayCallBack splits on "___" and keeps the part before
                                // it, so "tok___3" yields "tok".
                                UserInfo.getInstance().setSessionId("test".equals(environment) ? tokenRet.value + "___0" : tokenRet.value + "___1");
                                break;
                            case 2:
                                userKey = tokenRet.value;
                                break;
                            case 3:
                                UserInfo.getInstance().setSessionId("test".equals(environment) ? tokenRet.value + "___2" : tokenRet.value + "___3");
                                userKey = tokenRet.value;
                                break;
                            case 5:
                                DebugLog.e(TAG, "refreshExpiration" + tokenRet.expiration);
                                break;
                        }
                        pmLog(loginRet, tokenRet);
                    }
                    // Runs after every token has been stored, so LOGIN success is reported with
                    // the session fields already set.
                    letUserLogin();
                    DebugLog.e(TAG, "登录平台=" + loginRet.platform + ";loginRet.pf=" + loginRet.pf);
                    DebugLog.e(TAG, "version=" + version() + ";platform=" + platform());
                    DebugLog.e(TAG, "验证地址：" + vloginURL());
                    break;
                case 2004:
                    if (autoLogin) {
                        autoLogin = false;
                        login(0);
                    }
                    break;
                default:
                    autoLogin = false;
                    callback(Callback.LOGIN, -1, "登录失败");
                    DebugLog.e(TAG, loginRet.desc.toString());
                    break;
            }
        }

        @SuppressLint("SimpleDateFormat")
        private void pmLog(LoginRet loginRet, TokenRet tokenRet) {
            // tokenRet.expiration is formatted as epoch milliseconds through java.util.Date.
            DebugLog.e(TAG, "登录平台=" + loginRet.platform + ";失效时间=" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(tokenRet.expiration)));
        }

        @Override
        public void OnWakeupNotify(WakeupRet wakeupRet) {
        }

        // Re-reads the login record from MSDK and reports on the UI thread. QQ (QQPLATID or
        // QQHALL) and WeChat (WXPLATID) succeed only when flag is 0, and any other platform
        // reports failure.
        private void letUserLogin() {
            final LoginRet ret = new LoginRet();
            WGPlatform.WGGetLoginRecord(ret);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ret.platform == WeGame.QQPLATID || ret.platform == WeGame.QQHALL) { //QQ登录
                        if (ret.flag != 0) {
                            callback(Callback.LOGIN, -1, "登录失败！");
                        } else {
                            callback(Callback.LOGIN, 0, "登录成功！");
                            showFloatButton();
                        }
                    } else if (ret.platform == WeGame.WXPLATID) { //微信登录
                        if (ret.flag == 0) {
                            callback(Callback.LOGIN, 0, "登录成功！");
                            showFloatButton();
                        } else {
                            callback(Callback.LOGIN, -1, "登录失败！");
                        }
                    } else {
                        callback(Callback.LOGIN, -1, "登录失败！");
                    }
                }
            });
        }
    };

    /**
     * Builds the login-choice view in code: a title, a divider, a QQ row, a divider and a WeChat
     * row. Each row is 38% of the dialog height, and clicking a row calls loginCB and dismisses
     * the dialog.
     */
    private View getDialogView(LoginCB loginCB, AlertDialog dialog) {
        int width, height;
        Configuration config = currentActivity.getResources().getConfiguration();
        // In landscape the dialog uses 32% of the display width as its height and 65% of the
        // display height as its width. On a 1920x1080 landscape display that gives height 614 and
        // width 702.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {//判断当前是横屏还是竖屏
            height = (int) (currentActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.32);
            width = (int) (currentActivity.getWindowManager().getDefaultDisplay().getHeight() * 0.65);
        } else {
            width = (int) (currentActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.94);
            height = (int) (currentActivity.getWindowManager().getDefaultDisplay().getHeight() * 0.4);
        }
        DebugLog.e(TAG, "width=" + width + ";height=" + height);
        LinearLayout rootLayout = new LinearLayout(currentActivity);
        rootLayout.setBackgroundColor(Color.rgb(240, 240, 240));
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = new TextView(currentActivity);
        title.setLayoutParams(new ViewGroup.LayoutParams(width, (int) (height * 0.23)));
        title.setGravity(Gravity.CENTER);
        title.setText("选择登录方式");
        title.setTextColor(Color.rgb(34, 33, 33));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        rootLayout.addView(title);

        ImageView lineView = new ImageView(currentActivity);
        lineView.setLayoutParams(new ViewGroup.LayoutParams(width, 2));
        lineView.setBackgroundColor(Color.rgb(220, 220, 220));
        rootLayout.addView(lineView);

        LinearLayout qqLinearLayout = new LinearLayout(currentActivity);
        qqLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, (int) (height * 0.38)));
        qqLinearLayout.setGravity(Gravity.CENTER);
        qqLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Icon side is 70% of the smaller of width and row height. With width 702 and row
        // (int)(614*0.38) = 233, it is (int)(233*0.7) = 163.
        int min = width < (int) (height * 0.38) ? (int) (width * 0.7) : (int) ((int) (height * 0.38) * 0.7);

        ImageView qqtp = new ImageView(currentActivity);
        qqtp.setLayoutParams(wrapContent);
        qqtp.setImageBitmap(zoomBitmap("eldevik_login_qq.png", min, min));

        TextView qq = new TextView(currentActivity);
        qq.setLayoutParams(wrapContent);
        qq.setGravity(Gravity.CENTER);
        qq.setSingleLine(true);
        qq.setText(" Q Q 登录");
        qq.setTextColor(Color.rgb(34, 33, 33));
        qq.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        qqLinearLayout.addView(qqtp);
        qqLinearLayout.addView(qq);
        // login runs before dismiss, so the choice is acted on while the dialog is still showing.
        qqLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCB.login(1);
                dialog.dismiss();
            }
        });
        rootLayout.addView(qqLinearLayout);

        ImageView divisionLine = new ImageView(currentActivity);
        divisionLine.setLayoutParams(new ViewGroup.LayoutParams(width, 2));
        divisionLine.setBackgroundColor(Color.rgb(220, 220, 220));
        rootLayout.addView(divisionLine);

        LinearLayout wxLinearLayout = new LinearLayout(currentActivity);
        wxLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, (int) (height * 0.38)));
        wxLinearLayout.setGravity(Gravity.CENTER);
        wxLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView wxtp = new ImageView(currentActivity);
        wxtp.setLayoutParams(wrapContent);
        wxtp.setImageBitmap(zoomBitmap("eldevik_login_wx.png", min, min));

        TextView wx = new TextView(currentActivity);
        wx.setLayoutParams(wrapContent);
        wx.setGravity(Gravity.CENTER);
        wx.setSingleLine(true);
        wx.setText(" 微信登录");
        wx.setTextColor(Color.rgb(34, 33, 33));
        wx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        wxLinearLayout.addView(wxtp);
        wxLinearLayout.addView(wx);
        wxLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCB.login(2);
                dialog.dismiss();
            }
        });
        rootLayout.addView(wxLinearLayout);
        return rootLayout;
    }

    /**
     * Scales the asset to exactly width by height without keeping the aspect ratio. A 256x256
     * image with a target of 163 is scaled by 163/256 on both axes.
     */
    private Bitmap zoomBitmap(String fileName, int width, int height) {
        Bitmap bitmap = null;
        try {
            InputStream is = currentActivity.getResources().getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Receives Unipay results. Only resultCode 0 with payState 0 goes on to server verification,
     * and every other outcome is reported as a PAY failure on the UI thread.
     */
    private IUnipayServiceCallBack.Stub unipayStubCallBack = new IUnipayServiceCallBack.Stub() {

        @Override
        public void UnipayNeedLogin() throws RemoteException {
            DebugLog.e(TAG, "支付回调：RemoteException-----UnipayNeedLogin");
        }

        @Override
        public void UnipayCallBack(int resultCode, int payChannel,
                                   int payState, int providerState, int saveNum, String resultMsg, String extendInfo)
                throws RemoteException {
            StringBuilder sb = new StringBuilder();
            sb.append("UnipayCallBack \n\n")
                    .append("resultCode = ").append(resultCode).append("\n")
                    .append("payChannel = ").append(payChannel).append("\n")
                    .append("payState = ").append(payState).append("\n")
                    .append("providerState = ").append(providerState).append("\n")
                    .append("saveType = ").append(extendInfo);

            DebugLog.e("UnipayPlugAPI", sb.toString());
            switch (resultCode) {
                // Code -2 rebinds the payment service before reporting a parameter error, so a
                // later payment has a bound service.
                case -2:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unipayAPI.bindUnipayService();
                            callback(Callback.PAY, -1, "支付参数错误");
                        }
                    });
                    break;
                case 0:
                    if (payState == 0) {//支付状态验证
                        String acctype = "";
                        // acctype follows the login platform, "QQ" or "WX", and stays empty for
                        // any other platform.
                        if (EPlatform.ePlatform_QQ.val() == platform) {
                            acctype = "QQ";
                        } else if (EPlatform.ePlatform_Weixin.val() == platform) {
                            acctype = "WX";
                        }
                        String flag;
                        // flag "0" marks the test environment and "1" any other, matching the
                        // session id suffix scheme used at login.
                        if ("test".equals(environment)) {
                            flag = "0";
                        } else {
                            flag = "1";
                        }
                        // Removes the ___N suffix added in OnLoginNotify to recover the raw token
                        // as openkey.
                        String openKey = UserInfo.getInstance().getSessionId().split("___")[0];
                        StringBuffer buffer = new StringBuffer();
                        // Sign input is the values joined by "#" in a fixed order, ending with the
                        // app key: order#flag#openid#openkey#paytoken#pf#pfkey#acctype#appkey. The
                        // query below carries the same values except the app key.
                        buffer.append(order).append("#").append(flag).append("#").
                                append(UserInfo.getInstance().getUin()).append("#").
                                append(openKey).append("#").
                                append(userKey).append("#").
                                append(pf).append("#").
                                append(pfKey).append("#").
                                append(acctype).append("#").
                                append(configure.getAppKey());
                        String sign = md5(buffer.toString());
                        DebugLog.d("TAG", "order  " + order + "flag  " + flag
                                + "openId  " + UserInfo.getInstance().getUin()
                                + "pf  " + pf);
                        // The path is built from platform() and the app id. Query values are
                        // appended as raw strings.
                        String url = hera() + "/pay/active_pay/" + platform() + "/" + configure.getAppId() + "?";
                        DebugLog.d(TAG, "pay resoult  url = " + url);
                        url += "order=" + order;
                        url += "&flag=" + flag;
                        url += "&openid=" + UserInfo.getInstance().getUin();
                        url += "&openkey=" + openKey;
                        url += "&paytoken=" + userKey;
                        url += "&pf=" + pf;
                        url += "&pfkey=" + pfKey;
                        url += "&acctype=" + acctype;
                        url += "&sign=" + sign;
                        PointerResponse<JSONObject> response = new PointerResponse<JSONObject>() {
                            @Override
                            public void success(JSONObject jsonObject) {
                                try {
                                    // errorCode 0 means the server accepted the payment. A
                                    // JSONException here is only printed and no PAY callback is
                                    // sent.
                                    int errorCode = jsonObject.getInt("errorCode");
                                    if (errorCode == 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback(Callback.PAY, 0, "支付成功");
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback(Callback.PAY, -1, "PM验证订单失败");
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void exception(Exception exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback(Callback.PAY, -1, "PMSDK服务端异常");
                                    }
                                });
                            }
                        };
                        // GET request with no body parameters, since everything travels in the
                        // URL.
                        jsonObjectRequest(url, "eldevik_method_get", null, response);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback(Callback.PAY, -1, "支付流程正确，支付状态失败");
                            }
                        });
                    }
                    break;
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback(Callback.PAY, -1, "支付失败");
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Null until init passes the duplicate-activity check. Lifecycle hooks reach it only after
     * initialized is set.
     */
    private UnipayPlugAPI unipayAPI;


    /**
     * Receives the dialog choice: 1 for the QQ row, 2 for the WeChat row.
     */
    interface LoginCB {
        void login(int flag);
    }

    /**
     * Builds the exit dialog on the UI thread from layout, id and style resources looked up by
     * name in the app package. "Exit" reports EXIT with 0 and "back" reports EXIT with -1. Both
     * dismiss the dialog, which cannot be cancelled in any other way.
     */
    @Override
    public void exit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog exitDialog;
                View view;
                Button exitgame;
                Button backgame;

                Resources res = currentActivity.getResources();
                int exitLayout = res.getIdentifier("com_xinyou_exitdialog", "layout", currentActivity.getPackageName());
                int exitId = res.getIdentifier("eldevik_exit_dialog_exitgame", "id", currentActivity.getPackageName());
                int backId = res.getIdentifier("eldevik_exit_dialog_backgame", "id", currentActivity.getPackageName());
                int theme = res.getIdentifier("eldevik_exit_dialog", "style", currentActivity.getPackageName());
                exitDialog = new Dialog(currentActivity, theme);
                view = View.inflate(currentActivity, exitLayout, null);
                exitgame = view.findViewById(exitId);
                backgame = view.findViewById(backId);
                exitgame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        callback(Callback.EXIT, 0, "退出游戏");
                        exitDialog.dismiss();
                    }
                });
                backgame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        callback(Callback.EXIT, -1, "返回游戏");
                        exitDialog.dismiss();
                    }

                });
                exitDialog.setContentView(view);
                exitDialog.setCancelable(false);
                exitDialog.setCanceledOnTouchOutside(false);
                exitDialog.show();
            }
        });
    }
}
