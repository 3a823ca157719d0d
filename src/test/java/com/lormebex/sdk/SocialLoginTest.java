/*
 * Checks the two app-based social logins of the container screen. A button click or a stored login
 * type starts the provider, success is reported as a "login:type:uid" event, the type is stored in
 * GumpPreference, and the container finishes. On a later start a welcome back checks the stored
 * session with the server without the provider, and after the server revokes it the container
 * shows SignInFragment instead. VK answers through an activity result that the test delivers
 * itself; btn_wechat needs its package installed.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.LoginToken;
import com.vk.sdk.VKSdk;

import org.junit.Test;

public class SocialLoginTest extends GumpTestBase {

  /** Answers the VK app request that the activity or one of its fragments started. */
  private static void answerVk(Activity activity, int result) {
    // VK login is started for a result; the request must carry the VK auth action and client id
    // 77, the id given to addApp below.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(VKSdk.ACTION_SDK_AUTH, request.getAction());
    assertEquals(77, request.getIntExtra("client_id", 0));
    // Delivers the result to the activity; on RESULT_OK the extras carry a token valid for one day
    // (86400 s) for user 4711.
    shadowOf(activity).receiveResult(request, result, new Intent()
        .putExtra("access_token", "vk-token").putExtra("user_id", "4711").putExtra("expires_in", 86400));
  }

  /** The next "login:type:uid" event; clears the events. */
  private String login() {
    // Login events arrive asynchronously, so this waits for the first one; clearing afterwards
    // means the next call sees only a fresh login.
    String event = waitFor(() -> events.stream().filter(e -> e.startsWith("login:")).findFirst().orElse(null));
    events.clear();
    return event;
  }

  /** How a welcome back (or login dialog) in the container ends. */
  private static String outcome(ContainerActivity activity) {
    // A finished activity means logged in and a SignInFragment means sign-in; null keeps waitFor
    // polling until one of them happens.
    return waitFor(() -> activity.isFinishing() ? "logged in"
        : activity.getSupportFragmentManager().findFragmentByTag("SignInFragment") != null ? "sign-in" : null);
  }

  /** After a login, welcome back revalidates the session without the provider; a revoked one falls back to sign-in. */
  private void welcomeBackRevalidatesSession(Activity host, String login) {
    assertEquals("logged in", outcome(start(host)));
    assertEquals(login, login());
    // The uid is the third field of "login:type:uid"; revoking its sessions makes the next welcome
    // back fail on the server.
    server.revokeSessions(login.split(":")[2]);
    assertEquals("sign-in", outcome(start(host)));
    assertFalse(events.toString().contains("login:"));
  }

  private void installWechat() {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    shadowOf(app.getPackageManager()).installPackage(wechat);
  }

  @Test
  public void vkButtonLogsInAndWelcomeBackRevalidatesSession() {
    Activity host = host();
    ContainerActivity activity = start(host);
    click(activity, "btn_vk");
    answerVk(activity, Activity.RESULT_OK);
    String login = login();
    // VK logins report type 6, and the same number is stored.
    assertTrue(login.startsWith("login:6:"));
    assertTrue(activity.isFinishing());
    assertEquals(6, GumpPreference.getInstance(app).getLoginType());
    welcomeBackRevalidatesSession(host, login);
    // no session left: the stored VK token logs in again, without the VK app
    GumpSessionKey.setCurrentAccessToken(new LoginToken(AccessTokenManager.TokenType.GUMP_SESSION));
    assertEquals("logged in", outcome(start(host)));
    assertEquals(login, login());
  }

  @Test
  public void vkCanceledFailsBackToSignIn() {
    // With stored type 6 the container starts VK by itself, with no button click.
    GumpPreference.getInstance(app).setLoginType(6);
    ContainerActivity activity = start(host());
    answerVk(activity, Activity.RESULT_CANCELED);
    assertEquals("sign-in", outcome(activity));
    assertFalse(events.toString().contains("login:"));
  }

  @Test
  public void wechatButtonLogsInAndWelcomeBackRevalidatesSession() {
    installWechat();
    Activity host = host();
    ContainerActivity activity = start(host);
    click(activity, "btn_wechat");
    String login = login();
    assertTrue(login.startsWith("login:9:"));
    assertTrue(activity.isFinishing());
    assertEquals(9, GumpPreference.getInstance(app).getLoginType());
    welcomeBackRevalidatesSession(host, login);
  }

  @Test
  public void wechatMissingOrRefusedFailsBackToSignIn() {
    // Reinitializes the SDK for a separately registered app, nowx, and waits for init:0 before the
    // login type is stored.
    server.addApp("nowx", APP_KEY, "", 77, false);
    events.clear();
    GumpSDK.init(app, "nowx", APP_KEY, recorder);
    waitFor(() -> events.contains("init:0"));
    GumpPreference.getInstance(app).setLoginType(9);
    Activity host = host();
    // Before the package is installed, stored type 9 falls back to sign-in.
    assertEquals("sign-in", outcome(start(host)));
    installWechat();
    // Installing the package does not change this for nowx: it still ends at sign-in with no login
    // event.
    assertEquals("sign-in", outcome(start(host)));
    assertFalse(events.toString().contains("login:"));
  }
}
