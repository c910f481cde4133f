// Stand-in for AndroidX Core's WindowCompat (not served here): hands on to the platform Window (API 30+).
package androidx.core.view;

import android.view.Window;

public final class WindowCompat {
    private WindowCompat() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
