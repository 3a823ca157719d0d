/*
 * Checks and requests the runtime permissions listed in PERMISSIONS, which here is
 * READ_PHONE_STATE alone. A private preferences file records whether the user has been asked:
 * requestPermissions sets that flag before calling the system, and shouldShowRationale reads it.
 * isGranted checks a result callback against REQUEST_CODE.
 */
package com.lormebex.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions that the login flow needs.
 */
public class PermissionHelper
{
  /**
   * isGranted compares this value with the requestCode of onRequestPermissionsResult.
   */
  public static final int REQUEST_CODE = 1001;

  private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

  private static final String PREF_NAME = "gump_permissions";

  public static boolean hasPermissions(Context ctx)
  {
    for (String permission : PERMISSIONS)
    {
      if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * True for a user who was never asked, and for one whom the system lets be asked again.
   */
  public static boolean shouldShowRationale(Activity activity)
  {
    // Until the first request, the "asked" flag is false, so this returns true and the caller may
    // ask. After that, the system's rationale flag decides.
    if (!activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("asked", false))
    {
      return true;
    }
    for (String permission : PERMISSIONS)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
      {
        return true;
      }
    }
    return false;
  }

  public static void requestPermissions(Activity activity)
  {
    // commit writes synchronously, so the flag is stored before the system request appears.
    activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit();
    ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
  }

  public static boolean isGranted(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grantResults, which occurs when the request is interrupted, counts as not granted.
    if (requestCode != REQUEST_CODE || grantResults.length == 0)
    {
      return false;
    }
    // Every requested permission must be granted; one denial makes the result false.
    for (int result : grantResults)
    {
      if (result != PackageManager.PERMISSION_GRANTED)
      {
        return false;
      }
    }
    return true;
  }
}
