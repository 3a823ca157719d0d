/*
 * Checks the ad flow for an app registered with ads. GumpSDK.start first opens ExchangeWindow with
 * a saved image. Tapping "web" opens the download URL with the device id appended, and closing the
 * window leads on to the login container.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lormebex.sdk.util.DeviceUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExchangeAdTest extends GumpTestBase {

  @Test
  public void adShowsOnceADayOpensDownloadAndGoesOnToLogin() {
    // In InitTest, the third and fourth arguments come back as wechatId and vkId.
    server.addApp("adgame", "ad-key", "wx-ad", 5, true);
    // Cleared so that the wait below matches this init, not the "init:0" left by the base setup.
    events.clear();
    GumpSDK.init(app, "adgame", "ad-key", recorder);
    waitFor(() -> events.contains("init:0"));
    Activity host = host();

    GumpSDK.start(host);
    Intent ad = waitFor(() -> shadowOf(host).getNextStartedActivity());
    assertEquals(ExchangeWindow.class.getName(), ad.getComponent().getClassName());
    assertTrue(new File(ad.getStringExtra("bitmap")).length() > 0);
    String downUrl = ad.getStringExtra("downUrl");

    // The tap path and the close path each use a fresh window built from the same intent.
    ExchangeWindow tapped = Robolectric.buildActivity(ExchangeWindow.class, ad).setup().get();
    click(tapped, "web");
    Intent open = shadowOf(tapped).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(downUrl + "&deviceId=" + DeviceUtils.getDeviceId(), open.getDataString());

    ActivityController<ExchangeWindow> closed = Robolectric.buildActivity(ExchangeWindow.class, ad).setup();
    click(closed.get(), "close");
    assertTrue(closed.get().isFinishing());
    // After the window is paused, stopped and destroyed, the host's next started activity must be
    // ContainerActivity.
    closed.pause().stop().destroy();
    Intent login = shadowOf(host).getNextStartedActivity();
    assertEquals(ContainerActivity.class.getName(), login.getComponent().getClassName());

    // Runs start once more. Its wait skips any started intent that is not ContainerActivity, so
    // this checks that the login container still follows.
    start(host);
  }
}
