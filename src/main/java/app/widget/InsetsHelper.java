/*
 * Sets the light-bar appearance through the window's insets controller (API 30 and later).
 */
package app.widget;

import android.view.WindowInsetsController;

public final class InsetsHelper {
  /** appearance sets the light status and navigation bar flags it holds and clears the others. */
  public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
    controller.setSystemBarsAppearance(appearance,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
}
