package com.tencent.msdk.consts;

import com.tencent.msdk.WeGame;

/**
 * Stand-in for Tencent MSDK's sign-in platforms; val() equals WeGame's platform id.
 */
public enum EPlatform {
    ePlatform_None(0), ePlatform_Weixin(WeGame.WXPLATID), ePlatform_QQ(WeGame.QQPLATID);

    private final int value;

    EPlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
