/*
 * Builds the sign-in screen from resources looked up by name. The account and guest buttons are
 * always shown; each provider button is shown only when GumpSDK's settings enable it. Each click
 * goes either to LoginManager or to a web login dialog. VK and WeChat logins go through
 * dispatchLogin with this fragment as the host, so their activity results come back through
 * onActivityResult.
 */
package com.lormebex.sdk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.SDKSettings;
import com.lormebex.sdk.passport.LoginManager;
import com.lormebex.sdk.passport.UiChangeListener;
import com.lormebex.sdk.util.ResourceUtils;

/**
 * The sign-in screen: account and guest login, and a button for each provider that the settings
 * enable. It holds the VK login, so it hands activity results to LoginManager.
 */
public class SignInFragment extends Fragment implements View.OnClickListener
{
  private EditText usernameView;
  private EditText passwordView;

  /**
   * A provider login that succeeded closes the container.
   */
  private final UiChangeListener finishOnSuccess = new UiChangeListener()
  {
    @Override
    public void onNeedUIChange(boolean finish, int errCode, Object... params)
    {
      // getActivity is null once the fragment has been detached. Any error code other than 0
      // leaves the screen open for another try.
      if (errCode == 0 && getActivity() != null)
      {
        getActivity().finish();
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_sign_in"), container, false);
    usernameView = v.findViewById(ResourceUtils.getViewId(getActivity(), "username"));
    passwordView = v.findViewById(ResourceUtils.getViewId(getActivity(), "password"));

    SDKSettings settings = GumpSDK.getSettings();
    bind(v, "btn_login", true);
    bind(v, "btn_guest", true);
    bind(v, "btn_facebook", settings.isFbEnable());
    bind(v, "btn_google", settings.isGoogleEnable());
    bind(v, "btn_line", settings.isLineEnable());
    bind(v, "btn_vk", settings.isVkEnable());
    bind(v, "btn_wechat", settings.isWechatEnable());
    return v;
  }

  /**
   * Every named id must exist in fragment_sign_in. A name that is not found gives id 0,
   * findViewById then finds no view, and setVisibility fails. GONE hides a disabled provider and
   * also frees its space in the layout.
   */
  private void bind(View root, String name, boolean enabled)
  {
    View button = root.findViewById(ResourceUtils.getViewId(getActivity(), name));
    // The listener is set even on hidden buttons; a GONE view receives no clicks, so this does no
    // harm.
    button.setVisibility(enabled ? View.VISIBLE : View.GONE);
    button.setOnClickListener(this);
  }

  @Override
  public void onClick(View view)
  {
    LoginManager loginManager = LoginManager.getInstance(getActivity());
    // Ids are resolved by name at runtime and are not compile-time constants, so an if-chain of
    // getIdentifier results replaces a switch.
    int id = view.getId();
    if (id == ResourceUtils.getViewId(getActivity(), "btn_login"))
    {
      // Only the failure path is handled here: the reason from LoginManager is shown as a short
      // toast, and the screen stays open.
      loginManager.loginWithAccount(getActivity(), usernameView.getText().toString(), passwordView.getText().toString(),
          new LoginManager.FailureCallback()
          {
            @Override
            public void onFailure(String reason)
            {
              Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
            }
          });
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_guest"))
    {
      loginManager.quickLogin(getActivity(), false, null);
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_facebook"))
    {
      // Facebook, Google and LINE each open a full-screen web login dialog in this fragment's
      // manager, under its own tag.
      new FbTokenRefreshDialog().show(getFragmentManager(), "fb_token_refresh");
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_google"))
    {
      new GoogleLoginDialog().show(getFragmentManager(), "google_login");
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_line"))
    {
      new LineLoginDialog().show(getFragmentManager(), "line_login");
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_vk"))
    {
      // Passing this fragment lets the VK flow start its activity for a result here, and its
      // outcome arrives through finishOnSuccess.
      loginManager.dispatchLogin(this, GumpPreference.ACCOUNT_TYPE_VK, finishOnSuccess);
    }
    else if (id == ResourceUtils.getViewId(getActivity(), "btn_wechat"))
    {
      loginManager.dispatchLogin(this, GumpPreference.ACCOUNT_TYPE_WECHAT, finishOnSuccess);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this hand-off, LoginManager would never see the VK or WeChat result, and the login
    // would not complete.
    LoginManager.getInstance(getActivity()).handleActivityResult(requestCode, resultCode, data);
  }
}
