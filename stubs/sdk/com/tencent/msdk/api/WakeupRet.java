package com.tencent.msdk.api;

/**
 * Stand-in for Tencent MSDK's wake-up result; nothing wakes the game here.
 */
public class WakeupRet {
}
