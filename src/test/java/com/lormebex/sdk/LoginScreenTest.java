/*
 * Drives the sign-in container end to end against the server. It covers account login, wrong
 * credentials, guest login, the "welcome back" re-login after a simulated restart and its
 * fall-back when the server revokes sessions, the back key, and the permission request. The
 * helpers fill in and submit the form, find fragments by tag, and look for the welcome dialog
 * among all shown dialogs.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lormebex.sdk.util.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends GumpTestBase {

  private ContainerActivity signIn(ContainerActivity a, String user, String password) {
    ((EditText) view(a, "username")).setText(user);
    ((EditText) view(a, "password")).setText(password);
    // The same activity is returned, so a call can be chained onto start.
    click(a, "btn_login");
    return a;
  }

  private boolean shown(ContainerActivity a, String tag) {
    // "SignInFragment" is the tag that LoginProgressDialog uses when it falls back to the sign-in
    // screen.
    return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
  }

  /** The "welcome back" dialog was shown with this user name. */
  private boolean welcomed(String user) {
    // Built the same way as the message in LoginProgressDialog.onCreateDialog.
    String text = ResourceUtils.getString(app, "welcome_back") + " " + user;
    return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
        && text.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())));
  }

  /** A new process: singletons gone, the SDK initialised again from what was stored. */
  private void restart() throws Exception {
    // Cleared first so the waits that follow see only events from after the restart.
    events.clear();
    setUpSdk();
  }

  @Test
  public void accountLoginRemembersTheUserAndClosesTheContainer() {
    // VK is turned off before start, so the screen is built with that button hidden.
    GumpSDK.getSettings().setVkEnable(false);
    server.addAccount("screen_ann", "secret", null);
    ContainerActivity a = start(host());
    assertEquals(View.GONE, view(a, "btn_vk").getVisibility());
    assertEquals(View.VISIBLE, view(a, "btn_line").getVisibility());
    signIn(a, "screen_ann", "secret");
    waitFor(a::isFinishing);
    GumpPreference prefs = GumpPreference.getInstance(app);
    assertFalse(prefs.getGumpUid().isEmpty());
    // Account login is recorded with account type 1, and prefs stores the same value as its login
    // type.
    assertTrue(events.contains("login:1:" + prefs.getGumpUid()));
    assertEquals(1, prefs.getLoginType());
    assertEquals("screen_ann", prefs.getQuickUname());
    assertTrue(prefs.getUserHistory().contains("screen_ann"));
  }

  @Test
  public void wrongPasswordAndUnknownUserAreShownAndTheScreenStays() {
    server.addAccount("screen_bob", "right", null);
    ContainerActivity a = signIn(start(host()), "screen_bob", "wrong");
    // The toast text is the reason string that LoginManager passes to the failure callback.
    waitFor(() -> ShadowToast.showedToast(ResourceUtils.getString(a, "illegal_pwd_invalid")));
    signIn(a, "screen_nobody", "right");
    waitFor(() -> ShadowToast.showedToast(ResourceUtils.getString(a, "illegal_user_not_exist")));
    assertFalse(a.isFinishing());
    assertFalse(events.stream().anyMatch(e -> e.startsWith("login:")));
    // -1 is what prefs returns for the login type when no login has been stored.
    assertEquals(-1, GumpPreference.getInstance(app).getLoginType());
  }

  @Test
  public void guestLoginAndItsWelcomeBack() throws Exception {
    ContainerActivity a = start(host());
    click(a, "btn_guest");
    // Guest logins are recorded with account type 4.
    String login = waitFor(() -> events.stream().filter(e -> e.startsWith("login:4:")).findFirst().orElse(null));
    assertTrue(a.isFinishing());
    assertEquals(login, "login:4:" + GumpPreference.getInstance(app).getGumpUid());

    restart();
    ContainerActivity b = start(host());
    waitFor(() -> events.contains(login));
    waitFor(b::isFinishing);
    // "login:4:" has 8 characters, so substring(8) leaves the uid. The welcome greets the guest as
    // "guest_<uid>".
    assertTrue(welcomed("guest_" + login.substring(8)));
  }

  @Test
  public void welcomeBackLogsInAgainAndFallsBackToSignInWhenTheSessionIsRevoked() throws Exception {
    server.addAccount("screen_cy", "pw", null);
    ContainerActivity a = signIn(start(host()), "screen_cy", "pw");
    waitFor(a::isFinishing);
    String uid = GumpPreference.getInstance(app).getGumpUid();

    restart();
    ContainerActivity b = start(host());
    waitFor(() -> events.contains("login:1:" + uid));
    waitFor(b::isFinishing);
    // A successful re-login finishes the container without showing the sign-in screen.
    assertFalse(shown(b, "SignInFragment"));
    assertTrue(welcomed("screen_cy"));

    // Once its sessions are revoked, the stored user's re-login fails, so the next start must fall
    // back to the sign-in screen.
    server.revokeSessions(uid);
    restart();
    ContainerActivity c = start(host());
    waitFor(() -> shown(c, "SignInFragment"));
    assertFalse(c.isFinishing());
    // restart cleared events, so any login entry here would have come from the failed re-login.
    assertFalse(events.stream().anyMatch(e -> e.startsWith("login:")));
  }

  @Test
  public void backOnAnEmptyStackCancelsButDelDoesNot() {
    ContainerActivity a = start(host());
    // Only the back key counts as a cancel; other keys leave the screen alone.
    a.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    assertFalse(events.contains("canceled"));
    a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(events.contains("canceled"));
  }

  @Test
  public void missingPermissionIsAskedForAndADenialReported() {
    String phone = Manifest.permission.READ_PHONE_STATE;
    shadowOf(app).denyPermissions(phone);
    ContainerActivity a = start(host());
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // The system permission request opens as an activity with ACTION_REQUEST_PERMISSIONS.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(1, events.stream().filter("denied"::equals).count());

    // Asked once already and no rationale: denied at once.
    ContainerActivity b = start(host());
    // The "asked" flag is set and no rationale is due, so shouldShowRationale returns false. No
    // request is made, and a denial is reported at once.
    assertNull(shadowOf(b).getLastRequestedPermission());
    assertEquals(2, events.stream().filter("denied"::equals).count());

    // Asked again, granted: the sign-in screen follows.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
    ContainerActivity c = start(host());
    asked = shadowOf(c).getLastRequestedPermission();
    assertNotNull(asked);
    shadowOf(app).grantPermissions(phone);
    c.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    waitFor(() -> shown(c, "SignInFragment"));
    // The granted path reports no new denial, so the count stays at 2.
    assertEquals(2, events.stream().filter("denied"::equals).count());
  }
}
