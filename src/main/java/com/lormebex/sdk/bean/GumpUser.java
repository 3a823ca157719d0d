/*
 * Carries the logged-in user that login code fills through setters and hands to
 * LoginStateListener.onLoginSuccess: account type, session key and uid.
 */
package com.lormebex.sdk.bean;

import com.lormebex.sdk.passport.GumpSessionKey;

/**
 * The user who logged in, as the game gets it.
 */
public class GumpUser
{
  private int accountType;
  private GumpSessionKey sessionKey;
  private String uid;

  public int getAccountType()
  {
    return accountType;
  }

  public void setAccountType(int accountType)
  {
    this.accountType = accountType;
  }

  public GumpSessionKey getSessionKey()
  {
    return sessionKey;
  }

  public void setSessionKey(GumpSessionKey sessionKey)
  {
    this.sessionKey = sessionKey;
  }

  public String getUid()
  {
    return uid;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  /**
   * The session key is left out, so printing a user does not print its session.
   */
  @Override
  public String toString()
  {
    return "GumpUser{accountType=" + accountType + ", uid=" + uid + "}";
  }
}
