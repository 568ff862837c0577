/*
 * Launches AppActivity once and checks that the SDK reports a successful init and, with no stored
 * login, shows a login dialog offering QQ and WeChat.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, alone in its class so that it runs in a new process as the game does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startInitialisesAndAsksForLoginWhenThereIsNoLocalLogin() {
        Robolectric.buildActivity(AppActivity.class).setup();

        // "INIT 0" is the start of what PointerBase.callback logs for a successful init.
        assertTrue(ShadowLog.getLogsForTag("PointerBase").stream().anyMatch(log -> log.msg.startsWith("INIT 0")));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        // Spaces are removed so that labels split by spaces still match.
        String choices = String.join("|", GameConsole.texts(login.getWindow().getDecorView())).replace(" ", "");
        assertTrue(choices, choices.contains("QQ登录") && choices.contains("微信登录"));
    }
}
