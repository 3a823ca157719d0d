/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK hands requests to the
 * WeChat app, which can't run here. This IWXAPI checks that WeChat is installed and then plays
 * WeChat's answer to an authorization request itself: WeChat refuses an app id it doesn't know
 * (none was registered, or it is empty), and otherwise grants a fresh one-time code.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.security.SecureRandom;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    /**
     * appId and checkSignature are accepted and ignored: WeChat knows an app only once
     * registerApp has named it, and there is no WeChat app whose signature check could run.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context);
    }

    private static final class StandInWXAPI implements IWXAPI {
        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final SecureRandom RANDOM = new SecureRandom();

        private final Context context;
        private String registeredAppId;

        StandInWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return !TextUtils.isEmpty(appId) && isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req, final IWXAPIEventHandler handler) {
            if (!(req instanceof SendAuth.Req) || handler == null || !isWXAppInstalled()) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            final SendAuth.Resp resp = new SendAuth.Resp();
            resp.state = auth.state;
            if (TextUtils.isEmpty(registeredAppId)) {
                resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
                resp.errStr = "App not registered with WeChat";
            } else {
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                resp.code = newCode();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResp(resp);
                }
            });
            return true;
        }

        private static String newCode() {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            StringBuilder code = new StringBuilder();
            for (byte b : bytes) {
                code.append(String.format("%02x", b & 0xff));
            }
            return code.toString();
        }
    }
}
