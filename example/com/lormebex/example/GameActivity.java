/*
 * Plays the game's part in the SDK flow. onCreate asks for READ_PHONE_STATE, registers this
 * activity as the login listener and initializes the SDK with it as the init callback.
 * initComplete calls GumpSDK.start only on CODE.OK, and onLoginSuccess places a single order with
 * this activity as the purchase callback; the other callbacks only print.
 */
package com.lormebex.example;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;

/**
 * The game's side of the SDK: init, the login listener, start, and a payment once logged in.
 */
public class GameActivity extends Activity implements InitializeCallback, LoginStateListener, PurchaseCallback {
  /**
   * ExampleRun also registers this id and key on the server, so init finds this app.
   */
  static final String APP_ID = "demo";
  static final String APP_KEY = "demo-key";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 1);
    // Set before init, so a login started by start() already reaches this listener.
    GumpSDK.setUserStateListener(this);
    GumpSDK.init(this, APP_ID, APP_KEY, this);
  }

  @Override
  public void initComplete(int code) {
    System.out.println("init: " + code);
    if (code == GumpSDK.CODE.OK) {
      GumpSDK.start(this);
    }
  }

  @Override
  public void onLoginSuccess(GumpUser user) {
    System.out.println("logged in: " + user);
    // The order keys are those of ApiConstants.ApiKeys. PaymentActivity reads the amount back with
    // getFloat, so it has to be put as a float.
    Bundle order = new Bundle();
    order.putString(ApiConstants.ApiKeys.cpOrderId, "demo-order-1");
    order.putString(ApiConstants.ApiKeys.skuId, "gem_100");
    order.putString(ApiConstants.ApiKeys.notifyUrl, "https://game.invalid/notify");
    order.putString(ApiConstants.ApiKeys.productName, "100 gems");
    order.putFloat(ApiConstants.ApiKeys.amount, 0.99f);
    GumpSDK.pay(this, order, this);
  }

  @Override
  public void onLogout() {
    System.out.println("logged out");
  }

  @Override
  public void onLoginCanceled() {
    System.out.println("login canceled");
  }

  @Override
  public void onPermissionDenied() {
    System.out.println("permission denied");
  }

  @Override
  public void onPurchaseCompleted(Bundle result) {
    System.out.println("purchase completed");
  }

  @Override
  public void onPurchaseError(int code, String message) {
    System.out.println("purchase error " + code + ": " + message);
  }

  @Override
  public void onPurchaseCanceled() {
    System.out.println("purchase canceled");
  }
}
