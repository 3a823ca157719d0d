/*
 * Drives a full login-and-pay run of GameActivity under Robolectric against a local GumpServer,
 * acting for the system, the user and the payment page. run() registers the app and an account,
 * points the SDK at the server, then builds each activity that the game starts. next() picks the
 * started intent of the wanted class, and waitFor() polls the main looper until a view or an
 * intent shows up. The payment step fetches the page URL itself and passes the closeWin arguments
 * of the answer to the page's "sdk" JavaScript interface.
 */
package com.lormebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.web.JSPay;
import com.lormebex.stub.GumpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs GameActivity under Robolectric against the stand-in server on 127.0.0.1, playing the
 * system (permission grant), the user (sign-in screen) and the payment page (its "Pay" button).
 * Run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void run() throws Exception {
    GumpServer server = new GumpServer();
    server.start();
    server.addApp(GameActivity.APP_ID, GameActivity.APP_KEY, "wx-demo", 1, false);
    // The user name and password typed on the sign-in screen below match this account.
    server.addAccount("player1", "secret1", "player1@game.invalid");
    // Must be set before GameActivity is built, since its onCreate calls GumpSDK.init, which reads
    // the base URL from this property.
    System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.getBaseUrl());
    // Granted ahead of time, so the READ_PHONE_STATE request in GameActivity.onCreate finds it
    // already given.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

    Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    Intent loginIntent = next(game, ContainerActivity.class);
    ContainerActivity login = Robolectric.buildActivity(ContainerActivity.class, loginIntent).setup().get();
    // The login button is looked up again until it exists, so the fields below are filled only
    // once the sign-in layout is in place.
    waitFor(() -> login.findViewById(ResourceUtils.getViewId(login, "btn_login")));
    ((EditText) login.findViewById(ResourceUtils.getViewId(login, "username"))).setText("player1");
    ((EditText) login.findViewById(ResourceUtils.getViewId(login, "password"))).setText("secret1");
    login.findViewById(ResourceUtils.getViewId(login, "btn_login")).performClick();

    Intent payIntent = next(game, PaymentActivity.class);
    PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
    WebView page = waitFor(() -> (WebView) pay.findViewById(ResourceUtils.getId(pay, "mycard_web")));
    String pageUrl = shadowOf(page).getLastLoadedUrl();
    System.out.println("payment page: " + pageUrl);
    // Appending "&pay=1" asks the server for the answer the "Pay" button would give. The regex
    // takes the three single-quoted arguments of its closeWin(...) call, and if none is found,
    // group() throws IllegalStateException.
    String result = read(pageUrl + "&pay=1");
    Matcher closeWin = Pattern.compile("closeWin\\('([^']*)','([^']*)','([^']*)'\\)").matcher(result);
    closeWin.find();
    ((JSPay) shadowOf(page).getJavascriptInterface("sdk")).closeWin(closeWin.group(1), closeWin.group(2), closeWin.group(3));
    server.stop();
  }

  /**
   * getNextStartedActivity removes each intent it returns, so intents for other classes seen while
   * polling are dropped, not kept for a later call.
   */
  private static Intent next(Activity game, Class<?> type) {
    return waitFor(() -> {
      Intent intent = shadowOf(game).getNextStartedActivity();
      return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    });
  }

  private static String read(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Idles the main looper, asks the condition, and retries every 10 ms until it gives a non-null
   * value; after 10 seconds it throws IllegalStateException("timed out").
   */
  private static <T> T waitFor(Supplier<T> condition) {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = condition.get();
      if (value != null) {
        return value;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("timed out");
  }
}
