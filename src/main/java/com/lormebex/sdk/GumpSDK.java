/*
 * Static entry point of the SDK. init stores the app credentials, starts the push service and
 * session manager, and fetches server parameters, reporting a CODE value to the
 * InitializeCallback. start sends the calling activity either through the daily exchange ad or
 * straight to ContainerActivity with the stored login type. logout resets that type and signs out
 * of the last provider. pay and iap hand a parameter bundle to PaymentActivity, and checkRisk asks
 * the server for a boolean switch.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.imagecache.core.disk.loader.ImageFileDownloader;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.SessionManager;
import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.passport.LoginManager;
import com.lormebex.sdk.passport.UiChangeListener;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.google.GoogleLoginManager;
import com.lormebex.sdk.passport.wechat.WechatLoginManager;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * GumpSDK facade
 *
 */
public class GumpSDK
{
  private static final String TAG = "GumpSDK";

  /**
   * Set by init. wechatId and vkId are filled in from the init-parameters response instead.
   */
  public static String appId;
  public static String appKey;
  public static String productId;
  public static String wechatId;
  public static int vkId;

  private static Context appContext;


  public static final String VERSION = "4.5.2";

  public static final int VERSION_CODE = 49;

  // Listener for login State monitor
  public static LoginStateListener loginStateListener = null;

  // Callback for payment start
  public static PurchaseCallback purchaseCallback = null;

  // To distinct different channels
  public static String channelId = "1000";

  // Settings from app developer
  private final static SDKSettings settings = new SDKSettings();

  /**
   * Return codes
   */
  public final static class CODE
  {
    /**
     * Values passed to InitializeCallback.initComplete; this class only produces OK and
     * ERR_FETCH_INIT_PARAMS.
     */
    public static final int OK = 0;
    public static final int ERR_LOGIN_FAILED = 100;
    public static final int ERR_LOGIN_CANCELED = 110;
    public static final int ERR_FETCH_INIT_PARAMS = 130;
  }

  /**
   * Init GumpSDK to get ready all necessary configuration
   * @param act  Calling context
   * @param appId  Application Id
   * @param appKey Application Key
   * @param callback  The result callback
   */
  public static void init(Context act, final String appId, String appKey, final InitializeCallback callback)
  {
    // Uses "1000", the same default channel the channelId field starts with.
    init(act, appId, appKey, "1000", callback);
  }

  public static Context getApplicationContext()
  {
    return appContext;
  }

  /**
   * Get version of sdk
   * @return  String value
   */
  public static String getVersion()
  {
    return VERSION;
  }


  public static SDKSettings getSettings()
  {
    return settings;
  }

  public static void init(Context act, final String appId, String appKey, String channelId, final InitializeCallback callback)
  {
    Logger.e(TAG, "GumpSDK "+VERSION+" initializing...");
    Logger.e(TAG, "appId="+appId);

    GumpSDK.appId = appId;
    GumpSDK.appKey = appKey;
    GumpSDK.channelId = channelId;

    // The application context is stored rather than the passed-in context, and
    // getApplicationContext returns it to other code.
    GumpSDK.appContext = act.getApplicationContext();

    GumpPreference.getInstance(act).setAppId(appId);

    // Start push service
    act.startService(new Intent(act, PushService.class));

    // Session setup runs before the network request, so it happens whether or not the init
    // parameters arrive.
    SessionManager.getInstance().init();

    ApiManager.getInstance().fetchInitParams()
        .subscribe(new Subscriber<ResponseBody>()
        {
          @Override
          public void onCompleted()
          {
          }

          @Override
          public void onError(Throwable e)
          {
            // Network or stream errors end initialization with ERR_FETCH_INIT_PARAMS.
            if (callback != null)
            {
              callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
            }
          }

          @Override
          public void onNext(ResponseBody responseBody)
          {
            JSONObject json = null;
            try
            {
              json = new JSONObject(responseBody.string());
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }

            // Success needs a parsed body whose code field equals 100000. Anything else, including
            // an unreadable body that left json null, reports ERR_FETCH_INIT_PARAMS.
            if (json != null && json.optInt(ApiConstants.ApiKeys.code) == 100000)
            {
              JSONObject data = json.optJSONObject("data");
              wechatId = data.optString("wechatId");
              vkId = data.optInt("vkId");

              if (callback != null)
              {
                callback.initComplete(CODE.OK);
              }
            }
            else
            {
              if (callback != null)
              {
                callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
              }
            }
          }
        });
  }

  /**
   * Replaces any earlier listener. ContainerActivity and logout report login events through this
   * static field.
   */
  public static void setUserStateListener(LoginStateListener listener)
  {
    loginStateListener = listener;
  }

  private static void startLoginContainer(Activity ctx, int actionType)
  {
    // The login type travels as the "action_type" extra, which ContainerActivity.showLoginFlow
    // reads.
    Intent it = new Intent(ctx, ContainerActivity.class);
    it.putExtra("action_type", actionType);
    ctx.startActivity(it);
  }

  /**
   * Open login dialog
   * @param ctx Calling activity
   */
  public static void start(Activity ctx)
  {

    // The ad is due once more than 24 hours have passed since ExchangeWindow last saved its show
    // time.
    if (GumpPreference.getInstance(ctx).isExchangeDue())
    {
      showExchangeAd(ctx);
    }
    else
    {
      int loginType = GumpPreference.getInstance(ctx).getLoginType();
      startLoginContainer(ctx, loginType);
    }
  }

  /**
   * Show exchange ad.
   * If no ad is available, it directly goes to login screen.
   * @param ctx
   */
  private static void showExchangeAd(final Activity ctx)
  {
    // The loading dialog stays up until the ad request emits or fails; both paths cancel it.
    final ProgressDialog dlg = ProgressDialog.show(ctx, "", ResourceUtils.getString(ctx, "loading"));
    ApiManager.getInstance().fetchExchangeAd()
        .observeOn(Schedulers.io())
        .map(new Func1<ResponseBody, String[]>()
        {
          @Override
          public String[] call(ResponseBody responseBody)
          {
            // The map step runs after observeOn(Schedulers.io()), so the JSON parsing and the
            // image download happen on the io scheduler, off the main thread.
            JSONObject json = null;
            try
            {
              json = new JSONObject(responseBody.string());

            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }

            // Returning null means there is no usable ad: either the code is not 100000, or picUrl
            // or downloadUrl is empty.
            if (json != null && json.optInt("code") == 100000)
            {
              String downUrl = json.optJSONObject("data").optJSONObject("app").optString("downloadUrl");
              String picUrl = json.optJSONObject("data").optJSONObject("app").optString("picUrl");
              if (!(TextUtils.isEmpty(picUrl) || TextUtils.isEmpty(downUrl)))
              {
                // The picture is saved to a local file and only its path is passed on, because
                // ExchangeWindow decodes the image from disk.
                final File imageFile = ImageFileDownloader.download(ctx, picUrl);
                return new String[] {imageFile.getAbsolutePath(), downUrl};
              }
            }
            return null;
        }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String[]>()
        {
          @Override
          public void onCompleted()
          {

          }

          @Override
          public void onError(Throwable e)
          {
            // On failure only the dialog closes; this path opens no login container.
            dlg.cancel();
          }

          @Override
          public void onNext(String[] linkInfo)
          {
            dlg.cancel();
            if (linkInfo != null)
            {
              // When ExchangeWindow is destroyed, it calls start() again with this activity. By
              // then the saved show time means the ad is no longer due.
              ExchangeWindow.pendingActivity = ctx;
              Intent intent = new Intent(ctx, ExchangeWindow.class);
              intent.putExtra("bitmap", linkInfo[0]);
              intent.putExtra("downUrl", linkInfo[1]);
              ctx.startActivity(intent);
            }
            else
            {
              // With no ad to show, the flow goes straight to login, as in start.
              int loginType = GumpPreference.getInstance(ctx).getLoginType();
              startLoginContainer(ctx, loginType);
            }
          }
        });

  }

  /**
   * Reset the login type, sign out of the last used login provider and log out of the session
   * @param ctx
   */
  public static void logout(Activity ctx)
  {
    // Resetting to -1 makes the next start open the sign-in fragment instead of resuming a
    // provider.
    GumpPreference.getInstance(ctx).setLoginType(-1);
    // Only the last provider used is signed out. Its type is read from "last_login_type", which
    // setLoginType(-1) does not change.
    if (GumpPreference.getInstance(ctx).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_FB_WEB)
    {
      FBLoginHandler.clearFacebookSession(ctx);
    }
    else if (GumpPreference.getInstance(ctx).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_GOOGLE)
    {
      GoogleLoginManager.logout(ctx);
    }
    else if (GumpPreference.getInstance(ctx).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_WECHAT)
    {
      WechatLoginManager.logout(new LoginToken(AccessTokenManager.TokenType.WECHAT_TOKEN));
    }

    // onLogout fires only when the session logout reports success.
    LoginManager.getInstance(ctx).logout(new UiChangeListener()
    {
      @Override
      public void onNeedUIChange(boolean success, int uiCode, Object... extras)
      {
        if (success && GumpSDK.loginStateListener != null)
        {
          GumpSDK.loginStateListener.onLogout();
        }
      }
    });
  }

  /**
   * Start payment activity
   * @param act Calling activity
   * @param params  Payment parameters, please refer PaymentParams
   * @param productId The product you plan to sell, similar to a SKU
   * @param cb  Callback to receive result
   */
  public static void pay(Activity act, Bundle params, String productId, PurchaseCallback cb)
  {
    // The product id is kept in a static field; the bundle and callback go through the other
    // overload.
    GumpSDK.productId = productId;
    pay(act, params, cb);
  }


  /**
   *
   * @param act Calling activity
   * @param params  Payment parameters, please refer PaymentParams
   * @param cb  Callback to receive result
   */
  public static void pay(Activity act, Bundle params, PurchaseCallback cb)
  {
    // The callback is kept in a static field so it outlives this call; each payment call replaces
    // the previous one.
    purchaseCallback = cb;
    Intent intent = new Intent(act, PaymentActivity.class);
    // "inflateView" set to true separates pay from iap, which starts the same activity with false.
    intent.putExtra("inflateView", true);
    intent.putExtra(ApiConstants.ApiKeys.params, params);
    act.startActivity(intent);
  }


  /**
   * Start payment activity without inflating the payment view
   * @param act  Calling activity
   * @param params Payment parameters, please refer PaymentParams
   * @param cb Callback to receive result
   */
  public static void iap(Activity act, Bundle params, PurchaseCallback cb)
  {
    purchaseCallback = cb;
    Intent intent = new Intent(act, PaymentActivity.class);
    intent.putExtra("inflateView", false);
    intent.putExtra(ApiConstants.ApiKeys.params, params);
    act.startActivity(intent);
  }

  /**
   * Request server to get decision if app is laid on risk
   * @param ctx Calling activity
   */
  public static void checkRisk(Context ctx, final ResultCallback callback)
  {
    try
    {
      PackageManager pkgMngr = ctx.getPackageManager();
      PackageInfo info = pkgMngr.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
      String pkgName = ctx.getPackageName();
      String versionName = info.versionName;

      // The third argument joins the OS release and the device model with a slash, e.g. "9/Pixel
      // 3".
      ApiManager.getInstance().fetchRiskSwitch(pkgName, versionName, android.os.Build.VERSION.RELEASE + "/" + android.os.Build.MODEL)
          .subscribe(new Subscriber<ResponseBody>()
          {
            @Override
            public void onCompleted()
            {

            }

            @Override
            public void onError(Throwable e)
            {

              // Errors are only printed and the callback is not invoked, so the caller gets no
              // result in that case.
              e.printStackTrace();
            }

            @Override
            public void onNext(ResponseBody responseBody)
            {
              if (responseBody != null)
              {
                JSONObject json = null;
                try
                {
                  json = new JSONObject(responseBody.string());

                  Logger.d(TAG, "/content_display_switch.do==>" + json.toString());
                  // A missing or non-boolean "data" field counts as false.
                  boolean switchOn = json.optBoolean("data", false);

                  if (callback != null)
                  {
                    callback.onResult(switchOn);
                  }


                }
                catch (JSONException e)
                {
                  e.printStackTrace();
                }
                catch (IOException e)
                {
                  e.printStackTrace();
                }
              }
            }

          });

    }
    catch (PackageManager.NameNotFoundException e)
    {
      // Reached only if the app's own package cannot be found; no request is sent then.
      e.printStackTrace();
    }
  }

}
