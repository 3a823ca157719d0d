/*
 * Covers account sessions in the passport layer: logout, password change, reset mail, token
 * persistence across a simulated restart, and token string parsing. login signs in with an account
 * and returns the uid from the "login:1:" event. sessionCheck runs dispatchLogin type 1 from a
 * fragment and returns its result code: 0 for a session the server accepts, -1 for a revoked one.
 * restart empties the in-memory token map and reinitializes SessionManager, so only persisted
 * tokens come back.
 */
package com.lormebex.sdk.passport;

import static com.lormebex.sdk.passport.AccessTokenManager.TokenType.*;
import static com.lormebex.sdk.passport.AccessTokenManager.getCurrentAccessToken;
import static com.lormebex.sdk.passport.AccessTokenManager.setCurrentAccessToken;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.GumpTestBase;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.util.ResourceUtils;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends GumpTestBase {
  /**
   * One minute ahead, used as a future expiry for tokens built from strings.
   */
  private final long later = System.currentTimeMillis() + 60_000;

  private String login(Activity host, String user, String password) {
    LoginManager.getInstance(host).loginWithAccount(host, user, password, reason -> events.add("fail:" + reason));
    String uid = waitFor(() -> events.stream().filter(e -> e.startsWith("login:1:")).findFirst().orElse(null));
    events.clear();
    // Strips the eight characters of "login:1:", leaving the uid.
    return uid.substring(8);
  }

  /** dispatchLogin type 1 from a fragment, as LoginProgressDialog runs it; its result code. */
  private int sessionCheck() {
    // dispatchLogin is called from a fragment, so a blank FragmentActivity adds one with
    // commitNow, which attaches it before the call.
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Fragment fragment = new Fragment();
    activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
    // 1 marks "no answer yet"; the codes this test expects are 0 and -1.
    int[] code = {1};
    LoginManager.getInstance(activity).dispatchLogin(fragment, 1, (finish, err, extras) -> code[0] = err);
    return waitFor(() -> code[0] != 1 ? code[0] : null);
  }

  private void restart() {
    // Clearing currentTokens drops only the in-memory copies; init reloads whatever was persisted.
    AccessTokenManager.currentTokens.clear();
    SessionManager.getInstance().init();
  }

  private void expectToast(String name, Runnable call) {
    // Reset first, so that a toast left by an earlier call cannot end the wait.
    ShadowToast.reset();
    call.run();
    // Compares against the app's string resource, not a literal text.
    waitFor(() -> ResourceUtils.getString(app, name).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void logoutRevokesSessionAndSignsOutTheLastProvider() throws Exception {
    server.addAccount("ann", "pw", null);
    Activity host = host();
    login(host, "ann", "pw");
    LoginToken session = getCurrentAccessToken(GUMP_SESSION);
    GumpSDK.logout(host);
    waitFor(() -> events.contains("logout"));
    // Logout resets the login type to -1 and clears the session.
    assertEquals(-1, GumpPreference.getInstance(host).getLoginType());
    assertNull(getCurrentAccessToken(GUMP_SESSION));
    // Putting the old session back shows the server revoked it: the check returns -1.
    setCurrentAccessToken(session);
    assertEquals(-1, sessionCheck());

    // An empty session makes quickLogin create a guest login, reported as type 4.
    setCurrentAccessToken(new LoginToken(GUMP_SESSION));
    LoginManager.getInstance(host).quickLogin(host, false, null);
    String guest = waitFor(() -> events.stream().filter(e -> e.startsWith("login:4:")).findFirst().orElse(null));
    session = getCurrentAccessToken(GUMP_SESSION);
    assertNotNull(session);
    events.clear();
    GumpSDK.logout(host);
    waitFor(() -> events.contains("logout"));
    // Sets the guest's uid so the check below concerns the guest's revoked session.
    GumpPreference.getInstance(host).setGumpUid(guest.substring(8));
    setCurrentAccessToken(session);
    assertEquals(-1, sessionCheck());
    setCurrentAccessToken(new LoginToken(GUMP_SESSION));

    CookieManager cookies = CookieManager.getInstance();
    // For each last login type, logout removes only that provider's sign-in: 7 drops FB_TOKEN and
    // the c_user cookie, 8 GOOGLE_TOKEN, 9 WECHAT_TOKEN; the others stay.
    for (int type : new int[] {7, 8, 9}) {
      cookies.setCookie("https://www.facebook.com", "c_user=1");
      setCurrentAccessToken(FBAccessToken.createAccessTokenFromString("fb:" + later));
      setCurrentAccessToken(GoogleAccessToken.createAccessTokenFromString("g:" + later));
      setCurrentAccessToken(new LoginToken(WECHAT_TOKEN, "wx", new Date(later)));
      GumpPreference.getInstance(host).setLastLoginType(type);
      events.clear();
      GumpSDK.logout(host);
      // With no session left to revoke, the logout event is already present when logout returns.
      assertTrue(events.contains("logout"));
      assertEquals(type == 7, getCurrentAccessToken(FB_TOKEN) == null);
      // String.valueOf turns a missing cookie (null) into "null", so contains still works.
      assertEquals(type != 7, String.valueOf(cookies.getCookie("https://www.facebook.com")).contains("c_user=1"));
      assertEquals(type == 8, getCurrentAccessToken(GOOGLE_TOKEN) == null);
      assertEquals(type == 9, getCurrentAccessToken(WECHAT_TOKEN) == null);
    }
  }

  @Test
  public void changePasswordAndResetMailShowTheirResults() {
    server.addAccount("bob", "old", "bob@mail");
    Activity host = host();
    LoginManager manager = LoginManager.getInstance(host);
    // Wrong old password, then unknown user, then success; each outcome shows its own toast.
    expectToast("illegal_pwd_invalid", () -> manager.changePassword(host, "bob", "bad", "new", null));
    expectToast("illegal_user_not_exist", () -> manager.changePassword(host, "nobody", "old", "new", null));
    expectToast("mod_pwd_success",
        () -> manager.changePassword(host, "bob", "old", "new", (f, code, x) -> events.add("changed:" + code)));
    assertTrue(events.contains("changed:0"));
    login(host, "bob", "new");

    expectToast("mail_sent_success",
        () -> manager.sendResetEmail(host, "bob", "bob@mail", (f, code, x) -> events.add("mail:" + code)));
    assertTrue(events.contains("mail:0"));
    expectToast("illegal_user_not_exist", () -> manager.sendResetEmail(host, "nobody", "bob@mail", null));
    // A mail address that does not match the account gives cant_change.
    expectToast("cant_change", () -> manager.sendResetEmail(host, "bob", "eve@mail", null));
  }

  @Test
  public void storedTokensSurviveRestartAndExpiredSessionIsNotValid() throws Exception {
    server.addAccount("cat", "pw", null);
    String uid = login(host(), "cat", "pw");
    String session = getCurrentAccessToken(GUMP_SESSION).getToken();
    setCurrentAccessToken(FBAccessToken.createAccessTokenFromString("fb:" + later));
    setCurrentAccessToken(LineAccessToken.createAccessTokenFromString("ln:" + later + ":refresh:line-uid"));
    // The FB token and the LINE token's refresh token and uid must all be restored from storage.
    restart();
    assertEquals("fb", FBAccessToken.getCurrentAccessToken().getToken());
    assertEquals("refresh", LineAccessToken.getCurrentAccessToken().getRefreshToken());
    assertEquals("line-uid", LineAccessToken.getCurrentAccessToken().getUid());
    // The restored session is still accepted by the server and reports login:1 for the same uid.
    assertEquals(0, sessionCheck());
    assertTrue(events.contains("login:1:" + uid));

    // A session that expired a millisecond ago still loads, but as expired, so the container shows
    // sign-in.
    setCurrentAccessToken(new GumpSessionKey(session, new Date(System.currentTimeMillis() - 1)));
    restart();
    assertTrue(getCurrentAccessToken(GUMP_SESSION).isExpired());
    ContainerActivity container = start(host());
    assertNotNull(container.getSupportFragmentManager().findFragmentByTag("SignInFragment"));
  }

  @Test
  public void emptyTokenClearsItsTypeAndMalformedStringsAreRejected() throws Exception {
    setCurrentAccessToken(GoogleAccessToken.createAccessTokenFromString("g:" + later));
    // A LoginToken with only a type clears that type, both in memory and in storage.
    setCurrentAccessToken(new LoginToken(GOOGLE_TOKEN));
    assertNull(getCurrentAccessToken(GOOGLE_TOKEN));
    restart();
    assertNull(getCurrentAccessToken(GOOGLE_TOKEN));

    // Covers null, empty, missing expiry, non-numeric expiry, empty token and a wrong field count;
    // the provider parsers throw SessionException, while GumpSessionKey returns an expired key
    // instead of throwing.
    for (String bad : new String[] {null, "", "x", "x:soon", ":1", "x:1:y"}) {
      assertThrows(SessionException.class, () -> FBAccessToken.createAccessTokenFromString(bad));
      assertThrows(SessionException.class, () -> GoogleAccessToken.createAccessTokenFromString(bad));
      assertThrows(SessionException.class, () -> LineAccessToken.createAccessTokenFromString(bad));
      assertTrue(GumpSessionKey.createFromString(bad).isExpired());
    }
    // A token:expiry string with a future expiry parses to a valid key.
    assertFalse(GumpSessionKey.createFromString("s:" + later).isExpired());
  }
}
