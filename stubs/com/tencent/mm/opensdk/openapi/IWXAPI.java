/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK hands requests to the
 * WeChat app, which can't run here. Unlike the real IWXAPI, sendReq takes the handler that gets
 * the answer: the real one answers through the game's WXEntryActivity (handleIntent), and this
 * SDK has no such activity.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /**
     * Returns false when the request can't be sent (WeChat not installed, unsupported request);
     * otherwise the answer comes later on the main thread through handler.onResp.
     */
    boolean sendReq(BaseReq req, IWXAPIEventHandler handler);
}
