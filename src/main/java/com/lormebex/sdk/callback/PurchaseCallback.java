package com.lormebex.sdk.callback;

import android.os.Bundle;

public interface PurchaseCallback
{
  /**
   * @param result details of the purchase, or null
   */
  void onPurchaseCompleted(Bundle result);

  void onPurchaseError(int code, String message);

  void onPurchaseCanceled();
}
