/*
 * Routes SDK sign-in requests to account, quick, session, Facebook, VK, Google, WeChat and LINE
 * login, and also handles password change, reset mail and logout. A single instance is built on
 * the first getInstance call, which must come first because the constructor and field initializers
 * read the static activity it sets; later calls only swap that activity and refresh the VK and
 * WeChat bridges. dispatchLogin picks a path by account type, and the third-party paths reuse the
 * stored session through loginWithSession while it is still valid. Server replies arrive through
 * Rx subscribers that close the progress dialog, store the uid and session key, and report through
 * GumpSDK.loginStateListener and the UiChangeListener.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.FbLoginBridge;
import com.lormebex.sdk.bridge.LoginBridge;
import com.lormebex.sdk.bridge.WeChatBridge;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.network.ApiResponse;
import com.lormebex.sdk.network.QueryResult;
import com.lormebex.sdk.passport.AccessTokenManager.TokenType;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.google.GoogleLogin;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.line.LineLoginHandler;
import com.lormebex.sdk.passport.wechat.WechatLoginManager;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.util.StringEncoder;

import java.util.Date;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录管理器，通过提供不同参数，调用不同的登录方式.
 */
public class LoginManager {

	private static final String TAG = "Passport";
	
	/**
	 * Shared by the instance methods and the provider handlers, and replaced on each getInstance
	 * call, so later work uses the most recently passed activity.
	 */
	private static Activity activity;

	public interface FailureCallback {
		void onFailure(String reason);
	}

	/**
	 * Created lazily by getInstance and then kept; interruptAutoLogin reads it directly.
	 */
	private static LoginManager instance = null;

	/**
	 * Set at the start of dispatchLogin and read by getRemainingWaitMillis to measure the time
	 * since that login began.
	 */
	private long loginStartTime;
	/**
	 * Built while the instance is being created, from the activity that getInstance has just
	 * stored.
	 */
	private Handler mainHandler = new Handler(activity.getMainLooper());
	/**
	 * Each provider handler stays null when its setting is off; VK and WeChat also stay null when
	 * reflection cannot load their implementation class, and every use checks for null.
	 */
	private FBLoginHandler fbLogin;
	private LoginBridge vkBridge;
	private GoogleLogin googleLogin;
	private WeChatBridge wechatBridge;
	private LineLoginHandler lineLogin;
	
	/**
	 * Tells the VK bridge to stop its automatic login; getInstance must have created the singleton
	 * first, and dispatchLogin clears the flag again.
	 */
	public static void interruptAutoLogin() {
		if(instance.vkBridge != null) {
			instance.vkBridge.interruptAutoLogin(true);
		}
	}

	/**
	 * Each call replaces the shared activity even when the instance already exists, then points
	 * the VK and WeChat bridges at it; which providers exist is fixed by the settings read when
	 * the instance was first built.
	 */
	public static LoginManager getInstance(Activity aActivity) {
		activity = aActivity;
		Logger.log(TAG, "activity=" + activity);
		if (instance == null) {
			instance = new LoginManager();
		}

		if (instance.vkBridge != null) {
			instance.vkBridge.refreshContext(activity);
		}
		if (instance.wechatBridge != null) {
			instance.wechatBridge.refreshContext(activity);
		}
		return instance;
	}

	/**
	 * Creates a handler only for providers enabled in the GumpSDK settings, passing the current
	 * static activity; the VK and WeChat bridges are initialised right after creation, and only if
	 * reflection produced them.
	 */
	private LoginManager() {
		if (GumpSDK.getSettings().isFbEnable()) {
			fbLogin = new FBLoginHandler(activity);
		}

		if (GumpSDK.getSettings().isVkEnable()) {
			vkBridge = createVkBridge();
			if(vkBridge != null) {
				vkBridge.init(activity);
			}
		}
		
		if(GumpSDK.getSettings().isGoogleEnable()) {
			googleLogin = new GoogleLogin(activity);
		}

		if (GumpSDK.getSettings().isWechatEnable()) {
			wechatBridge = createWechatBridge();
			if(wechatBridge != null) {
				wechatBridge.init(activity);
			}
		}

		if (GumpSDK.getSettings().isLineEnable()) {
			lineLogin = new LineLoginHandler(activity);
		}
	}
	
	/**
	 * Reports false when the WeChat bridge was not created.
	 */
	public boolean isWechatInstalled() {
		return wechatBridge != null ? wechatBridge.isInstallWX() : false;
	}
	
	/**
	 * Loads the VK implementation by class name at runtime; if the class is absent or cannot be
	 * instantiated, the stack trace is printed and null is returned.
	 */
	private LoginBridge createVkBridge() {
		LoginBridge bridge = null;

		try {
			Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.VKLoginBridgeImpl");
			bridge = (LoginBridge) clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return bridge;
	}
	
	/**
	 * Same reflective lookup as createVkBridge, for the WeChat implementation.
	 */
	private WeChatBridge createWechatBridge() {
		WeChatBridge bridge = null;

		try {
			Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.WechatBridgeImpl");
			bridge = (WeChatBridge) clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return bridge;
	}
	
	/**
	 * Same reflective lookup for the Facebook bridge implementation, returning null on any of the
	 * caught failures.
	 */
	private FbLoginBridge createFbBridge() {
		FbLoginBridge bridge = null;

		try {
			Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.FBLoginBridgeImpl");
			bridge = (FbLoginBridge) clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return bridge;
	}

	/**
	 * Records the start time, then chooses the login path from type; ACCOUNT_TYPE_FB and
	 * ACCOUNT_TYPE_FB_WEB share the Facebook path, and an unknown type does nothing. The fragment
	 * supplies the activity for account and quick login and is handed to VK, while the other paths
	 * use the static activity.
	 */
	public void dispatchLogin(Fragment fragment, int type, final UiChangeListener listener) {
		loginStartTime = System.currentTimeMillis();
		Logger.log(TAG, "dispatchLogin type=" + type);
		// Clears an earlier interruptAutoLogin(), so the VK auto-login chosen here can run.
		if (vkBridge != null) {
			vkBridge.interruptAutoLogin(false);
		}
		switch (type) {
			case GumpPreference.ACCOUNT_TYPE_REG:
				loginWithSession(fragment.getActivity(), type, listener);
				break;
			case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
				quickLogin(fragment.getActivity(), false, listener);
				break;
			case GumpPreference.ACCOUNT_TYPE_FB:
			case GumpPreference.ACCOUNT_TYPE_FB_WEB:
				loginWithFacebook(listener);
				break;
			case GumpPreference.ACCOUNT_TYPE_VK:
				loginWithVk(fragment, listener);
				break;
			case GumpPreference.ACCOUNT_TYPE_GOOGLE:
				loginWithGoogle(listener);
				break;
			case GumpPreference.ACCOUNT_TYPE_WECHAT:
				// Reuses the stored session only when isWechatLoggedIn and a valid session both hold;
				// otherwise falls back to WeChat login.
				if(isWechatLoggedIn() && hasValidSession()) {
					loginWithSession(activity, type, listener);
				} else {
					loginWithWechat(listener);
				}
				break;
			case GumpPreference.ACCOUNT_TYPE_LINE:
				loginWithLine(listener);
				break;
			default:
				break;
		}
	}

	/**
	 * On success, stores the uid, user name, session and login type 4, notifies the SDK listener
	 * and finishes the activity. silent suppresses only the listener callback on error; the toast
	 * still shows.
	 */
	public void quickLogin(final Activity activity, final boolean silent, final UiChangeListener listener) {
		// The dialog is cancelled in both onCompleted and onError, so it closes whichever way the
		// request ends.
		final ProgressDialog progressDialog = ProgressDialog.show(
			activity, "", ResourceUtils.getString(activity, "loading"));

		ApiManager.getInstance().quickLogin().subscribe(new Subscriber() {
			@Override
			public void onCompleted() {
				progressDialog.cancel();
			}

			@Override
			public void onError(Throwable e) {
				progressDialog.cancel();
				Toast.makeText(activity, ResourceUtils.getString(activity, "quick_login_err"), Toast.LENGTH_SHORT).show();
				if (!silent && listener != null) {
					listener.onNeedUIChange(true, -1);
				}
			}

			@Override
			public void onNext(Object o) {
				handleResponse((ApiResponse) o);
			}

			public void handleResponse(ApiResponse resp) {
				Logger.e(TAG, "quickLogin resp:" + resp);
				// Any code other than 100000 is ignored here, with no toast and no listener call;
				// the dialog still closes in onCompleted.
				if (resp.getCode() == 100000) {
					GumpSDK.productId = resp.getUid();
					GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
					GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
					GumpPreference.getInstance(activity).setGumpUid(resp.getUid());
					GumpPreference.getInstance(activity).setQuickUname(resp.getUsername());
					// The session key string from the reply becomes the current GUMP_SESSION token
					// that hasValidSession and loginWithSession read later.
					GumpSessionKey currentGumpSessionKey = GumpSessionKey.createFromString(resp.getSessionKey());
					GumpSessionKey.setCurrentAccessToken(currentGumpSessionKey);
					if (GumpSDK.loginStateListener != null) {
						GumpUser user = new GumpUser();
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
						user.setSessionKey(currentGumpSessionKey);
						user.setUid(resp.getUid());
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}

					// Finishing the passed activity ends the flow on success; the UiChangeListener
					// is not called on this path.
					if (activity != null) {
						activity.finish();
					}
				}
			}
		});
	}

	/**
	 * Checks the stored GUMP_SESSION token with the server for the uid saved in preferences and,
	 * on success, renews the token's expiry; a missing token reports -1 to the listener at once,
	 * without any request.
	 */
	private void loginWithSession(final Activity activity, final int type, final UiChangeListener listener) {
		final ProgressDialog progressDialog = ProgressDialog.show(
			activity, "", ResourceUtils.getString(activity, "loading"));

		GumpSessionKey sessionKey = (GumpSessionKey) GumpSessionKey.getCurrentAccessToken(TokenType.GUMP_SESSION);
		if (sessionKey == null) {
			progressDialog.cancel();
			if (listener != null) {
				listener.onNeedUIChange(true, -1);
			}
			return;
		}

		final String uid = GumpPreference.getInstance(activity).getGumpUid();

		Map<String, Object> params = ApiManager.getInstance().createCommonParams();
		params.put("sessionKey", sessionKey.token);
		params.put("userId", uid);

		ApiManager.getInstance().checkSession(params).subscribe(new Subscriber() {
			@Override
			public void onCompleted() {
				progressDialog.cancel();
			}

            @Override
            public void onError(Throwable e) {
				progressDialog.cancel();
                Toast.makeText(activity, ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                Logger.logWithContext(activity, "服务器无返回数据！！");
				if (listener != null) {
					listener.onNeedUIChange(true, -1);
				}
            }

            @Override
            public void onNext(Object o) {
                handleResponse((ApiResponse) o);
            }

            public void handleResponse(ApiResponse response) {
                if (response.getCode() == 100000) {
                    long expiresIn = response.getExpiresIn();

                    // A success code whose expiresIn is zero or less changes nothing and calls
                    // neither listener.
                    if (expiresIn > 0) {
                        GumpSDK.productId = uid;

                        // expiresIn is in seconds and the token string is kept, so 3600 gives an
                        // expiry 3,600,000 ms after now.
                        GumpSessionKey currentGumpSessionKey = new GumpSessionKey(
                                sessionKey.token,
                                new Date(expiresIn * 1000 + new Date().getTime()));
                        GumpSessionKey.setCurrentAccessToken(currentGumpSessionKey);
                        if (GumpSDK.loginStateListener != null) {
                            GumpUser user = new GumpUser();
                            user.setUid(uid);
                            user.setSessionKey(currentGumpSessionKey);
                            user.setAccountType(type);
                            GumpSDK.loginStateListener.onLoginSuccess(user);
                        }
                        if (listener != null) {
                            listener.onNeedUIChange(true, 0);
                        }
                    }
                } else {
                    // Any non-success code reports login_fail and -1 to the listener, the same as
                    // a network error.
                    Toast.makeText(activity, ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                    Logger.logWithContext(activity, "response:" + response);
                    if (listener != null) {
                        listener.onNeedUIChange(true, -1);
                    }
                }
            }
        });
	}

	/**
	 * Signs in with a username and a password encoded by StringEncoder. On success it stores the
	 * uid, user name, login type and session, adds the name to the user history, notifies the SDK
	 * listener and finishes the activity. Failures go to callback, with codes 100010 and 100012
	 * mapped to their own messages.
	 */
	public void loginWithAccount(final Activity activity, final String uname, String pwd,
			final FailureCallback callback) {

		final ProgressDialog progressDialog = ProgressDialog.show(
			activity, "", ResourceUtils.getString(activity, "loading"));

		Map<String, Object> params = ApiManager.getInstance().createCommonParams();
		params.put(ApiConstants.ApiKeys.USERNAME, uname);
		params.put(ApiConstants.ApiKeys.PASSWORD, StringEncoder.encode(pwd));

		ApiManager.getInstance().loginWithAccount(params).subscribe(new Subscriber() {
			@Override
			public void onCompleted() {
				progressDialog.cancel();
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				progressDialog.cancel();
				if (callback != null) {
					callback.onFailure(ResourceUtils.getString(activity, "login_fail"));
				}
			}

			@Override
			public void onNext(Object o) {
				handleResponse((ApiResponse) o);
			}

			public void handleResponse(ApiResponse response) {
				if (response.getCode() == 100000) {
					GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
					GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_REG);
					GumpPreference.getInstance(activity).setQuickUname(uname);
					GumpPreference.getInstance(activity).setGumpUid(response.getUid());
					GumpPreference.getInstance(activity).addUserHistory(uname);

					GumpSessionKey currentGumpSessionKey = GumpSessionKey.createFromString(response.getSessionKey());
					GumpSessionKey.setCurrentAccessToken(currentGumpSessionKey);
					GumpSDK.productId = response.getUid();

					if (GumpSDK.loginStateListener != null) {
						GumpUser user = new GumpUser();
						user.setUid(response.getUid());
						user.setSessionKey(currentGumpSessionKey);
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}
					activity.finish();
				} else if (response.getCode() == 100010) {
					callback.onFailure(ResourceUtils.getString(activity, "illegal_pwd_invalid"));
				} else if (response.getCode() == 100012) {
					callback.onFailure(ResourceUtils.getString(activity, "illegal_user_not_exist"));
				} else {
					callback.onFailure(ResourceUtils.getString(activity, "login_fail"));
					Logger.logWithContext(activity, "response:" + response);
				}
			}
		});
	}

	/**
	 * Only success reaches the listener, with code 0; each known failure code shows its own toast,
	 * and a network error only closes the dialog.
	 */
	public void changePassword(final Activity activity, String uname, String oldPassword, String newPassword, final UiChangeListener listener) {
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
		
		// The request carries the username and both encoded passwords.
		ApiManager.getInstance().changePassword(uname, StringEncoder.encode(oldPassword), StringEncoder.encode(newPassword))
		.subscribe(new Subscriber() {

			@Override
			public void onCompleted() {
				progressDialog.cancel();
			}

			@Override
			public void onError(Throwable e) {
				progressDialog.cancel();
			}

			@Override
			public void onNext(Object o) {
				handleResponse((QueryResult) o);
			}

			public void handleResponse(QueryResult result) {
				switch (result.getCode()) {
				case 100000:
					Toast.makeText(activity, ResourceUtils.getString(activity, "mod_pwd_success"), Toast.LENGTH_SHORT).show();
					
					if (listener != null) {
						listener.onNeedUIChange(true, 0);
					}
					break;
				case 100010:
					Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_pwd_invalid"), Toast.LENGTH_SHORT).show();
					break;
				case 100012:
					Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(activity, ResourceUtils.getString(activity, "cant_change"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}
	
	/**
	 * Requests a reset mail for the given name and address; as in changePassword, only code 100000
	 * calls the listener, and a null result or a network error shows nothing.
	 */
	public void sendResetEmail(final Activity activity, String uname, String email, final UiChangeListener listener) {
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
		ApiManager.getInstance().sendResetEmail(uname, email)
		.subscribe(new Subscriber() {

			@Override
			public void onCompleted() {
				progressDialog.cancel();
			}

			@Override
			public void onError(Throwable e) {
				progressDialog.cancel();
			}

			@Override
			public void onNext(Object o) {
				handleResponse((QueryResult) o);
			}

			public void handleResponse(QueryResult result) {
				if (result != null) {
					if (result.getCode() == 100000) {
						Toast.makeText(activity, ResourceUtils.getString(activity, "mail_sent_success"), Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.onNeedUIChange(true, 0);
						}
					} else if (result.getCode() == 100012) {
						Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, ResourceUtils.getString(activity, "cant_change"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * With no valid Gump session, signs in through the Facebook handler using the stored FB token
	 * and forwards its result code; with a valid session, revalidates it through loginWithSession.
	 * Does nothing when Facebook is disabled and no session is valid.
	 */
	public void loginWithFacebook(final UiChangeListener listener) {
		if(!hasValidSession()) {
			if (fbLogin != null) {
				fbLogin.login(AccessTokenManager.getCurrentAccessToken(TokenType.FB_TOKEN).getToken(), new LoginCallback() {
					@Override
					public void onResult(int result) {
						if (listener != null) {
							listener.onNeedUIChange(true, result);
						}
					}
				});
			}
		} else {
			loginWithSession(activity, GumpPreference.ACCOUNT_TYPE_FB, listener);
		}
	}
	
	/**
	 * Same pattern as loginWithFacebook, using the stored Google token.
	 */
	public void loginWithGoogle(final UiChangeListener listener) {
		if(!hasValidSession()) {
			if(googleLogin != null) {
				googleLogin.login(AccessTokenManager.getCurrentAccessToken(TokenType.GOOGLE_TOKEN).getToken(), new LoginCallback() {
					@Override
					public void onResult(int result) {
						if (listener != null) {
							listener.onNeedUIChange(true, result);
						}
					}
				});
			}
		} else {
			loginWithSession(activity, GumpPreference.ACCOUNT_TYPE_GOOGLE, listener);
		}
	}

	/**
	 * Asks the VK bridge to log in regardless of any stored session; result 1 is then confirmed
	 * against the server through loginWithSession, and any other result goes straight to the
	 * listener.
	 */
	public void loginWithVk(final Fragment fragment, final UiChangeListener listener) {
		if(vkBridge != null) {
			vkBridge.login(fragment, true, new LoginCallback() {
				@Override
				public void onResult(int result) {
					if(result == 1) {
						loginWithSession(activity, GumpPreference.ACCOUNT_TYPE_VK, listener);
					} else {
						if(listener != null) {
							listener.onNeedUIChange(true, result);
						}
					}
				}
			});
		}
	}

	/**
	 * Does not check the stored session itself; dispatchLogin makes that choice before calling it.
	 */
	public void loginWithWechat(final UiChangeListener listener) {
		if(wechatBridge != null) {
			wechatBridge.login(new LoginCallback() {
				@Override
				public void onResult(int result) {
					if (listener != null) {
						listener.onNeedUIChange(true, result);
					}
				}
			});
		}
	}
	
	/**
	 * Same pattern as loginWithFacebook, but passes the whole stored LINE token rather than its
	 * string.
	 */
	public void loginWithLine(final UiChangeListener listener) {
		if(!hasValidSession()) {
			if(lineLogin != null) {
				lineLogin.login((LineAccessToken)AccessTokenManager.getCurrentAccessToken(TokenType.LINE_TOKEN), new LoginCallback() {
					@Override
					public void onResult(int result) {
						if(listener != null) {
							listener.onNeedUIChange(true, result);
						}
					}
				});
			}
		} else {
			loginWithSession(activity, GumpPreference.ACCOUNT_TYPE_LINE, listener);
		}
	}
	
	/**
	 * Ends the session on the server, then locally. The listener gets 0 whether the session was
	 * missing, the call succeeded or the call failed.
	 */
	public void logout(final UiChangeListener listener) {
		final String uid = GumpPreference.getInstance(activity).getGumpUid();
		GumpSessionKey sessionKey = (GumpSessionKey) GumpSessionKey.getCurrentAccessToken(TokenType.GUMP_SESSION);

		if(sessionKey == null) {
			if(listener != null) {
				listener.onNeedUIChange(true, 0);
			}
			return;
		}

		String accessToken = sessionKey.token;

		// The request runs on the io scheduler and its callbacks on the Android main thread, so
		// the listener runs on the UI thread.
		ApiManager.getInstance().logout(uid, accessToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
					@Override
					public void onCompleted() {
						if(listener != null) {
							listener.onNeedUIChange(true, 0);
						}
					}

					@Override
					public void onError(Throwable e) {
						// Replacing the session with a fresh GUMP_SESSION LoginToken on error as
						// well means a failed server call still ends the local session.
						GumpSessionKey.setCurrentAccessToken(new LoginToken(TokenType.GUMP_SESSION));
						if(listener != null) {
							listener.onNeedUIChange(true, 0);
						}
					}

					@Override
					public void onNext(Object o) {
						handleResponse((ResponseBody) o);
					}

					public void handleResponse(ResponseBody responseBody) {
						GumpSessionKey.setCurrentAccessToken(new LoginToken(TokenType.GUMP_SESSION));
					}
				});
	}

	/**
	 * Only the VK bridge handles activity results; returns false when VK is disabled or its
	 * implementation was not loaded.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (vkBridge != null) {
			return vkBridge.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	/**
	 * Time left in a 3000 ms window that starts at dispatchLogin, floored at 0: 1200 ms after the
	 * start it returns 1800, and after 3500 ms it returns 0.
	 */
	private long getRemainingWaitMillis() {
		long result = 3000 - (System.currentTimeMillis() - loginStartTime);
		return result >= 0 ? result : 0;
	}

	/**
	 * True only when a GUMP_SESSION token exists and has not expired; the Facebook, Google, LINE
	 * and WeChat paths use it to choose between reusing the session and a fresh provider login.
	 */
	private boolean hasValidSession() {
		GumpSessionKey sessionKey = (GumpSessionKey) GumpSessionKey.getCurrentAccessToken(TokenType.GUMP_SESSION);
		return sessionKey != null && !sessionKey.isExpired();
	}
	
	/**
	 * Each of these login checks tests whether that provider's own stored token exists and has not
	 * expired, without consulting the Gump session.
	 */
	public boolean isFacebookLoggedIn() {
		return FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired();
	}
	
	public boolean isGoogleLoggedIn() {
		return AccessTokenManager.getCurrentAccessToken(TokenType.GOOGLE_TOKEN) != null 
				&& !AccessTokenManager.getCurrentAccessToken(TokenType.GOOGLE_TOKEN).isExpired();
	}
	
	public boolean isLineLoggedIn() {
		return LineAccessToken.getCurrentAccessToken() != null && !LineAccessToken.getCurrentAccessToken().isExpired();
	}
	
	public boolean isWechatLoggedIn() {
		return WechatLoginManager.getCurrent() != null && !WechatLoginManager.getCurrent().isExpired();
	}
}
