/*
 * Binds the game's activity to the default SDK platform. At creation the settings are loaded and
 * the Lua bridge is set up, and each later lifecycle callback is passed on to the platform's
 * matching hook.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.eldevik.android.proxy.EldeVik;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.luajava.LuaToJava;

/**
 * The game's launcher activity: loads the SDK's settings, starts it for Lua and hands it each
 * lifecycle event.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are loaded before LuaToJava.init, so whatever it starts can already read them.
        EldeVik.defaultPlatform().loadPlugin(this);
        LuaToJava.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EldeVik.defaultPlatform().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EldeVik.defaultPlatform().resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EldeVik.defaultPlatform().start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EldeVik.defaultPlatform().stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        EldeVik.defaultPlatform().restart();
    }

    @Override
    protected void onDestroy() {
        // The platform is told before super.onDestroy, while the activity is still whole, unlike
        // the other hooks, which follow the framework call.
        EldeVik.defaultPlatform().destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EldeVik.defaultPlatform().newIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EldeVik.defaultPlatform().activityResult(requestCode, resultCode, data);
    }
}
