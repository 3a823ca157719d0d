/*
 * The game's listener for login events; login code calls onLoginSuccess with the filled GumpUser.
 */
package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.GumpUser;

public interface LoginStateListener
{
  void onLoginSuccess(GumpUser user);

  void onLogout();

  void onLoginCanceled();

  void onPermissionDenied();
}
