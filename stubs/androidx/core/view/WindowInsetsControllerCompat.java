// Stand-in for AndroidX Core's WindowInsetsControllerCompat (not served here): hands on to the
// platform WindowInsetsController of the window (API 30+).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final WindowInsetsController controller;

    /**
     * This stub ignores the view argument, which AndroidX's class uses below API 30, where there
     * is no platform insets controller.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        controller = window.getInsetsController();
    }

    public void show(int types) {
        controller.show(types);
    }

    public void hide(int types) {
        controller.hide(types);
    }

    public int getSystemBarsBehavior() {
        return controller.getSystemBarsBehavior();
    }

    public void setSystemBarsBehavior(int behavior) {
        controller.setSystemBarsBehavior(behavior);
    }
}
