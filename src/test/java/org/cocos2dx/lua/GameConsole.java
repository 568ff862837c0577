package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevik.android.proxy.EldeVik;
import com.eldevik.hera.OrderServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.luajava.LuaToJava;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches AppActivity under Robolectric with the order server stand-in up, and plays
 * the game's Lua side from standard input. A line is a LuaToJava call, such as "XYLogin" or
 * "XYBuy 1001 6 gems gems gem_60 1", or "click WORD" on the dialog on screen. What the app logs,
 * what reaches Lua, its toasts and its dialogs are printed. Also the helpers that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {

    /** The app key that LuaToJava gives the SDK, which the order server checks with. */
    static final String APP_KEY = "YOUR_APP_KEY";

    /** The Lua handlers that the game registers; handler i is Lua function i + 1. */
    static final String[] HANDLERS = {"k_EldeVik_cp_login_notification", "k_EldeVik_cp_logout_notification",
            "k_EldeVik_cp_switchaccount_notification", "k_EldeVik_cp_buy_result_notification"};

    /**
     * Runs play as a JUnit test, so Robolectric's runner sets up Android.
     */
    public static void main(String[] args) {
        JUnitCore.main(GameConsole.class.getName());
    }

    @Test
    public void play() throws Exception {
        // Prints every log line as it is written.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        // It listens on the port in the settings' hera, so the SDK's requests reach it.
        OrderServer server = startOrderServer(APP_KEY);
        registerLuaHandlers();
        System.out.println("Lua functions: 1 login, 2 logout, 3 switch account, 4 buy result");
        Toast shown = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // line starts as "", so the first pass prints the start state before reading; the loop
        // ends at end of input.
        for (String line = ""; line != null; line = in.readLine()) {
            // A blank line gives [""], which only prints the state again.
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("click")) {
                    // "click" with no word throws ArrayIndexOutOfBoundsException, which is printed
                    // as "!!", and play goes on.
                    click(words[1]);
                } else if (!words[0].isEmpty()) {
                    call(words);
                }
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
            // done is always false, so this takes the full 500 ms, giving request threads time to
            // answer.
            settle(500, () -> false);
            // A toast is printed once, when a new one appears.
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("[dialog] " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            }
        }
        server.stop();
    }

    /** Calls the LuaToJava method named by words[0] with the other words as its arguments, and prints what it answers. */
    private static void call(String[] words) throws Exception {
        // Takes the first public method with this name and argument count, so overloads with the
        // same count can't be told apart.
        for (Method method : LuaToJava.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Only int and String parameters; "6.5" for an int throws
                    // NumberFormatException.
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                try {
                    Object result = method.invoke(null, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("=> " + result);
                    }
                    return;
                } catch (InvocationTargetException e) {
                    // Unwraps so the method's own exception is printed, not the reflection
                    // wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
    }

    /**
     * Starts AppActivity for a test, with Lua's handlers registered and nobody logged in. The SDK
     * keeps its login dialog for the process, but Robolectric's window manager is new for each test,
     * so the dialog goes too, as in a new process.
     */
    static ActivityController<AppActivity> startForTest() throws ReflectiveOperationException {
        // The name must match EldeVik's field.
        Field loginDialog = EldeVik.class.getDeclaredField("loginDialog");
        loginDialog.setAccessible(true);
        loginDialog.set(EldeVik.defaultPlatform(), null);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        registerLuaHandlers();
        // So that no login carries over from an earlier test in the same process.
        LuaToJava.XYLogout();
        idle();
        // Cleared so the logout's "function 2" is not in lua().
        ShadowLog.clear();
        return app;
    }

    /** Logs in as a player does: XYLogin, then the choice on the login dialog. */
    static void loginWith(String choice) {
        LuaToJava.XYLogin();
        click(choice);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static OrderServer startOrderServer(String appKey) throws IOException {
        // getPort gives -1 if hera has no port.
        return OrderServer.start(appKey, URI.create(EldeVik.defaultPlatform().hera()).getPort());
    }

    static void registerLuaHandlers() {
        for (int i = 0; i < HANDLERS.length; i++) {
            // Handler i gets id i + 1, from login 1 to buy result 4.
            LuaToJava.registerScriptHandler(HANDLERS[i], i + 1);
        }
    }

    /** What reached Lua, as "function ID: VALUE". */
    static List<String> lua() {
        List<String> calls = new ArrayList<>();
        // Every message logged under the bridge's tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Runs the main looper until done, or for at most maxMillis while other threads work. */
    static void settle(long maxMillis, BooleanSupplier done) throws InterruptedException {
        // With 500 ms, the end is 500,000,000 ns later.
        long end = System.nanoTime() + maxMillis * 1_000_000;
        // do-while, so it idles at least once even when done is already true; the last idle runs
        // what arrived during the final sleep.
        do {
            idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.nanoTime() < end);
        idle();
    }

    /** Clicks the text on the latest dialog that holds word, spaces aside, or the view around it that takes clicks. */
    static void click(String word) {
        for (TextView text : textViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            // The first match in tree order wins, so "QQ" picks the first text that holds QQ.
            if (text.getText().toString().replace(" ", "").contains(word)) {
                View view = text;
                // Climbs from the text to the nearest ancestor that takes clicks.
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no " + word + " on the dialog");
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView text : textViews(root, new ArrayList<>())) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // Only non-empty texts, depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
