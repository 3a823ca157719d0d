/*
 * Drives GumpSDK.pay and GumpSDK.iap from a host activity through the PaymentActivity they start,
 * and checks the payment page URL, the closeWin results of the JavaScript bridge and the orders
 * the test server records. On the web path the test reads the loaded URL, gets the page's button
 * arguments from closeWinArgs or callArgs, and calls the JSPay object registered as "sdk"
 * directly. Billing depends on IabHelper's static approval counter: a purchase flow ends paid only
 * after approveNextPurchase, so tests approve before the flow starts, and the After hook zeroes
 * the counter.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.lormebex.sdk.ApiConstants.ApiKeys;
import com.lormebex.sdk.bean.PayChannel;
import com.lormebex.sdk.payment.web.PaymentWebFragment;
import com.lormebex.sdk.web.JSPay;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends GumpTestBase {

  @Before
  public void loggedIn() {
    // The pay URL asserted below carries userId=10001, so this value and the expected prefix must
    // change together.
    GumpSDK.productId = "10001";
  }

  @After
  public void dropUnusedApproval() throws Exception {
    // Only a purchase flow decrements the static approval counter, so an approval a test made but
    // never used would otherwise make the next test's purchase end paid.
    setStatic(IabHelper.class, "approvedPurchases", 0);
  }

  /**
   * Only cpOrderId varies between orders, so the URL checks and assertOrderAsGiven can compare
   * against these literal values.
   */
  private static Bundle order(String cpOrderId) {
    Bundle order = new Bundle();
    order.putString(ApiKeys.cpOrderId, cpOrderId);
    order.putString(ApiKeys.skuId, "gems_100");
    // The notify URL has its own query string, so it tests both URL encoding in the pay URL and
    // unchanged storage on the server.
    order.putString(ApiKeys.notifyUrl, "https://game.example/notify?x=1");
    order.putString(ApiKeys.productName, "500 gold");
    // Stored as a float: the URL must show 4.99, as Float.toString gives, not the widened double
    // 4.989999771118164.
    order.putFloat(ApiKeys.amount, 4.99f);
    return order;
  }

  /** The server's order holds the notifyUrl and productName as the game gave them. */
  private static void assertOrderAsGiven(String cpOrderId) {
    // Both checks fail if the server received the values decoded wrongly or encoded twice.
    Map<String, String> fields = server.findOrder(cpOrderId);
    assertEquals("https://game.example/notify?x=1", fields.get(ApiKeys.notifyUrl));
    assertEquals("500 gold", fields.get(ApiKeys.productName));
  }

  /** The PaymentActivity that GumpSDK.pay or iap started from the host. */
  private static PaymentActivity payment(Activity host) {
    // The host only records the started intent, so PaymentActivity is built from that intent and
    // set up, which creates its WebView.
    return Robolectric.buildActivity(PaymentActivity.class, waitFor(() -> shadowOf(host).getNextStartedActivity()))
        .setup().get();
  }

  private static WebView web(PaymentActivity activity) {
    return (WebView) view(activity, "mycard_web");
  }

  @Test
  public void payPageOpensWithOrderAndCloseWinReportsCompletedOrCanceled() throws Exception {
    Activity host = host();
    GumpSDK.pay(host, order("cp-1"), recorder);
    PaymentActivity activity = payment(host);
    String url = shadowOf(web(activity)).getLastLoadedUrl();
    // The prefix pins the base path, the app credentials and the user id before the order fields.
    assertTrue(url, url.startsWith(server.getBaseUrl() + "/v2/p/pay.do?appId=game&appKey=game-key&userId=10001&"));
    // notifyUrl is percent-encoded, so its own ?x=1 cannot turn into a separate parameter of the
    // pay URL.
    assertTrue(url, url.contains("&cpOrderId=cp-1&skuId=gems_100&notifyUrl=https%3A%2F%2Fgame.example%2Fnotify%3Fx%3D1&"));
    // Form encoding turns the space into +, so "500 gold" appears as 500+gold, and amount comes
    // before productName.
    assertTrue(url, url.endsWith("&amount=4.99&productName=500+gold"));
    JSPay sdk = (JSPay) shadowOf(web(activity)).getJavascriptInterface("sdk");
    // Adding pay=1 selects the page's paid result; without it the page gives a cancel, as the
    // second run shows. The status is the first closeWin argument.
    String[] paid = closeWinArgs(url + "&pay=1"); // the page's Pay button, then its result page
    assertEquals("paid", paid[0]);
    // Calls the bridge as the page's script would; it must report completion and finish the
    // activity.
    sdk.closeWin(paid[0], paid[1], paid[2]);
    assertTrue(events.contains("purchase:completed"));
    assertTrue(activity.isFinishing());

    // The same cpOrderId opens the page again, and without pay=1 the result is a cancel.
    GumpSDK.pay(host, order("cp-1"), recorder);
    activity = payment(host);
    String[] cancel = closeWinArgs(shadowOf(web(activity)).getLastLoadedUrl());
    ((JSPay) shadowOf(web(activity)).getJavascriptInterface("sdk")).closeWin(cancel[0], cancel[1], cancel[2]);
    assertTrue(events.contains("purchase:canceled"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void payWithGpUploadsThePurchaseAndShowsThePaidResultPage() throws Exception {
    Activity host = host();
    GumpSDK.pay(host, order("cp-gp"), recorder);
    PaymentActivity activity = payment(host);
    WebView web = web(activity);
    JSPay sdk = (JSPay) shadowOf(web).getJavascriptInterface("sdk");
    // hasGP reflects whether the package com.android.vending is installed, so installing it
    // through the package manager shadow turns the answer true.
    assertFalse(sdk.hasGP());
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    shadowOf(app.getPackageManager()).installPackage(store);
    assertTrue(sdk.hasGP());

    sdk.webVer("4");
    // Without an approval the helper ends the flow as cancelled and no purchase is uploaded.
    IabHelper.approveNextPurchase();
    // The four arguments the loaded page would pass to payWithGP.
    String[] button = callArgs(shadowOf(web).getLastLoadedUrl(), "payWithGP"); // the page's Google Play button
    sdk.payWithGP(button[0], button[1], button[2], button[3]);
    // The result page loads only after the purchase is uploaded and checked, so the test polls the
    // last loaded URL until it contains result.do.
    String result = waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("/v2/p/result.do?oid=")
        ? shadowOf(web).getLastLoadedUrl() : null);
    String[] paid = closeWinArgs(result);
    assertEquals("paid", paid[0]); // the server verified the uploaded purchase
    sdk.closeWin(paid[0], paid[1], paid[2]);
    assertTrue(events.contains("purchase:completed"));
    assertTrue(activity.isFinishing());
    assertOrderAsGiven("cp-gp");
  }

  @Test
  public void iapApprovedPurchaseCompletesAndFinishesAfterUpload() {
    Activity host = host();
    // Approved before iap so that the purchase flow the activity launches ends paid.
    IabHelper.approveNextPurchase();
    GumpSDK.iap(host, order("cp-iap"), recorder);
    PaymentActivity activity = payment(host);
    // There is no page to press: the activity finishes by itself after the upload.
    waitFor(activity::isFinishing);
    assertTrue(events.contains("purchase:completed"));
    assertOrderAsGiven("cp-iap");
  }

  @Test
  public void iapConsumesOwnedPurchasesFirstAndUnpaidCancels() throws Exception {
    Activity host = host();
    // IabHelper keeps owned purchases in a static list, so a purchase made by this separate helper
    // is visible to the SDK's helper.
    IabHelper leftover = new IabHelper(host, "");
    // Every operation checks setupDone, so setup has to come first.
    leftover.startSetup(null);
    IabHelper.approveNextPurchase();
    // This uses up the only approval, so the SDK's own flow for cp-1 ends unpaid.
    leftover.launchPurchaseFlow(host, "gems_100", 1, null, "old-order");

    GumpSDK.iap(host, order("cp-1"), recorder);
    PaymentActivity activity = payment(host);
    // The leftover purchase must not count as payment for cp-1: with no approval left, the flow
    // ends cancelled.
    waitFor(() -> events.contains("purchase:canceled"));
    assertTrue(activity.isFinishing());
    assertFalse(events.contains("purchase:completed"));
  }

  @Test
  public void myCardChannelsAreSupportedThroughTheWebPage() {
    PayChannel channel = new PayChannel();
    channel.channelId = PayChannel.CHANNEL_MYCARD_MEMBER;
    // The member channel id maps to the web payment fragment.
    assertEquals(PaymentWebFragment.class, channel.getFragmentClass());
    assertTrue(PayChannel.isSupported(app, PayChannel.CHANNEL_MYCARD));
  }
}
