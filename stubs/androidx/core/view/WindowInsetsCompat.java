// Stand-in for AndroidX Core's WindowInsetsCompat (not served here): the inset types of the platform (API 30+).
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
    private WindowInsetsCompat() {}

    public static final class Type {
        private Type() {}

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
