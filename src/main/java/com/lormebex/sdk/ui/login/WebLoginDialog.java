/*
 * Shows one provider's server login page in a full-screen WebView. The subclass chooses the
 * provider through the constructor. The page talks to the app through a JSPassport bound under the
 * name "sdk" and created with this dialog's login type.
 */
package com.lormebex.sdk.ui.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.web.JSPassport;

/**
 * A provider's login page of the server in a WebView; the page's closeWin, through JSPassport,
 * stores the login and finishes the container.
 */
public abstract class WebLoginDialog extends DialogFragment
{
  /**
   * loginType is passed to JSPassport; provider becomes the URL path segment.
   */
  private final int loginType;
  private final String provider;

  protected WebLoginDialog(int loginType, String provider)
  {
    this.loginType = loginType;
    this.provider = provider;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    WebView webView = new WebView(getActivity());
    // JavaScript must be on, or the page cannot call the "sdk" bridge.
    webView.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
    // browser app.
    webView.setWebViewClient(new WebViewClient());
    webView.addJavascriptInterface(new JSPassport(getActivity(), loginType), "sdk");
    // Example: with provider "google", the page loaded is baseUrl +
    // "/v1/web/google/login.html?appId=<appId>&deviceId=<install id>".
    webView.loadUrl(ApiConstants.getBaseUrl() + "/v1/web/" + provider + "/login.html?appId=" + GumpSDK.appId
        + "&deviceId=" + DeviceUtils.getDeviceId());
    return webView;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The dialog window exists by onStart; setting MATCH_PARENT on both sides makes it cover the
    // screen.
    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
}
