/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK talks to the WeChat
 * app, which can't run here; this is only the base type of the requests IWXAPI.sendReq takes.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
