package com.lormebex.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;

import java.util.UUID;

/**
 * Facts of the device, from the application context that GumpSDK.init keeps.
 */
public class DeviceUtils
{
  /**
   * One id per install, made on first use and kept in the preferences.
   */
  public static String getDeviceId()
  {
    GumpPreference prefs = GumpPreference.getInstance(GumpSDK.getApplicationContext());
    if (prefs.getInstallId() == null)
    {
      prefs.setInstallId(UUID.randomUUID().toString());
    }
    return prefs.getInstallId();
  }

  public static String getOperator()
  {
    TelephonyManager tm = (TelephonyManager) GumpSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null ? "" : tm.getNetworkOperator();
  }

  public static boolean isNetworkAvailable()
  {
    ConnectivityManager cm = (ConnectivityManager) GumpSDK.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Whether the Play Store app is installed.
   */
  public static boolean isGooglePlayAvailable()
  {
    try
    {
      GumpSDK.getApplicationContext().getPackageManager().getPackageInfo("com.android.vending", 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }
}
