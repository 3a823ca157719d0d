package com.lormebex.sdk.ui.login;

import com.lormebex.sdk.GumpPreference;

/**
 * Facebook login, or a new Facebook token, through the server's web page.
 */
public class FbTokenRefreshDialog extends WebLoginDialog
{
  public FbTokenRefreshDialog()
  {
    super(GumpPreference.ACCOUNT_TYPE_FB, "facebook");
  }
}
