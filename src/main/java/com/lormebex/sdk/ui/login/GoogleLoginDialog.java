package com.lormebex.sdk.ui.login;

import com.lormebex.sdk.GumpPreference;

/**
 * Google login, or a new Google token, through the server's web page.
 */
public class GoogleLoginDialog extends WebLoginDialog
{
  public GoogleLoginDialog()
  {
    super(GumpPreference.ACCOUNT_TYPE_GOOGLE, "google");
  }
}
