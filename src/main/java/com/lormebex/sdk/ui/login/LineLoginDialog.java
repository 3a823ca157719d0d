package com.lormebex.sdk.ui.login;

/**
 * LINE login, or a new LINE token, through the server's web page.
 */
public class LineLoginDialog extends WebLoginDialog
{
  public LineLoginDialog()
  {
    super(10, "line");
  }
}
