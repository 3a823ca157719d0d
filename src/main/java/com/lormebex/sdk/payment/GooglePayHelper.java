/*
 * Runs one Google Play in-app purchase for the SDK's payment flow. A constructor fixes the product
 * and the server request parameters; setupBilling then starts an IabHelper, registers for
 * purchase-update broadcasts and queries the inventory. Purchases already owned are consumed
 * first, after which generateOrder asks the server for an order id, launchPurchase opens the Play
 * purchase flow with it, and a successful purchase is sent for verification and consumed.
 * billingHelper and broadcastReceiver are static, so each setupBilling call replaces the helper
 * used by every instance. Failure and cancellation go to the PurchaseCallback and close the
 * activity when no WebView is set.
 */
package com.lormebex.sdk.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.PayChannel;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.network.ApiManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * Implementing the broadcast listener lets a purchase-update broadcast restart the inventory query
 * through receivedBroadcast.
 */
public class GooglePayHelper implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG="Gump payment in GooglePayHelper";
    private Activity activity;
    private String skuId;//计费点
    private String amount;//单价
    private String productName;
    /**
     * A query string without a leading '?' that ends with the amount key and '='; generateOrder
     * appends the amount value directly after it.
     */
    private String requestParams;
    private WebView webView;
    private String webVer;
    /**
     * Filled from the order response; used as the purchase flow's extra data and in the result
     * page URL.
     */
    private String orderId;
    private ProgressDialog progressDialog;
    private PurchaseCallback purchaseCallback;
    // (arbitrary) request code for the purchase flow
    static final int PURCHASE_REQUEST_CODE = 10001;
    private String publicKey="";

    /**
     * requestParams is used as given, so it must end with the amount key and '=' for generateOrder
     * to build a valid amount pair.
     */
    public GooglePayHelper(Activity activity,String publicKey,String amount,String skuId,String productName,String requestParams,String webVer) {
        this.activity = activity;
        this.skuId=skuId;
        this.amount=amount;
        this.productName=productName;
        this.requestParams=requestParams;
        this.webVer=webVer;
        this.publicKey = publicKey;
        // Only whether each value is empty is logged, not the value itself.
        Logger.debug(TAG,"Google Play public key is "+(TextUtils.isEmpty(this.publicKey)?"empty":"got"));
        Logger.debug(TAG,"Google Play skuId is "+(TextUtils.isEmpty(skuId)?"empty":"got"));
    }

    /**
     * Throws RuntimeException when params is null; webVer is fixed to "4" for orders made this
     * way.
     */
    public GooglePayHelper(Activity activity, String publicKey, Bundle params){
        if(params==null){
            throw new RuntimeException("payInfo is Null");
        }
        this.activity = activity;
        buildRequestParams(params);
        this.publicKey = publicKey;
        this.webVer="4";
    }

    public void buildRequestParams(Bundle params){
        String appId=GumpSDK.appId;
        String appKey=GumpSDK.appKey;
        String userId=GumpSDK.productId;
        String cpOrderId=params.getString(ApiConstants.ApiKeys.cpOrderId);
        skuId=params.getString(ApiConstants.ApiKeys.skuId);
        String notifyUrl=params.getString(ApiConstants.ApiKeys.notifyUrl);
        String productName=params.getString(ApiConstants.ApiKeys.productName);
        // Bundle.getFloat returns 0.0 when the key is absent; String.valueOf then gives e.g. 6f as
        // "6.0" and 0.99f as "0.99".
        float price=params.getFloat(ApiConstants.ApiKeys.amount);
        String channelId=GumpSDK.channelId;

        String cpOrderIdKey="&"+ ApiConstants.ApiKeys.cpOrderId+"=";
        String skuIdKey="&"+ApiConstants.ApiKeys.skuId+"=";
        // skuId and notifyUrl go through URLEncoder, which throws NullPointerException on null, so
        // both keys must be present in params.
        String encodedSkuId=URLEncoder.encode(skuId);
        String notifyUrlKey="&"+ApiConstants.ApiKeys.notifyUrl+"=";
        String encodedNotifyUrl=URLEncoder.encode(notifyUrl);
        String operator= DeviceUtils.getOperator();
        amount=String.valueOf(price);
        String amountKey="&"+ApiConstants.ApiKeys.amount+"=";
        this.productName=productName;
        // The string ends with the amount key and '=' but no value; the price is kept separately
        // in amount and joined in generateOrder.
        requestParams="appId="+appId+
                "&appKey="+appKey+
                "&userId="+userId+
                "&channelId="+channelId+
                cpOrderIdKey+cpOrderId+
                skuIdKey+encodedSkuId+
                notifyUrlKey+encodedNotifyUrl+
                "&sdk_ver="+GumpSDK.VERSION+
                "&operator=" +operator+
                amountKey;
    }

    public String getRequestParams() {
        return requestParams;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setPurchaseCallback(PurchaseCallback callback) {
        this.purchaseCallback = callback;
    }

    /**
     * The dialog shown here stays up until the inventory step dismisses it or onPurchaseFailed
     * does.
     */
    public void setupBilling() {
        progressDialog=new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Overwrites the static helper, so any earlier instance's listeners now see this helper.
        billingHelper = new IabHelper(activity,publicKey);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.info(TAG,"Setup finished.");

                // A null static helper is handled the same as a failed setup.
                if (!result.isSuccess() || billingHelper == null) {
                    Logger.warn(TAG,"Problem setting up in-app billing: " + result);
                    onPurchaseFailed();
                    return;
                }

                // Registered only after a successful setup; each broadcast reruns the inventory
                // query with the same listener, which again consumes leftovers and calls
                // generateOrder.
                broadcastReceiver = new IabBroadcastReceiver(GooglePayHelper.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(broadcastReceiver, broadcastFilter);

                Logger.info(TAG,"Setup successful. Querying inventory.");
                try{
                    billingHelper.queryInventoryAsync(queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Logger.error(TAG,"Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    public static IabHelper billingHelper;
    public static IabBroadcastReceiver broadcastReceiver;
    /**
     * Gates order creation: a new order is requested only after the inventory holds no owned
     * purchases or those purchases have been consumed.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            Logger.info(TAG,"Query inventory finished.");

            if (result.isFailure() || billingHelper == null) {
                onPurchaseFailed();
                return;
            }

            Logger.info(TAG,"Query inventory was successful.");

            // Consume every owned purchase before starting a new order
            List<Purchase> items=inv.getAllPurchases();

            if (items!=null&&!items.isEmpty()) {
                Logger.debug(TAG,"We have something. Consuming it.");
                try {
                    billingHelper.consumeAsync(items, multiConsumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Logger.debug(TAG,"Error consuming products. Another" +
                            " async operation in progress.");
                }
                // Returning here leaves generateOrder to multiConsumeListener, so the order is
                // requested once, after consumption.
                return;
            }
            progressDialog.dismiss();
            Logger.info(TAG,"Initial inventory query finished; fetching Gump orderId.");
            generateOrder();
        }
    };

    /**
     * A user cancel goes to onPurchaseCancelled and every other failure to onPurchaseFailed; a
     * success result with a null helper also counts as a failure.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            Logger.debug(TAG,"Purchase finished: " + result + ", purchase: "
                    + purchase);

            if (billingHelper == null || result.isFailure()) {
                if(result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED)
                    onPurchaseCancelled();
                else
                    onPurchaseFailed();
                return;
            }

            Logger.info(TAG,"Purchase successful.");
            Logger.info(TAG,"Uploading GP purchasing result.");
            // uploadPurchase only starts the verification request, so consumption is requested
            // right away without waiting for the server.
            uploadPurchase(purchase);

            try {
                billingHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.error(TAG,"Error consuming product. Another" +
                        " async operation in progress.");
            }
        }
    };

    /**
     * Consumption results are only logged; nothing else depends on them.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.info(TAG,"Consumption finished. Purchase: " + purchase + ", result: "
                    + result);

            if (billingHelper != null) {
                Logger.info(TAG,"Consuming result:"+result);
            }
        }
    };

    IabHelper.OnConsumeMultiFinishedListener multiConsumeListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Failed consumptions are logged but do not stop the order from being generated.
            for(IabResult result :results){
                if(!result.isSuccess()){
                    Logger.error(TAG,"Consume failed :"+result+","+result.getResponse());
                }
            }
            progressDialog.dismiss();
            generateOrder();
            Logger.info(TAG,"Multi inventories consumed");
        }
    };

    public void generateOrder(){
        // Example: requestParams ending "&amount=" plus amount "6.0" yields
        // "...&amount=6.0&payType=Google&<channel key>=<GP channel>&<product name
        // key>=<name>&webVer=4&from=android".
        String params=requestParams+amount+"&payType=Google&"+ ApiConstants.ApiKeys.channelKey+"="+PayChannel.CHANNEL_GP+"&"+ApiConstants.ApiKeys.productName+"=";
        params+=productName+"&webVer="+webVer+"&from=android";
        // Removes every '?' anywhere in the string, including inside values.
        params=params.replace("?","");
        String[] list=params.split("&");
        Map<String,Object> map=new HashMap<String,Object>();
        for (String tmp:list){
            // String.split drops trailing empty parts, so "amount=".split("=") gives ["amount"]
            // and maps to ""; for "x=1=2" only "1" is kept.
            String item[]=tmp.split("=");
            map.put(item[0], item.length > 1 ? item[1] : "");
        }
        ApiManager.getInstance().postRawParams(map).subscribe(new Subscriber(){
            @Override
            public void onNext(Object response) {
                parseOrderResponse((ResponseBody)response);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Only logged: no callback fires and no purchase flow starts.
                Logger.error(TAG,"Error generating order. "+e.getMessage());
            }

            public void parseOrderResponse(ResponseBody responseBody){
                if(responseBody==null){
                    return;
                }
                Logger.info(TAG,"/v1/order/generate.do response:"+responseBody);
                JSONObject response=null;
                try {
                    response = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A body that cannot be read or parsed, or any code other than 100000, ends the
                // flow silently.
                if(response==null||response.optInt("code")!=100000){
                    return;
                }
                // The order id is read from data.orderId and kept in the field so the result page
                // URL can use it later.
                orderId=response.optJSONObject("data").optString("orderId");
                Logger.info(TAG,"Fetching Gump orderId finished,launching GP purchase.");
                launchPurchase(orderId,skuId);
            }
        });

    }

    /**
     * The order id travels as the purchase flow's extra data; completion arrives in
     * purchaseFinishedListener.
     */
    protected synchronized void launchPurchase(String orderId,String skuId){
        try {
            // We will be notified of completion via purchaseFinishedListener
            billingHelper.launchPurchaseFlow(activity, skuId,
                    PURCHASE_REQUEST_CODE, purchaseFinishedListener, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.error(TAG,"Error launching purchase flow. Another" +
                    " async operation in progress.");
        }
    }

    /**
     * Tells purchaseCallback the purchase completed, with null, before the server has verified
     * anything.
     */
    private void uploadPurchase(Purchase purchase) {
        if(purchaseCallback!=null){
            purchaseCallback.onPurchaseCompleted(null);
        }
        final ProgressDialog progress = ProgressDialog.show(activity, "",
                ResourceUtils.getString(activity, "loading"));
        // Sends Play's original purchase JSON and its signature for server-side verification.
        ApiManager.getInstance().verifyPurchase(purchase.getOriginalJson(),
                purchase.getSignature())
                .subscribe(new Subscriber(){
                    @Override
                    public void onNext(Object response) {
                        handleUploadResponse((ResponseBody)response);
                    }

                    @Override
                    public void onCompleted() {
                        progress.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error only the dialog is closed; the WebView is not navigated and the
                        // activity stays open.
                        progress.cancel();
                    }

                    public void handleUploadResponse(ResponseBody responseBody){
                        // The body's contents are not inspected; any response leads to the result
                        // page for orderId or, without a WebView, to finishing the activity.
                        if(webView!=null){
                            webView.loadUrl(ApiConstants.getBaseUrl() + "/v2/p/result.do?oid="+orderId);
                        }else if(activity!=null){
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * Dismisses the setup dialog if still showing, shows a toast, reports error code -1, and
     * finishes the activity only when no WebView hosts the payment.
     */
    private void onPurchaseFailed() {
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        Toast.makeText(activity, ResourceUtils.getString(activity, "pay_error"), Toast.LENGTH_SHORT).show();
        if (purchaseCallback != null) {
            purchaseCallback.onPurchaseError(-1, "Can't complete purchasing flow with Goolge Play.");
        }
        if(webView==null)
            activity.finish();
    }

    /**
     * Unlike failure, shows no toast and leaves the progress dialog alone.
     */
    private void onPurchaseCancelled() {
        if (purchaseCallback != null) {
            purchaseCallback.onPurchaseCanceled();
        }
        if(webView==null)
            activity.finish();
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has
        // changed
        Logger.info(TAG,"Received broadcast notification. Querying inventory.");
        try {
            billingHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.error(TAG,"Error querying inventory. Another async operation in progress.");
        }
    }
}
