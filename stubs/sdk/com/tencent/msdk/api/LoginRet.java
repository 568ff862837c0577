package com.tencent.msdk.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Tencent MSDK's login record; flag 0 is a login, -2 no local login.
 */
public class LoginRet {

    public int flag;
    public String desc = "";
    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;
    public List<TokenRet> token = new ArrayList<>();
}
