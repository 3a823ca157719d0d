/*
 * Thin static wrappers over android.util.Log. Several names map to the same level: e and error go
 * to Log.e, d and debug to Log.d, and info and log to Log.i. logWithContext takes its tag from the
 * class of the context.
 */
package com.lormebex.sdk.util;

import android.content.Context;
import android.util.Log;

/**
 * Log output of the SDK, over android.util.Log.
 */
public class Logger
{
  public static void e(String tag, String msg)
  {
    Log.e(tag, msg);
  }

  public static void d(String tag, String msg)
  {
    Log.d(tag, msg);
  }

  public static void debug(String tag, String msg)
  {
    Log.d(tag, msg);
  }

  public static void info(String tag, String msg)
  {
    Log.i(tag, msg);
  }

  public static void warn(String tag, String msg)
  {
    Log.w(tag, msg);
  }

  public static void error(String tag, String msg)
  {
    Log.e(tag, msg);
  }

  public static void verbose(String tag, String msg)
  {
    Log.v(tag, msg);
  }

  public static void log(String tag, String msg)
  {
    Log.i(tag, msg);
  }

  /**
   * Tagged with the class name of the context.
   */
  public static void logWithContext(Context ctx, String msg)
  {
    // Example: a ContainerActivity context logs under the tag "ContainerActivity".
    Log.i(ctx.getClass().getSimpleName(), msg);
  }
}
