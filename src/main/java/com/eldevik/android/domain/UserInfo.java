package com.eldevik.android.domain;

/**
 * The one logged-in user: its uin (the platform's open id) and session id.
 */
public class UserInfo {

    /**
     * One instance for the process. Both fields are null until set, and nothing here clears them.
     */
    private static final UserInfo INSTANCE = new UserInfo();

    private String uin;
    private String sessionId;

    public static UserInfo getInstance() {
        return INSTANCE;
    }

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
