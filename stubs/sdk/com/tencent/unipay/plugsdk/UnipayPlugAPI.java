package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;

/**
 * Stand-in for Tencent Unipay: no payment service is here. A save answers through the callback:
 * -2 while the service is not bound, else unpaid (result 2), and paid only after a test's own
 * call to {@link #setPaid(boolean)}.
 */
public class UnipayPlugAPI {

    private static boolean paid;

    private String env;
    private String offerId;
    private boolean logEnable;
    private IUnipayServiceCallBack callBack;
    private boolean bound;

    public UnipayPlugAPI(Context context) {
    }

    /** For tests only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setCallBack(IUnipayServiceCallBack callBack) {
        this.callBack = callBack;
    }

    public void bindUnipayService() {
        bound = true;
    }

    public void unbindUnipayService() {
        bound = false;
    }

    public void SaveGameCoinsWithNum(String userId, String userKey, String sessionId, String sessionType,
                                     String zoneId, String pf, String pfKey, String acctType, String saveValue,
                                     boolean isCanChange, byte[] resData) throws RemoteException {
        if (!bound) {
            callBack.UnipayCallBack(-2, 0, -1, 0, 0, "支付服务未绑定", "");
        } else if (paid) {
            callBack.UnipayCallBack(0, 0, 0, 0, Integer.parseInt(saveValue), "", "");
        } else {
            callBack.UnipayCallBack(2, 0, -1, 0, 0, "未支付", "");
        }
    }
}
