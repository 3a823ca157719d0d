/*
 * Resolves resource ids by name and type in the app's own package, so SDK code can reach layouts,
 * views and strings without generated R constants. getViewId and getId perform the same lookup.
 */
package com.lormebex.sdk.util;

import android.content.Context;

/**
 * Resources looked up by name in the package of the app.
 */
public class ResourceUtils
{
  public static String getString(Context ctx, String name)
  {
    return ctx.getString(getIdentifier(ctx, name, "string"));
  }

  public static int getLayoutId(Context ctx, String name)
  {
    return getIdentifier(ctx, name, "layout");
  }

  public static int getViewId(Context ctx, String name)
  {
    return getIdentifier(ctx, name, "id");
  }

  public static int getId(Context ctx, String name)
  {
    return getIdentifier(ctx, name, "id");
  }

  private static int getIdentifier(Context ctx, String name, String type)
  {
    // getIdentifier returns 0 for an unknown name, and getString then throws
    // Resources.NotFoundException.
    return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
  }
}
