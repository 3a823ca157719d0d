/*
 * Shows the payment screen for the order bundle passed as the "params" extra. A GooglePayHelper is
 * built from that bundle and the "gp_public_key" string in either case. With "inflateView" set, a
 * PaymentWebFragment is added with the page URL and the helper's request params; otherwise the
 * helper runs the Google Play billing flow and reports to GumpSDK.purchaseCallback.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.payment.GooglePayHelper;
import com.lormebex.sdk.payment.web.PaymentWebFragment;
import com.lormebex.sdk.util.ResourceUtils;

import java.net.URLEncoder;

/**
 * Payment screen. With the extra "inflateView" it shows the payment page of the server; without
 * it goes straight to the Google Play purchase. The Google Play public key is the game's string
 * resource "gp_public_key".
 */
public class PaymentActivity extends FragmentActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle params = getIntent().getBundleExtra(ApiConstants.ApiKeys.params);
    GooglePayHelper helper = new GooglePayHelper(this, ResourceUtils.getString(this, "gp_public_key"), params);
    if (getIntent().getBooleanExtra("inflateView", false))
    {
      // On re-creation the fragment manager restores the fragment, so it is added only on the
      // first creation.
      if (savedInstanceState == null)
      {
        Bundle args = new Bundle();
        // The URL is the base URL, "/v2/p/pay.do?", the helper's request params, the amount as a
        // float such as 0.99, and the URL-encoded product name; for example, "100 gems" becomes
        // "100+gems".
        args.putString(ApiConstants.ApiKeys.URL, ApiConstants.getBaseUrl() + "/v2/p/pay.do?" + helper.getRequestParams()
            + params.getFloat(ApiConstants.ApiKeys.amount) + "&" + ApiConstants.ApiKeys.productName + "="
            + URLEncoder.encode(params.getString(ApiConstants.ApiKeys.productName)));
        args.putString(ApiConstants.ApiKeys.JS_PAY_DATA, helper.getRequestParams());
        PaymentWebFragment fragment = new PaymentWebFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
      }
    }
    else
    {
      helper.setPurchaseCallback(GumpSDK.purchaseCallback);
      helper.setupBilling();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Billing results go to the static billing helper first; the activity's default handling runs
    // only when there is no helper or it does not handle the request code.
    if (GooglePayHelper.billingHelper == null
        || !GooglePayHelper.billingHelper.handleActivityResult(requestCode, resultCode, data))
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
