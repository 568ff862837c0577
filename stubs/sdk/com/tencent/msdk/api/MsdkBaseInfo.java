package com.tencent.msdk.api;

/**
 * Stand-in for Tencent MSDK's app settings.
 */
public class MsdkBaseInfo {

    public String qqAppId;
    public String qqAppKey;
    public String wxAppId;
    public String wxAppKey;
    public String offerId;
}
