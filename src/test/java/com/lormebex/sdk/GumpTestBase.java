/*
 * Base for Robolectric tests of the SDK against a local GumpServer reached over HTTP. setUpSdk
 * starts the server once per JVM and points ApiConstants at it through a system property. Before
 * every test it clears the GumpPreference and LoginManager singletons by reflection, turns every
 * provider on, grants READ_PHONE_STATE and runs GumpSDK.init until "init:0" is recorded. Recorder
 * turns each SDK callback into a string in events. The helpers drive the main looper, open the
 * container and read JavaScript call arguments out of server pages.
 */
package com.lormebex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.passport.LoginManager;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.stub.GumpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in server once, and for each test a fresh SDK: singletons reset, permissions
 * granted, every provider on, GumpSDK.init done. Events of the SDK's callbacks are recorded as
 * strings in {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GumpTestBase {
  /**
   * The app id and key that the base registers. Tests that need another app register their own, as
   * ExchangeAdTest does.
   */
  protected static final String APP_ID = "game";
  protected static final String APP_KEY = "game-key";
  /**
   * Static, so one server and the base app registration last across every test in the JVM.
   */
  protected static GumpServer server;

  protected Application app;
  /**
   * A CopyOnWriteArrayList never throws ConcurrentModificationException, even if a callback adds
   * an entry while a test streams over the list.
   */
  protected final List<String> events = new CopyOnWriteArrayList<>();
  protected final Recorder recorder = new Recorder();

  @Before
  public void setUpSdk() throws Exception {
    if (server == null) {
      server = new GumpServer();
      server.start();
      server.addApp(APP_ID, APP_KEY, "wx-game", 77, false);
      // InitTest rebuilds ApiManager after changing this property, which shows that the URL is
      // read when that instance is made.
      System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.getBaseUrl());
    }
    // Only these in-memory singletons are dropped. Stored preferences stay within a test, and
    // LoginScreenTest.restart relies on that.
    setStatic(GumpPreference.class, "instance", null);
    setStatic(GumpPreference.class, "historyCache", null);
    setStatic(LoginManager.class, "instance", null);
    SDKSettings settings = GumpSDK.getSettings();
    settings.setFbEnable(true);
    settings.setGoogleEnable(true);
    settings.setLineEnable(true);
    settings.setVkEnable(true);
    settings.setWechatEnable(true);
    app = RuntimeEnvironment.getApplication();
    // Granted by default, so the permission step passes unless a test denies it.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    GumpSDK.setUserStateListener(recorder);
    GumpSDK.init(app, APP_ID, APP_KEY, recorder);
    waitFor(() -> events.contains("init:0"));
  }

  protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
    // field.set with a null target works because the fields are static.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Runs the main looper until the condition holds, for at most 10 s. */
  protected static <T> T waitFor(Supplier<T> condition) {
    // The wait lasts 10_000 ms, that is 10 s.
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      // idle runs the tasks posted to the main looper, so callbacks and fragment transactions take
      // effect before the check.
      shadowOf(Looper.getMainLooper()).idle();
      T value = condition.get();
      // Any non-null value other than Boolean.FALSE ends the wait. Example: contains returning
      // false keeps looping, while an Intent or a String is returned as it is.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // fail throws an AssertionError, so the return below is never reached; Java only requires it.
    fail("timed out");
    return null;
  }

  protected Activity host() {
    // A bare Activity stands for the game's activity that calls GumpSDK.start.
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** GumpSDK.start from a game activity, then the container it opens. */
  protected ContainerActivity start(Activity host) {
    GumpSDK.start(host);
    // Each call consumes one started intent, so intents for other activities, such as
    // ExchangeWindow, are skipped.
    Intent intent = waitFor(() -> {
      Intent next = shadowOf(host).getNextStartedActivity();
      return next != null && next.getComponent() != null
          && ContainerActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    });
    ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    // Runs the work queued during setup, such as fragments the container adds.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  protected static View view(Activity activity, String name) {
    return activity.findViewById(ResourceUtils.getViewId(activity, name));
  }

  protected static void click(Activity activity, String name) {
    view(activity, name).performClick();
  }

  /** The three closeWin arguments of a page of the stand-in server. */
  protected static String[] closeWinArgs(String url) throws Exception {
    return callArgs(url, "closeWin");
  }

  /** The quoted arguments of the first call of the function on a page of the stand-in server. */
  protected static String[] callArgs(String url, String function) throws Exception {
    String page;
    try (InputStream in = new URL(url).openStream()) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The non-greedy group stops at the first "')". Example: closeWin('a','','c') gives the group
    // a','','c.
    Matcher m = Pattern.compile(function + "\\('(.*?)'\\)").matcher(page);
    if (!m.find()) {
      fail("no " + function + " in " + url);
    }
    // The limit -1 keeps empty trailing arguments, so that example splits into "a", "" and "c".
    return m.group(1).split("','", -1);
  }

  /**
   * Entries look like "login:<accountType>:<uid>", "init:<code>", "purchase:error:<code>" or
   * "risk:<result>".
   */
  protected class Recorder implements LoginStateListener, InitializeCallback, PurchaseCallback, ResultCallback {
    @Override public void onLoginSuccess(GumpUser user) {
      events.add("login:" + user.getAccountType() + ":" + user.getUid());
    }
    @Override public void onLogout() { events.add("logout"); }
    @Override public void onLoginCanceled() { events.add("canceled"); }
    @Override public void onPermissionDenied() { events.add("denied"); }
    @Override public void initComplete(int code) { events.add("init:" + code); }
    @Override public void onPurchaseCompleted(Bundle result) { events.add("purchase:completed"); }
    @Override public void onPurchaseError(int code, String message) { events.add("purchase:error:" + code); }
    @Override public void onPurchaseCanceled() { events.add("purchase:canceled"); }
    @Override public void onResult(boolean result) { events.add("risk:" + result); }
  }
}
