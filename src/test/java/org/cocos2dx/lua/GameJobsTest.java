/*
 * Drives each game job from a fresh AppActivity through LuaToJava and checks what reaches Lua, the
 * login state, dialogs, toasts and SDK fields. The jobs are login by QQ or WeChat, logout, account
 * switch, exit, role data, device and settings queries, the clipboard, login again after a long
 * pause, and restart with a stored login. startForTest registers the Lua handlers, so login
 * reports arrive as function 1 and logouts as function 2.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.GameConsole.click;
import static org.cocos2dx.lua.GameConsole.idle;
import static org.cocos2dx.lua.GameConsole.loginWith;
import static org.cocos2dx.lua.GameConsole.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.eldevik.android.proxy.EldeVik;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.tmgp.ygjh.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lua.luajava.LuaToJava;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The game's jobs after the start, each from AppActivity with Lua played through LuaToJava; each starts with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    private ActivityController<AppActivity> app;

    @Before
    public void startWithNobodyLoggedIn() throws Exception {
        // startForTest also logs out and clears the log, so lua() in each test lists only that
        // test's calls.
        app = GameConsole.startForTest();
    }

    private static boolean dialogShowing() {
        // Assumes some dialog has been shown in this test.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void loginWithQQReachesLuaAndAnswersTheNewLogin() {
        loginWith("QQ");

        assertEquals(List.of("function 1: yes"), lua());
        assertEquals("yes", LuaToJava.islogin());
        LoginRet record = new LoginRet();
        WGPlatform.WGGetLoginRecord(record);
        assertEquals(record.open_id, LuaToJava.userID());
        // The QQ session id is the first token of the login record with "___0" appended.
        assertEquals(record.token.get(0).value + "___0", LuaToJava.sessionId());

        // A second XYLogin while logged in reports the login again at once, without a dialog.
        LuaToJava.XYLogin();
        idle();
        assertFalse(dialogShowing());
        assertEquals(List.of("function 1: yes", "function 1: yes"), lua());
    }

    @Test
    public void loginWithWeChatNeedsWeChatInstalled() {
        loginWith("微信");
        // Without the WeChat package nothing reaches Lua and the user stays logged out; only the
        // toast explains why.
        assertEquals("您当前没有安装最新版本微信，请先下载并安装，登录更快更安全", ShadowToast.getTextOfLatestToast());
        assertEquals("no", LuaToJava.islogin());
        assertEquals(List.of(), lua());

    }

    @Test
    public void loginWithWeChatInstalledKeepsWeChatsToken() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm is what lets the WeChat choice go ahead.
        shadowOf(app.get().getPackageManager()).installPackage(weChat);
        loginWith("微信");

        assertEquals(List.of("function 1: yes"), lua());
        LoginRet record = new LoginRet();
        WGPlatform.WGGetLoginRecord(record);
        // WeChat's session id ends in "___2", where QQ's ends in "___0".
        assertEquals(record.token.get(0).value + "___2", LuaToJava.sessionId());
    }

    @Test
    public void logoutReachesLua() {
        loginWith("QQ");
        LuaToJava.XYLogout();
        idle();

        assertEquals(List.of("function 1: yes", "function 2: yes"), lua());
        assertEquals("no", LuaToJava.islogin());
    }

    @Test
    public void switchAccountLogsOutAndAsksForLoginAgain() {
        loginWith("QQ");
        LuaToJava.XYSwitchAccount();
        idle();

        // Switching reports a logout to function 2, leaves the player logged out and reopens the
        // login dialog.
        assertTrue(lua().contains("function 2: yes"));
        assertEquals("no", LuaToJava.islogin());
        assertTrue(dialogShowing());
        click("QQ");
        idle();
        assertEquals("yes", LuaToJava.islogin());
    }

    @Test
    public void exitDialogGoesBackOrEndsTheGame() {
        LuaToJava.XYExit();
        idle();
        assertEquals(List.of("退出游戏", "返回游戏"), GameConsole.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        click("返回游戏");
        assertFalse(dialogShowing());
        assertFalse(app.get().isFinishing());

        LuaToJava.XYExit();
        idle();
        // System.exit would end the test JVM, so this manager turns the exit into a
        // SecurityException while checkPermission allows everything else. The finally removes it
        // even if the assertion fails.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> click("退出游戏"));
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is finishing even though the exit itself was stopped.
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void roleDataReachesTheSdk() throws Exception {
        LuaToJava.extendData("1001", "role", "12", "3", "zone 3");
        idle();

        // userData is private, so it is read by reflection; the five extendData arguments map in
        // order onto these keys.
        Field userData = EldeVik.class.getDeclaredField("userData");
        userData.setAccessible(true);
        assertEquals(Map.of("roleId", "1001", "roleName", "role", "roleLevel", "12", "zoneId", "3", "zoneName", "zone 3"),
                userData.get(EldeVik.defaultPlatform()));
    }

    @Test
    public void queriesAnswerSettingsAndDevice() {
        assertEquals("msdk", LuaToJava.getPlatForm());
        assertEquals("1.0.0", LuaToJava.version());
        assertEquals("测试", LuaToJava.NickName());
        assertEquals(1, LuaToJava.getAppVersionCode());
        assertEquals(Build.MODEL, LuaToJava.getDeviceModel());
        assertEquals("35", LuaToJava.getSystemVersion());
        WifiManager wifi = (WifiManager) app.get().getSystemService(Context.WIFI_SERVICE);
        assertEquals(wifi.getConnectionInfo().getMacAddress(), LuaToJava.getMac());
        assertEquals("yes", LuaToJava.getMusicFlag());
        for (int i = 0; i < 50; i++) {
            // getRandomInt(n) is expected to return a value from 1 to n, and 1 for n = 0.
            int r = LuaToJava.getRandomInt(3);
            assertTrue(r >= 1 && r <= 3);
        }
        assertEquals(1, LuaToJava.getRandomInt(0));
    }

    @Test
    public void clipboardTextReachesLua() {
        ClipboardManager clipboard = (ClipboardManager) app.get().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "ABC123"));
        // The argument is the Lua function id that receives the text; an empty clipboard gives an
        // empty string.
        LuaToJava.getPasteBoard(9);
        idle();
        clipboard.clearPrimaryClip();
        LuaToJava.getPasteBoard(9);
        idle();

        assertEquals(List.of("function 9: ABC123", "function 9: "), lua());
    }

    @Test
    @Config(instrumentedPackages = "com.eldevik.android.proxy") // so that EldeVik reads Robolectric's clock
    public void resumeLongAfterPauseLogsInAgain() {
        loginWith("QQ");
        app.pause();
        // A 29-minute pause adds no login report, while 31 minutes brings a second one, so the
        // limit lies between them.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        app.resume();
        idle();
        assertEquals(List.of("function 1: yes"), lua());

        app.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        app.resume();
        idle();
        assertEquals(List.of("function 1: yes", "function 1: yes"), lua());
    }

    @Test
    public void restartWithTheLocalLoginReportsItOnce() {
        loginWith("QQ");
        // A second activity in the same process, with the login stored, adds exactly one more
        // login report.
        Robolectric.buildActivity(AppActivity.class).setup();
        idle();

        assertEquals(List.of("function 1: yes", "function 1: yes"), lua());
    }

    @Test
    public void weChatEntryFinishes() {
        // The WeChat entry activity is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
