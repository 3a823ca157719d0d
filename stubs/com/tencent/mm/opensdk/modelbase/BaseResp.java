/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK's answers come from
 * the WeChat app, which can't run here; this stand-in's IWXAPI fills them in.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
}
