/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK asks the WeChat app to
 * authorize the game, which can't run here; this stand-in's IWXAPI answers the request itself.
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
