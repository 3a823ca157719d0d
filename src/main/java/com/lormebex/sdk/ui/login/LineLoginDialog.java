package com.lormebex.sdk.ui.login;

import com.lormebex.sdk.GumpPreference;

/**
 * LINE login, or a new LINE token, through the server's web page.
 */
public class LineLoginDialog extends WebLoginDialog
{
  public LineLoginDialog()
  {
    super(GumpPreference.ACCOUNT_TYPE_LINE, "line");
  }
}
