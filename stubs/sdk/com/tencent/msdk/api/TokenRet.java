package com.tencent.msdk.api;

/**
 * Stand-in for a Tencent MSDK token: QQ types 1 (access) and 2 (pay), WeChat 3 (access) and 5 (refresh).
 */
public class TokenRet {

    public int type;
    public String value;
    /** When it expires, in milliseconds. */
    public long expiration;

    public TokenRet(int type, String value, long expiration) {
        this.type = type;
        this.value = value;
        this.expiration = expiration;
    }
}
