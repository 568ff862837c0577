package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's activity: there is no GL view or GL thread here, so work
 * meant for the GL thread is queued on the main looper.
 */
public class Cocos2dxActivity extends Activity {

    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
