/*
 * Plays the three web-based provider logins. Each sign-in button opens a dialog fragment holding a
 * WebView, and the test reads the page's closeWin arguments and calls the JSPassport bridge
 * directly. The parallel arrays are indexed by provider i. After a login, a restart with only an
 * empty session must log in again from the stored provider token, and an expired token must be
 * refreshed. A token the server rejects is dropped, so the next start opens that provider's
 * dialog.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.AccessTokenManager.TokenType;
import com.lormebex.sdk.passport.LoginManager;
import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.web.JSPassport;

import org.junit.Test;

public class WebLoginTest extends GumpTestBase {
  private static final String[] BUTTONS = {"btn_facebook", "btn_google", "btn_line"};
  private static final String[] DIALOGS = {"fb_token_refresh", "google_login", "line_login"};
  private static final TokenType[] TOKENS = {TokenType.FB_TOKEN, TokenType.GOOGLE_TOKEN, TokenType.LINE_TOKEN};
  /**
   * Provider 0 reports 5 in its login event but stores 7 in GumpPreference; the other two use one
   * number for both.
   */
  private static final int[] REPORTED = {5, 8, 10};
  private static final int[] STORED = {7, 8, 10};

  private static Fragment fragment(ContainerActivity a, String tag) {
    return a.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Provider i from the sign-in button, its page played; the uid of the page. */
  private String webLogin(int i) throws Exception {
    // -1 is the stored type after a logout, so the container opens sign-in rather than a welcome
    // back.
    GumpPreference.getInstance(app).setLoginType(-1); // as after a logout: the sign-in screen
    ContainerActivity a = start(host());
    click(a, BUTTONS[i]);
    // Idles the main looper so that the click's fragment transaction has run before the dialog is
    // looked up by tag.
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = (WebView) fragment(a, DIALOGS[i]).getView();
    // args[0] is the uid; args[1] begins with the provider token, up to the first colon.
    String[] args = closeWinArgs(shadowOf(web).getLastLoadedUrl());
    ((JSPassport) shadowOf(web).getJavascriptInterface("sdk")).closeWin(args[0], args[1], args[2]);
    waitFor(a::isFinishing);
    // The stored provider token must equal that first field of args[1].
    assertEquals(args[1].split(":")[0], AccessTokenManager.getCurrentAccessToken(TOKENS[i]).getToken());
    return args[0];
  }

  /** A new process without a valid session: the provider token is all that is left. */
  private void restartWithoutSession() throws Exception {
    // An empty GUMP_SESSION token replaces the session, and setUpSdk runs initialization again
    // with no events, so only the provider token remains.
    AccessTokenManager.setCurrentAccessToken(new LoginToken(TokenType.GUMP_SESSION));
    events.clear();
    setUpSdk();
  }

  @Test
  public void webLoginsStoreTheLoginAndCloseTheContainer() throws Exception {
    for (int i = 0; i < 3; i++) {
      String uid = webLogin(i);
      assertTrue(events.contains("login:" + REPORTED[i] + ":" + uid));
      assertEquals(STORED[i], GumpPreference.getInstance(app).getLoginType());
      assertEquals(uid, GumpPreference.getInstance(app).getGumpUid());
      // A web login also leaves an unexpired session.
      assertFalse(AccessTokenManager.getCurrentAccessToken(TokenType.GUMP_SESSION).isExpired());
    }
  }

  @Test
  public void welcomeBackUploadsTheStoredProviderToken() throws Exception {
    for (int i = 0; i < 3; i++) {
      String login = "login:" + REPORTED[i] + ":" + webLogin(i);
      restartWithoutSession();
      ContainerActivity a = start(host());
      waitFor(() -> events.contains(login));
      waitFor(a::isFinishing);
      // No dialog was opened: the stored token was uploaded without any page.
      assertNull(fragment(a, DIALOGS[i]));
      assertFalse(AccessTokenManager.getCurrentAccessToken(TokenType.GUMP_SESSION).isExpired());
    }
  }

  @Test
  public void expiredLineTokenOpensTheDialogAndIsSentAsRefreshToken() throws Exception {
    String uid;
    // A negative lifetime makes the server issue a token that expired 60 s ago; finally restores
    // 3600 so a failed login cannot leave later tests with expired tokens.
    server.setTokenLifetime(-60);
    try {
      uid = webLogin(2);
    } finally {
      server.setTokenLifetime(3600);
    }
    LineAccessToken expired = LineAccessToken.getCurrentAccessToken();
    restartWithoutSession();
    ContainerActivity a = start(host());
    // With an expired token the container opens line_login at once, with no "loging" progress
    // fragment.
    Fragment dialog = fragment(a, "line_login");
    assertNull(fragment(a, "loging"));

    // Starts at 1 so that the wait ends only when the callback reports code 0.
    int[] result = {1};
    // Runs login type 10 from the dialog; the expired token goes out as a refresh token and a new
    // one comes back.
    LoginManager.getInstance(a).dispatchLogin(dialog, 10, (finish, code, params) -> result[0] = code);
    waitFor(() -> result[0] == 0);
    assertTrue(events.contains("login:10:" + uid));
    LineAccessToken renewed = LineAccessToken.getCurrentAccessToken();
    // The refresh yields a different token that is not expired.
    assertNotEquals(expired.getToken(), renewed.getToken());
    assertFalse(renewed.isExpired());
  }

  @Test
  public void rejectedProviderTokenFallsBackToSignInAndItsDialogOpensNextTime() throws Exception {
    long later = System.currentTimeMillis() + 3_600_000;
    // Valid for an hour on the device but unknown to the server; the third string has four fields:
    // token, expiry, refresh token, uid.
    LoginToken[] rejected = {FBAccessToken.createAccessTokenFromString("gone:" + later),
        GoogleAccessToken.createAccessTokenFromString("gone:" + later),
        LineAccessToken.createAccessTokenFromString("gone:" + later + ":gone:Ugone")};
    for (int i = 0; i < 3; i++) {
      AccessTokenManager.setCurrentAccessToken(rejected[i]);
      GumpPreference.getInstance(app).setLoginType(STORED[i]);
      ContainerActivity a = start(host());
      // The server rejects the token, so the container lands on sign-in and the token of that type
      // is removed.
      waitFor(() -> fragment(a, "SignInFragment"));
      assertNull(AccessTokenManager.getCurrentAccessToken(TOKENS[i]));

      // With no token left, the next start opens the provider's /v1/web/ page directly, without a
      // progress fragment.
      ContainerActivity b = start(host());
      WebView web = (WebView) fragment(b, DIALOGS[i]).getView();
      assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl() + "/v1/web/"));
      assertNull(fragment(b, "loging"));
    }
    // No rejected token led to a login event.
    assertFalse(events.stream().anyMatch(e -> e.startsWith("login:")));
  }
}
