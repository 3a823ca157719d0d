/*
 * Holds the settings the game makes: a public landscape flag and five login-provider switches,
 * each off until its setter turns it on and read back through the matching getter.
 */
package com.lormebex.sdk;

/**
 * Settings that the game makes through GumpSDK.getSettings(): orientation and the login providers
 * it turns on.
 */
public class SDKSettings
{
  /**
   * Unlike the provider switches, this is a plain public field with no accessor, read and written
   * directly.
   */
  public boolean isScreenLandscape = false;

  private boolean fbEnable = false;
  private boolean vkEnable = false;
  private boolean googleEnable = false;
  private boolean wechatEnable = false;
  private boolean lineEnable = false;

  public boolean isFbEnable()
  {
    return fbEnable;
  }

  public void setFbEnable(boolean fbEnable)
  {
    this.fbEnable = fbEnable;
  }

  public boolean isVkEnable()
  {
    return vkEnable;
  }

  public void setVkEnable(boolean vkEnable)
  {
    this.vkEnable = vkEnable;
  }

  public boolean isGoogleEnable()
  {
    return googleEnable;
  }

  public void setGoogleEnable(boolean googleEnable)
  {
    this.googleEnable = googleEnable;
  }

  public boolean isWechatEnable()
  {
    return wechatEnable;
  }

  public void setWechatEnable(boolean wechatEnable)
  {
    this.wechatEnable = wechatEnable;
  }

  public boolean isLineEnable()
  {
    return lineEnable;
  }

  public void setLineEnable(boolean lineEnable)
  {
    this.lineEnable = lineEnable;
  }
}
