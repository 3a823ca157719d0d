package com.lormebex.sdk.callback;

public interface InitializeCallback
{
  /**
   * @param code GumpSDK.CODE.OK, or GumpSDK.CODE.ERR_FETCH_INIT_PARAMS
   */
  void initComplete(int code);
}
