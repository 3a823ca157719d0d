package com.lormebex.sdk.ui.login;

/**
 * Facebook login, or a new Facebook token, through the server's web page.
 */
public class FbTokenRefreshDialog extends WebLoginDialog
{
  public FbTokenRefreshDialog()
  {
    super(5, "facebook");
  }
}
