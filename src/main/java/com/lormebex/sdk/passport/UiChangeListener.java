/*
 * Callback through which login operations report completion to the login screen.
 */
package com.lormebex.sdk.passport;

/**
 * 登录完成后，登录界面回调
 */
public interface UiChangeListener {
	public abstract void onNeedUIChange(boolean finish, int errCode, Object... params);
}
