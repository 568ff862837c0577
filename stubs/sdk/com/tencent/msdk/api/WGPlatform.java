package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.msdk.consts.EPlatform;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for Tencent MSDK's sign-in: neither Tencent's servers nor the QQ and WeChat apps are
 * here, so a login succeeds at once with a generated open id, pf, pf_key and tokens, and is kept
 * as the local login record. Whether an app is installed is asked of the package manager.
 */
public class WGPlatform {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static Activity activity;
    private static WGPlatformObserver observer;
    private static LoginRet record;

    public static boolean IsDifferentActivity(Activity gameActivity) {
        return false;
    }

    public static void Initialized(Activity gameActivity, MsdkBaseInfo baseInfo) {
        activity = gameActivity;
    }

    public static void WGSetPermission(int permissions) {
    }

    public static void WGSetObserver(WGPlatformObserver platformObserver) {
        observer = platformObserver;
    }

    public static void handleCallback(Intent intent) {
    }

    public static boolean WGIsPlatformInstalled(EPlatform platform) {
        String app = platform == EPlatform.ePlatform_Weixin ? "com.tencent.mm" : "com.tencent.mobileqq";
        try {
            activity.getPackageManager().getPackageInfo(app, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void WGLogin(EPlatform platform) {
        LoginRet ret = new LoginRet();
        ret.platform = platform.val();
        ret.open_id = newId();
        ret.pf_key = newId();
        long now = System.currentTimeMillis();
        if (platform == EPlatform.ePlatform_Weixin) {
            ret.pf = "wechat_wx-2001-android";
            ret.token.add(new TokenRet(3, newId(), now + 2 * DAY));
            ret.token.add(new TokenRet(5, newId(), now + 30 * DAY));
        } else {
            ret.pf = "desktop_m_qq-2002-android";
            ret.token.add(new TokenRet(1, newId(), now + 90 * DAY));
            ret.token.add(new TokenRet(2, newId(), now + 6 * DAY));
        }
        record = ret;
        // Unlike MSDK, whose login result arrives later through the observer, this calls
        // OnLoginNotify on the caller's thread before WGLogin returns.
        WGLoginWithLocalInfo();
    }

    /** Reports the local login record to the observer, or flag -2 when there is none. */
    public static void WGLoginWithLocalInfo() {
        LoginRet ret = new LoginRet();
        WGGetLoginRecord(ret);
        observer.OnLoginNotify(ret);
    }

    public static void WGGetLoginRecord(LoginRet ret) {
        if (record == null) {
            ret.flag = -2;
            ret.desc = "没有本地登录记录";
            return;
        }
        ret.flag = 0;
        ret.platform = record.platform;
        ret.open_id = record.open_id;
        ret.pf = record.pf;
        ret.pf_key = record.pf_key;
        ret.token = new ArrayList<>(record.token);
    }

    public static void WGLogout() {
        record = null;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onStop() {
    }

    public static void onRestart() {
    }

    public static void onDestory(Activity gameActivity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
