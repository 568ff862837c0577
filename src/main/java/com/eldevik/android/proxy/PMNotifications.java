package com.eldevik.android.proxy;

/**
 * The game's callback for one kind of SDK result; errorCode 0 is success.
 */
public interface PMNotifications {

    /**
     * PointerBase changes its login state only on 0, before calling this.
     */
    void callback(int errorCode, String description);
}
