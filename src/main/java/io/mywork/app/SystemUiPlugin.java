/*
 * Exposes a single bridge method that measures the navigation bar and top camera cutout of the
 * current activity window and returns them to JavaScript. Three private helpers do the lookups,
 * picking an inset API by SDK level, and each catches any exception and returns a neutral value
 * ("unknown" or 0), so a failed lookup becomes a default instead of an error. The bridge method
 * then converts the device-pixel heights to CSS pixels using display density and reports both
 * forms.
 */
package io.mywork.app;

import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemUi")
public class SystemUiPlugin extends Plugin {

  /** Snapshot of navigation-related hints to help the web client choose UI paddings, in CSS px and raw device px. */
  @PluginMethod
  public void getNavigationInfo(PluginCall call) {
    JSObject ret = new JSObject();
    String mode = getNavigationMode(); // "gestures" | "buttons" | "unknown"
    int bottomPx = getNavigationBarHeightPx(); // device px
    int cutoutTopPx = getDisplayCutoutTopPx(); // device px (camera cutout)

    // Convert px to CSS px for the WebView.
    float density = getContext().getResources().getDisplayMetrics().density;
    // Dividing by density turns device px into CSS px, and the max with 1 keeps densities below 1
    // from enlarging the value; for example, 126 px at density 2.625 gives 48.
    int bottomCss = Math.round(bottomPx / Math.max(density, 1f));
    int cutoutTopCss = Math.round(cutoutTopPx / Math.max(density, 1f));

    // Compute navigation buttons availability
    boolean hasButtons = !mode.equals("gestures");

    ret.put("mode", mode);
    ret.put("hasNavigationButtons", hasButtons);
    ret.put("navBarHeightPx", bottomCss);
    ret.put("navBarHeightRawPx", bottomPx);
    ret.put("cameraCutoutTopPx", cutoutTopCss);
    ret.put("cameraCutoutTopRawPx", cutoutTopPx);
    ret.put("sdkInt", Build.VERSION.SDK_INT);
    call.resolve(ret);
  }

  private String getNavigationMode() {
    try {
      Resources res = getContext().getResources();
      // A returned id of 0 means the platform has no such resource, and the method then falls
      // through to "unknown".
      int id = res.getIdentifier("config_navBarInteractionMode", "integer", "android");
      if (id > 0) {
        // The layouts 0 and 1 both collapse to "buttons".
        int mode = res.getInteger(id); // 0: buttons, 1: 2-button, 2: gestures
        if (mode == 2) return "gestures";
        return "buttons";
      }
    } catch (Exception ignored) {}
    return "unknown";
  }

  private int getNavigationBarHeightPx() {
    try {
      // API 30 and later read insets from the current window metrics. Earlier levels use the decor
      // view's root insets first, then the platform dimension.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowMetrics wm = getActivity().getWindowManager().getCurrentWindowMetrics();
        WindowInsets wi = wm.getWindowInsets();
        Insets i = wi.getInsets(WindowInsets.Type.navigationBars());
        return Math.max(i.bottom, 0);
      } else {
        View decor = getActivity().getWindow().getDecorView();
        WindowInsets wi = decor.getRootWindowInsets();
        // getRootWindowInsets is null before the view is attached, and the resource lookup covers
        // that case.
        if (wi != null) return Math.max(wi.getStableInsetBottom(), 0);
        // Fallback to resource
        Resources res = getContext().getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) return res.getDimensionPixelSize(id);
      }
    } catch (Exception ignored) {}
    // Reached when no source gave a value or a lookup threw.
    return 0;
  }

  private int getDisplayCutoutTopPx() {
    try {
      // Below API 28 neither branch runs, so 0 is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowMetrics wm = getActivity().getWindowManager().getCurrentWindowMetrics();
        WindowInsets wi = wm.getWindowInsets();
        Insets ci = wi.getInsets(WindowInsets.Type.displayCutout());
        return Math.max(ci.top, 0);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowInsets wi = getActivity().getWindow().getDecorView().getRootWindowInsets();
        // getDisplayCutout is null on screens without a cutout, which leaves the result at 0.
        if (wi != null && wi.getDisplayCutout() != null) {
          return Math.max(wi.getDisplayCutout().getSafeInsetTop(), 0);
        }
      }
    } catch (Exception ignored) {}
    return 0;
  }
}
