/*
 * Empty subclass whose every behavior comes from BaseWXEntryActivity.
 */
package com.tencent.tmgp.ygjh.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
