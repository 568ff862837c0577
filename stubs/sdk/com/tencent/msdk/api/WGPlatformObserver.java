package com.tencent.msdk.api;

/**
 * Stand-in for Tencent MSDK's observer of sign-in results.
 */
public interface WGPlatformObserver {

    void OnLoginNotify(LoginRet loginRet);

    void OnWakeupNotify(WakeupRet wakeupRet);
}
