/*
 * Plain holder for the user name, uid and session key of a login answer.
 */
package com.lormebex.sdk.bean;

public class LoginResponse
{
  public String username;
  public String uid;
  public String sessionKey;
}
