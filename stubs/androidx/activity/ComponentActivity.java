// Stand-in for AndroidX Activity's ComponentActivity (not served here): an Activity whose back press
// goes through its OnBackPressedDispatcher.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher =
        new OnBackPressedDispatcher(ComponentActivity.super::onBackPressed);

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
