/*
 * Wraps the "gump" SharedPreferences file in a lazily created singleton. It holds the app id,
 * current and last login types, quick-registration name, user id, bind flag, login history, ad
 * show time, push ids, mac and install id. Every setter writes synchronously with commit(). The
 * user history is parsed once from a stored JSON array into a static cache, which addUserHistory
 * and saveUserHistory then work on.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SharedPreferenceUtils
 *
 */
public class GumpPreference
{
  /**
   * Account-type codes stored under "login_type" and "last_login_type". ContainerActivity and
   * GumpSDK.logout switch on them.
   */
  public static final int ACCOUNT_TYPE_REG    = 1;
  public static final int ACCOUNT_TYPE_QUICK_REG = 4;
  public static final int ACCOUNT_TYPE_FB      = 5;
  public static final int ACCOUNT_TYPE_VK      = 6;
  public static final int ACCOUNT_TYPE_FB_WEB  = 7;
  public static final int ACCOUNT_TYPE_GOOGLE  = 8;
  public static final int ACCOUNT_TYPE_WECHAT  = 9;
  public static final int ACCOUNT_TYPE_LINE    = 10;

  private static final String PREF_NAME = "gump";

  private static GumpPreference instance = null;
  private SharedPreferences prefs = null;

  private GumpPreference(Context ctx)
  {
    prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  public static GumpPreference getInstance(Context ctx)
  {
    // The first caller's context builds the instance; contexts passed in later calls are ignored.
    if (instance == null)
    {
      instance = new GumpPreference(ctx);
    }
    return instance;
  }

  public String getAppId()
  {
    return prefs.getString("appId", "No_value");
  }

  public int getLoginType()
  {
    // -1 is the "no login" value, the same one GumpSDK.logout writes back.
    return prefs.getInt("login_type", -1);
  }

  public int getLastLoginType()
  {
    return prefs.getInt("last_login_type", -1);
  }

  public String getQuickUname()
  {
    return prefs.getString("quick_uname", "");
  }

  public String getGumpUid()
  {
    return prefs.getString("gump_uid", "");
  }


  public void setAppId(String appId)
  {
    prefs.edit().putString("appId", appId).commit();
  }

  public void setLoginType(int loginType)
  {
    prefs.edit().putInt("login_type", loginType).commit();
  }

  public void setQuickUname(String quickUname)
  {
    prefs.edit().putString("quick_uname", quickUname).commit();
  }

  public void setGumpUid(String gumpUid)
  {
    prefs.edit().putString("gump_uid", gumpUid).commit();
  }

  public void setLastLoginType(int loginType)
  {
    prefs.edit().putInt("last_login_type", loginType).commit();
  }

  public void clear()
  {
    prefs.edit().clear().commit();
  }


  public boolean isShowBind()
  {
    return prefs.getBoolean("show_bind", true);
  }

  public void setShowBind(boolean showBind)
  {
    prefs.edit().putBoolean("show_bind", showBind).commit();
  }

  /**
   * Static, so the loaded history is shared by every caller and read from storage at most once per
   * process.
   */
  private static List<String> historyCache = null;

  // Save the users who have logged-in
  public List<String> getUserHistory()
  {
    // Load from storage only once
    if (historyCache != null)
    {
      return historyCache;
    }

    historyCache = new ArrayList<>();
    String json = prefs.getString("user_history_window", "");
    try
    {
      // An empty or malformed stored string throws JSONException, which leaves the cache as an
      // empty list.
      JSONArray jsonArray = new JSONArray(json);
      for (int i=0; i<jsonArray.length(); i++)
      {
        historyCache.add(jsonArray.optString(i));
      }
    }
    catch (JSONException e)
    {
    }
    return historyCache;
  }

  /**
   * historyCache must already have been loaded by getUserHistory; addUserHistory ensures this by
   * calling it first.
   */
  public void saveUserHistory()
  {
    JSONArray jsonArray = new JSONArray();
    for (String user : historyCache)
    {
      jsonArray.put(user);
    }
    prefs.edit().putString("user_history_window", jsonArray.toString()).commit();
  }

  public void addUserHistory(String user)
  {
    List<String> history = getUserHistory();
    // Duplicates are skipped, so each user appears once, in insertion order. Nothing is written
    // when the user is already present.
    if (!history.contains(user))
    {
      history.add(user);
      saveUserHistory();
    }
  }

  // Save the date of EXCHANGE
  public boolean isExchangeDue()
  {
    // A missing timestamp defaults to 0, so the difference is the whole current time and the ad
    // counts as due. "Due" means more than 86,400,000 ms (24 h) since the last show.
    long time = System.currentTimeMillis() - prefs.getLong("show_exchange_time", 0L);
    return time > (24 * 3600 * 1000);
  }

  public void setExchangeTime(long exchangeTime)
  {
    prefs.edit().putLong("show_exchange_time", exchangeTime).commit();
  }

  // Save push-id
  public void addPushId(String id)
  {
    String idsString = getPushIds();
    // Each new id is appended after a comma to the existing stored string.
    StringBuilder ids = new StringBuilder(idsString).append("," + id);
    prefs.edit().putString("push_ids", ids.toString()).commit();
  }

  public String getPushIds()
  {
    return prefs.getString("push_ids", "");
  }

  // Save mac
  public String getMac()
  {
    return prefs.getString("mac", null);
  }

  public void setMac(String mac)
  {
    prefs.edit().putString("mac", mac).commit();
  }

  public String getInstallId() {return prefs.getString("installId", null);}
  public void setInstallId(String installId) {
    prefs.edit().putString("installId", installId).commit();
  }

}
