/*
 * Hosts the SDK's login UI in one activity. It fixes the orientation from the SDK settings and
 * makes sure PermissionHelper's permissions are granted; otherwise it asks for them or reports a
 * denial through GumpSDK.loginStateListener. Once permissions are present, it either shows the
 * sign-in fragment or resumes the login type passed in the "action_type" extra. Provider tokens
 * decide whether a provider dialog or the progress dialog opens. The back key pops fragments first
 * and otherwise reports a cancel to the same listener.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.lormebex.sdk.ui.login.FbTokenRefreshDialog;
import com.lormebex.sdk.ui.login.GoogleLoginDialog;
import com.lormebex.sdk.ui.login.LineLoginDialog;
import com.lormebex.sdk.ui.login.LoginProgressDialog;
import com.lormebex.sdk.ui.login.SignInFragment;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.PermissionHelper;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.line.LineAccessToken;

/**
 * Integrate login container into the single activity
 */
public class ContainerActivity extends AppCompatActivity
{

  private static final String TAG = "Gump Passport in ContainerActivity";

  public static final String SESSION_KEY_KEY = "sessionKey";
  public static final String ACCOUNT_TYPE_KEY = "accountType";
  public static final String USER_ID_KEY = "userId";


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Orientation is set before any layout is inflated, so the container opens in the orientation
    // the settings ask for.
    setRequestedOrientation(
        GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    Context ctx = getApplicationContext();
    if (!PermissionHelper.hasPermissions(ctx))
    {
      // When no rationale is due, no permission request is made here: the denial is reported at
      // once and the activity stays without a layout.
      if (PermissionHelper.shouldShowRationale(this))
      {
        PermissionHelper.requestPermissions(this);
      }
      else
      {
        if (GumpSDK.loginStateListener != null)
        {
          GumpSDK.loginStateListener.onPermissionDenied();
        }
      }
    }
    else
    {
      // showLoginFlow is also reached from onRequestPermissionsResult, so the layout is only
      // inflated once permissions are present.
      showLoginFlow();

    }
  }


  private void showLoginFlow()
  {
    // The extra is written by GumpSDK.startLoginContainer from the stored login type. A value of
    // -1 (the extra is absent, or the user logged out) means there is no previous login to resume.
    int loginType = getIntent().getIntExtra("action_type", -1);
    int containerId = ResourceUtils.getLayoutId(this, "activity_login_container");
    setContentView(containerId);

    Logger.d(TAG, "Last login Type=" + loginType);

    // Control the flow for the "welcome back"
    if (loginType != -1)
    {
      dispatchLoginType(loginType);
    }
    else
    {
      showSignInFragment();
    }

  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean doCallSuper = true;
    // Delete is swallowed: returning false without calling super keeps it from reaching default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_DEL)
    {
      doCallSuper = false;
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0)
    {
      getSupportFragmentManager().popBackStack();
      return true;
    }
    else
    {
      // Any other key reaches this branch, including back when the fragment back stack is empty.
      // It reports a cancel and then still goes to super.
      if (GumpSDK.loginStateListener != null)
      {
        GumpSDK.loginStateListener.onLoginCanceled();
      }

    }

    if (doCallSuper)
    {
      return super.onKeyDown(keyCode, event);
    }
    else
    {
      return false;
    }
  }

  private void showSignInFragment()
  {
    // The tag check keeps a second sign-in fragment from being added when the flow runs again in
    // the same activity.
    if (getSupportFragmentManager().findFragmentByTag("SignInFragment") == null)
    {
      SignInFragment fragment = new SignInFragment();
      getSupportFragmentManager().beginTransaction()
          .replace(ResourceUtils.getViewId(this, "login_root"), fragment, "SignInFragment")
          .commit();
    }

  }


  private void dispatchLoginType(int loginType)
  {
    // For the four listed types, a missing or expired token opens that provider's own UI and
    // returns. A valid token, or any other type such as ACCOUNT_TYPE_QUICK_REG, falls through to
    // the progress dialog, which gets the type as "actionType". Example: type 10 with an expired
    // LINE token shows only LineLoginDialog.
    switch (loginType)
    {
      case GumpPreference.ACCOUNT_TYPE_REG:
        if (AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.GUMP_SESSION) == null ||
            AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.GUMP_SESSION).isExpired())
        {
          SignInFragment fragment = new SignInFragment();
          getSupportFragmentManager().beginTransaction()
              .replace(ResourceUtils.getViewId(this, "login_root"), fragment, "SignInFragment")
              .commit();
          return;
        }
        break;
      case GumpPreference.ACCOUNT_TYPE_LINE:
        if (LineAccessToken.getCurrentAccessToken() == null ||
            LineAccessToken.getCurrentAccessToken().isExpired())
        {
          new LineLoginDialog().show(getSupportFragmentManager(), "line_login");
          return;
        }
        break;
      case GumpPreference.ACCOUNT_TYPE_FB_WEB:
        if (AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.FB_TOKEN) == null ||
            AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.FB_TOKEN).isExpired())
        {
          new FbTokenRefreshDialog().show(getSupportFragmentManager(), "fb_token_refresh");
          return;
        }
        break;
      case GumpPreference.ACCOUNT_TYPE_GOOGLE:
        if (AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.GOOGLE_TOKEN) == null ||
            AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.GOOGLE_TOKEN).isExpired())
        {
          new GoogleLoginDialog().show(getSupportFragmentManager(), "google_login");
          return;
        }
        break;

    }

    // The progress dialog is retained across recreation and looked up by the "loging" tag. An
    // existing instance is shown again rather than creating a duplicate.
    LoginProgressDialog progressDialog = (LoginProgressDialog) getSupportFragmentManager().findFragmentByTag("loging");
    if (progressDialog == null)
    {
      progressDialog = new LoginProgressDialog();
      progressDialog.setRetainInstance(true);

      Bundle bundle = new Bundle();
      bundle.putInt("actionType", loginType);
      progressDialog.setArguments(bundle);
      progressDialog.show(getSupportFragmentManager(), "loging");
    }
    else
    {
      getSupportFragmentManager().beginTransaction().show(progressDialog).commit();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Granted permissions continue into the normal login flow; otherwise the same denial callback
    // as in onCreate fires.
    if (PermissionHelper.isGranted(requestCode, permissions, grantResults))
    {
      showLoginFlow();
    }
    else
    {
      if (GumpSDK.loginStateListener != null)
      {
        GumpSDK.loginStateListener.onPermissionDenied();
      }
    }

  }
}
