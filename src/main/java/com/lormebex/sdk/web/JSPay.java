/*
 * Bridges a WebView payment page to the SDK: the page reports its version, starts Google Play
 * billing through GooglePayHelper, asks whether Google Play is available, and closes the
 * PaymentActivity with a result for GumpSDK.purchaseCallback.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.payment.GooglePayHelper;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;

public class JSPay {

    private static final String TAG = "JSPay";

    private PaymentActivity context;

    /**
     * Set by the page through webVer and passed to each GooglePayHelper; it is null if payWithGP
     * runs first.
     */
    private String webVer;
    private WebView web;
    private String generateOrderUrlQuery;

    public JSPay(Context context, WebView webView, String generateOrderUrlQuery) {
        // The cast means the Context passed in must be a PaymentActivity, otherwise construction
        // throws ClassCastException.
        this.context = (PaymentActivity) context;
        this.generateOrderUrlQuery = generateOrderUrlQuery;
        this.web = webView;
    }

    @JavascriptInterface
    public void webVer(String v) {
        webVer = v;
    }

    @JavascriptInterface
    public void closeWin(String reason, String msg, String gumpMsg) {
        context.finish();
        if (GumpSDK.purchaseCallback != null) {
            // An empty or null reason reports a cancel; any other reason reports completion with a
            // null result.
            if (TextUtils.isEmpty(reason)) {
                GumpSDK.purchaseCallback.onPurchaseCanceled();
            } else {
                GumpSDK.purchaseCallback.onPurchaseCompleted(null);
            }
        }
    }

    @JavascriptInterface
    public void payWithGP(String publicKey, String skuId, String amount,
                          String productName) {
        if (this.context != null) {
            // Each call builds a new helper bound to this WebView and to the order query given at
            // construction.
            GooglePayHelper helper = new GooglePayHelper(this.context,
                    publicKey, amount, skuId, productName, generateOrderUrlQuery,
                    webVer);
            helper.setWebView(web);
            helper.setupBilling();
        }
    }

    /**
     * Currently Blue isn't supported
     */
    @JavascriptInterface
    public void payWithBlue(int pong, int ttype, String sign, String gumpMsg) {
        Logger.error(TAG, "Blue payment has been not supported!");
    }

    @JavascriptInterface
    public boolean hasGP() {
        return DeviceUtils.isGooglePlayAvailable();
    }
}
