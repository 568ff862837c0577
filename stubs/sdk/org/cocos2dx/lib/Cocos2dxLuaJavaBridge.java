package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x Lua bridge: the Lua side is not here, so each call is written to
 * android.util.Log under the tag {@link #TAG}, where runs and tests read what reached Lua.
 */
public class Cocos2dxLuaJavaBridge {

    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "function " + luaFunctionId + ": " + value);
        return 0;
    }
}
