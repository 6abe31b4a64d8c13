/*
 * Pads the view by the system-bar, keyboard and display-cutout insets so its content stays clear
 * of them. It returns CONSUMED so that child views receive no further insets.
 */
package app.widget;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    @Override 
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // Asking for the three types in one mask yields a single inset per side that covers all of
        // them, which is why the keyboard can raise the bottom padding.
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsets.CONSUMED;
    }
}
