/*
 * Sets the light-bar appearance through the window's insets controller (API 30 and later).
 */
package app.widget;

import android.view.WindowInsetsController;

public final class InsetsHelper {
  /** appearance 24 asks for light status and navigation bars; 0 clears both. */
  public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
    controller.setSystemBarsAppearance(appearance,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
}
