package com.lormebex.sdk.ui.login;

/**
 * Google login, or a new Google token, through the server's web page.
 */
public class GoogleLoginDialog extends WebLoginDialog
{
  public GoogleLoginDialog()
  {
    super(8, "google");
  }
}
