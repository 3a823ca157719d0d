/*
 * Checks what GumpSDK.init keeps from the server for the base app. A wrong key and an unreachable
 * server must both report ERR_FETCH_INIT_PARAMS. checkRisk must report the switch the server holds
 * for this package and version.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormebex.sdk.network.ApiManager;

import org.junit.Test;

public class InitTest extends GumpTestBase {

  @Test
  public void initKeepsServerParamsAndStartsPushService() {
    // These values are the ones the base setup passed to server.addApp.
    assertEquals("wx-game", GumpSDK.wechatId);
    assertEquals(77, GumpSDK.vkId);
    // The first service started in the test, counting the base setup's init, must be PushService.
    assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void initWithWrongKeyOrNoServerReportsError() throws Exception {
    GumpSDK.init(app, APP_ID, "wrong", recorder);
    waitFor(() -> events.contains("init:" + GumpSDK.CODE.ERR_FETCH_INIT_PARAMS));

    events.clear();
    String url = System.getProperty(ApiConstants.BASE_URL_PROPERTY);
    try {
      // Port 1 on the loopback address serves as the unreachable server.
      System.setProperty(ApiConstants.BASE_URL_PROPERTY, "http://127.0.0.1:1");
      // Reset so the next init builds a new ApiManager with the changed URL.
      setStatic(ApiManager.class, "instance", null);
      GumpSDK.init(app, APP_ID, APP_KEY, recorder);
      waitFor(() -> events.contains("init:" + GumpSDK.CODE.ERR_FETCH_INIT_PARAMS));
    } finally {
      // Restored in finally, so a failure here does not leave later tests pointing at the bad
      // address.
      System.setProperty(ApiConstants.BASE_URL_PROPERTY, url);
      setStatic(ApiManager.class, "instance", null);
    }
  }

  @Test
  public void checkRiskGetsTheSwitchOfThisPackageAndVersion() throws Exception {
    String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    GumpSDK.checkRisk(app, recorder);
    // No switch has been set for this package and version, so the first answer is false.
    waitFor(() -> events.contains("risk:false"));
    server.setRiskSwitch(app.getPackageName(), version, true);
    GumpSDK.checkRisk(app, recorder);
    waitFor(() -> events.contains("risk:true"));
    // Both entries stay in the list, so their order shows that the change on the server came
    // through.
    assertTrue(events.indexOf("risk:false") < events.indexOf("risk:true"));
  }
}
