/*
 * Single-method callback that reports a yes-or-no result.
 */
package com.lormebex.sdk.callback;

public interface ResultCallback
{
  void onResult(boolean result);
}
