/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK's answers come from the
 * WeChat app, which can't run here; this stand-in's IWXAPI.sendReq calls onResp itself.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
