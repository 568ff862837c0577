package com.eldevik.android.e;

/**
 * The kinds of SDK result, each reported to its own PMNotifications.
 */
public enum Callback {
    /**
     * Results are logged under these names, as in "INIT 0".
     */
    INIT, LOGIN, LOGOUT, PAY, EXIT, SWITCH_ACCOUNT
}
