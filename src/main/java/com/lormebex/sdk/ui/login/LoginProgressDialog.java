/*
 * Shows a progress dialog that greets the remembered user by name while LoginManager logs in again
 * with the type from the "actionType" argument. onCreate starts the login and onCreateDialog
 * builds the greeting. When the listener fires, it closes the dialog and then either finishes the
 * host activity (error code 0) or replaces the content of "login_root" with SignInFragment.
 * Activity results are passed on to LoginManager, so a login that starts another activity from
 * this fragment can finish.
 */
package com.lormebex.sdk.ui.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.passport.LoginManager;
import com.lormebex.sdk.passport.UiChangeListener;
import com.lormebex.sdk.util.ResourceUtils;

/**
 * "Welcome back": logs the stored user in again with the login type of the argument "actionType".
 * Success closes the container; a failure shows the sign-in screen.
 */
public class LoginProgressDialog extends DialogFragment
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The caller must supply an arguments Bundle; if the Bundle lacks "actionType", getInt returns
    // 0.
    int actionType = getArguments().getInt("actionType");
    LoginManager.getInstance(getActivity()).dispatchLogin(this, actionType, new UiChangeListener()
    {
      @Override
      public void onNeedUIChange(boolean finish, int errCode, Object... params)
      {
        // The activity is read before dismissing. A null activity means the fragment has already
        // left it, so there is nothing to finish or replace.
        FragmentActivity activity = getActivity();
        dismissAllowingStateLoss();
        if (activity == null)
        {
          return;
        }
        if (errCode == 0)
        {
          activity.finish();
        }
        else
        {
          // The tag "SignInFragment" lets callers find this screen later. commitAllowingStateLoss
          // lets the swap run even if the callback arrives after the activity saved its state.
          activity.getSupportFragmentManager().beginTransaction()
              .replace(ResourceUtils.getViewId(activity, "login_root"), new SignInFragment(), "SignInFragment")
              .commitAllowingStateLoss();
        }
      }
    });
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    // Example: with the string "Welcome back" and the stored name "ann", the message reads
    // "Welcome back ann".
    dialog.setMessage(ResourceUtils.getString(getActivity(), "welcome_back") + " "
        + GumpPreference.getInstance(getActivity()).getQuickUname());
    return dialog;
  }

  /**
   * A VK login started from here returns its result to this fragment.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    LoginManager.getInstance(getActivity()).handleActivityResult(requestCode, resultCode, data);
  }
}
