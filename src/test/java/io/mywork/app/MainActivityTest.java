/*
 * Robolectric tests that start MainActivity, confirm its Capacitor bridge loads the local page
 * with the SystemUi plugin registered, and drive the plugin's getNavigationInfo call the way the
 * page would. A proxied window manager service injects a navigation bar and a camera cutout, so
 * the tests can check the reply at different screen densities. A resource shadow makes the device
 * report gesture navigation.
 */
package io.mywork.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.IWindowManager;
import android.view.InsetsState;
import android.view.WindowInsets.Type;
import android.view.WindowManagerGlobal;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Runs the activity through its full setup lifecycle and returns its bridge, so each caller gets
   * a fresh bridge and WebView.
   */
  private static Bridge start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
  }

  @Test
  public void startsBridgeOnAppPageWithSystemUi() {
    Bridge bridge = start();
    assertNotNull(bridge.getPlugin("SystemUi"));
    assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  /** Posts the page's call as native-bridge.js does; returns the script that answers it. */
  private static String getNavigationInfo() {
    var webView = shadowOf(start().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":"
        + "\"message\",\"callbackId\":\"1\",\"pluginId\":\"SystemUi\",\"methodName\":"
        + "\"getNavigationInfo\",\"options\":{}}");
    // Idles every looper so work posted off the main thread finishes. The main looper is then
    // idled again to run anything those loopers posted back to it, such as the script that answers
    // the page.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return webView.getLastEvaluatedJavascript();
  }

  /** The same call on a device with a 126 px navigation bar and a 90 px camera cutout. */
  private static String getNavigationInfoWithBars() {
    // Kept so the proxy can delegate every call to it and so the finally block can restore it.
    IWindowManager real = WindowManagerGlobal.getWindowManagerService();
    int height = Resources.getSystem().getDisplayMetrics().heightPixels;
    // Every call is forwarded to the real service. Only getWindowInsets first writes extra sources
    // into its InsetsState argument, the third one.
    ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService",
        Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
            new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
              if (method.getName().equals("getWindowInsets")) {
                InsetsState state = (InsetsState) args[2];
                // The bar's frame covers the bottom 126 px of the display height.
                state.getOrCreateSource(1, Type.navigationBars()).setFrame(0, height - 126, 9999, height);
                state.getOrCreateSource(2, Type.displayCutout()).setFrame(0, 0, 9999, 90);
              }
              return method.invoke(real, args);
            }));
    try {
      return getNavigationInfo();
    } finally {
      // Restored in finally so later tests see the real service even if the call throws.
      ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", real);
    }
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void answersPageWithDeviceValuesInCssPx() {
    // At xxhdpi the density is 3, so the raw 126 px becomes 42 and the raw 90 px cutout becomes
    // 30.
    assertEquals("window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\",\"pluginId\":"
        + "\"SystemUi\",\"methodName\":\"getNavigationInfo\",\"success\":true,\"data\":{\"mode\":"
        + "\"buttons\",\"hasNavigationButtons\":true,\"navBarHeightPx\":42,\"navBarHeightRawPx\":126,"
        + "\"cameraCutoutTopPx\":30,\"cameraCutoutTopRawPx\":90,\"sdkInt\":35}})",
        getNavigationInfoWithBars());
  }

  @Test
  @Config(qualifiers = "ldpi")
  public void densityBelowOneKeepsRawPx() {
    // At ldpi the scale is 0.75, and dividing by it would give 168. The expected value stays at
    // the raw 126.
    assertTrue(getNavigationInfoWithBars().contains("\"navBarHeightPx\":126,"));
  }

  @Test
  @Config(shadows = GestureNavigation.class)
  public void gestureNavigationHasNoButtons() {
    assertTrue(getNavigationInfo().contains("\"mode\":\"gestures\",\"hasNavigationButtons\":false"));
  }

  /** A device whose integer resources, config_navBarInteractionMode among them, are all 2. */
  @Implements(Resources.class)
  public static class GestureNavigation extends ShadowResources {
    @Implementation
    protected int getInteger(int id) {
      // Every integer id returns 2, not only the navigation mode one.
      return 2;
    }
  }
}
