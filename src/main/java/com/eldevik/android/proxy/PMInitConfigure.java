package com.eldevik.android.proxy;

/**
 * What the game gives the SDK at init: its app id and app key.
 */
public class PMInitConfigure {

    /**
     * appId is 0 and appKey null until set; vloginURL puts appId in its path.
     */
    private int appId;
    private String appKey;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
